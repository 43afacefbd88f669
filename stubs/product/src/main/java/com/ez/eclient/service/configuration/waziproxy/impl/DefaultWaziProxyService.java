// Stand-in for the product's Wazi proxy service: logs start/stop.
package com.ez.eclient.service.configuration.waziproxy.impl;

import com.ez.eclient.service.IAppLogger;
import com.ez.eclient.service.StandInService;
import com.ez.eclient.service.configuration.waziproxy.IWaziProxyService;
import com.ez.keeper.client.ZkSession;

public class DefaultWaziProxyService extends StandInService implements IWaziProxyService {
    public DefaultWaziProxyService(ZkSession session, String environmentId, IAppLogger log, String configurationId) {
        super(log);
    }
}
