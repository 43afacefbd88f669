// Stand-in for the product's mainframe projects service: logs start/stop.
package com.ez.eclient.service.rsrv.mfprojects.impl;

import com.ez.eclient.service.IAppLogger;
import com.ez.eclient.service.StandInService;
import com.ez.eclient.service.rsrv.mfprojects.IMainframeProjectsService;
import com.ez.keeper.client.ZkSession;

public class DefaultMainframeProjectsService extends StandInService implements IMainframeProjectsService {
    public DefaultMainframeProjectsService(ZkSession session, String environmentId, IAppLogger log) {
        super(log);
    }
}
