// Stand-in for the product's database service: logs start/stop.
package com.ez.eclient.service.database.impl;

import com.ez.eclient.service.IAppLogger;
import com.ez.eclient.service.StandInService;
import com.ez.eclient.service.database.DatabaseService;
import com.ez.ezsource.connection.zkbridge.db.DBEntityAdapterFactoryImpl;
import com.ez.keeper.client.ZkSession;

public class DefaultDatabaseService extends StandInService implements DatabaseService {
    public DefaultDatabaseService(ZkSession session, String environmentId, IAppLogger log, DBEntityAdapterFactoryImpl adapterFactory) {
        super(log);
    }
}
