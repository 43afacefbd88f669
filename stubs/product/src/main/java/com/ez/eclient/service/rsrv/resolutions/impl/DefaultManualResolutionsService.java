// Stand-in for the product's manual resolutions service: logs start/stop.
package com.ez.eclient.service.rsrv.resolutions.impl;

import com.ez.eclient.service.IAppLogger;
import com.ez.eclient.service.StandInService;
import com.ez.eclient.service.rsrv.resolutions.ManualResolutionsService;
import com.ez.keeper.client.ZkSessionFactory;
import java.util.UUID;

public class DefaultManualResolutionsService extends StandInService implements ManualResolutionsService {
    public DefaultManualResolutionsService(ZkSessionFactory sessionFactory, UUID environmentId, UUID appId, IAppLogger log) {
        super(log);
    }
}
