// Stand-in for the product's file server service: logs start/stop.
package com.ez.eclient.service.rsrv.fileservice.impl;

import com.ez.eclient.service.IAppLogger;
import com.ez.eclient.service.StandInService;
import com.ez.eclient.service.rsrv.fileservice.FileServerService;
import com.ez.keeper.client.ZkSession;

public class DefaultFileServerService extends StandInService implements FileServerService {
    public DefaultFileServerService(ZkSession session, String environmentId, IAppLogger log) {
        super(log);
    }
}
