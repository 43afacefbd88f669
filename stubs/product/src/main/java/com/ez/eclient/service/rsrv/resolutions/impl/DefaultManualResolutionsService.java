// Stand-in for the product's manual resolutions service: remembers its arguments and logs start/stop.
package com.ez.eclient.service.rsrv.resolutions.impl;

import com.ez.eclient.service.IAppLogger;
import com.ez.eclient.service.StandInService;
import com.ez.eclient.service.rsrv.resolutions.ManualResolutionsService;
import com.ez.keeper.client.ZkSessionFactory;
import java.util.UUID;

public class DefaultManualResolutionsService extends StandInService implements ManualResolutionsService {
    final ZkSessionFactory sessionFactory;
    final UUID environmentId;
    final UUID appId;

    public DefaultManualResolutionsService(ZkSessionFactory sessionFactory, UUID environmentId, UUID appId, IAppLogger log) {
        super(log);
        this.sessionFactory = sessionFactory;
        this.environmentId = environmentId;
        this.appId = appId;
    }
}
