// Stand-in for the product's Wazi proxy service: remembers its arguments and logs start/stop.
package com.ez.eclient.service.configuration.waziproxy.impl;

import com.ez.eclient.service.IAppLogger;
import com.ez.eclient.service.StandInService;
import com.ez.eclient.service.configuration.waziproxy.IWaziProxyService;
import com.ez.keeper.client.ZkSession;

public class DefaultWaziProxyService extends StandInService implements IWaziProxyService {
    final ZkSession session;
    final String environmentId;
    final String configurationId;

    public DefaultWaziProxyService(ZkSession session, String environmentId, IAppLogger log, String configurationId) {
        super(log);
        this.session = session;
        this.environmentId = environmentId;
        this.configurationId = configurationId;
    }
}
