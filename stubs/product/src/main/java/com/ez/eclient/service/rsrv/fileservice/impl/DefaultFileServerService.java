// Stand-in for the product's file server service: remembers its arguments and logs start/stop.
package com.ez.eclient.service.rsrv.fileservice.impl;

import com.ez.eclient.service.IAppLogger;
import com.ez.eclient.service.StandInService;
import com.ez.eclient.service.rsrv.fileservice.FileServerService;
import com.ez.keeper.client.ZkSession;

public class DefaultFileServerService extends StandInService implements FileServerService {
    final ZkSession session;
    final String environmentId;

    public DefaultFileServerService(ZkSession session, String environmentId, IAppLogger log) {
        super(log);
        this.session = session;
        this.environmentId = environmentId;
    }
}
