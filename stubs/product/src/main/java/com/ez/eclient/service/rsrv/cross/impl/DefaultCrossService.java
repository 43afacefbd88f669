// Stand-in for the product's cross service: remembers its arguments and logs start/stop.
package com.ez.eclient.service.rsrv.cross.impl;

import com.ez.eclient.service.IAppLogger;
import com.ez.eclient.service.StandInService;
import com.ez.eclient.service.rsrv.cross.CrossService;
import com.ez.keeper.client.ZkSessionFactory;
import java.util.UUID;

public class DefaultCrossService extends StandInService implements CrossService {
    final ZkSessionFactory sessionFactory;
    final UUID environmentId;
    final UUID appId;

    public DefaultCrossService(ZkSessionFactory sessionFactory, UUID environmentId, UUID appId, IAppLogger log) {
        super(log);
        this.sessionFactory = sessionFactory;
        this.environmentId = environmentId;
        this.appId = appId;
    }
}
