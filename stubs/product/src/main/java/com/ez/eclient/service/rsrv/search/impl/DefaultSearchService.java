// Stand-in for the product's search-in-files service: logs start/stop.
package com.ez.eclient.service.rsrv.search.impl;

import com.ez.eclient.service.IAppLogger;
import com.ez.eclient.service.StandInService;
import com.ez.eclient.service.rsrv.search.SearchInFilesService;
import com.ez.keeper.client.ZkSession;

public class DefaultSearchService extends StandInService implements SearchInFilesService {
    public DefaultSearchService(ZkSession session, String environmentId, IAppLogger log) {
        super(log);
    }
}
