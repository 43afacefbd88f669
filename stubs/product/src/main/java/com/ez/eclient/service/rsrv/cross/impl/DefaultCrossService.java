// Stand-in for the product's cross service: logs start/stop.
package com.ez.eclient.service.rsrv.cross.impl;

import com.ez.eclient.service.IAppLogger;
import com.ez.eclient.service.StandInService;
import com.ez.eclient.service.rsrv.cross.CrossService;
import com.ez.keeper.client.ZkSessionFactory;
import java.util.UUID;

public class DefaultCrossService extends StandInService implements CrossService {
    public DefaultCrossService(ZkSessionFactory sessionFactory, UUID environmentId, UUID appId, IAppLogger log) {
        super(log);
    }
}
