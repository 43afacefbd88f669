// Stand-in for the product's database entity adapter factory (only constructed and handed to DefaultDatabaseService).
package com.ez.ezsource.connection.zkbridge.db;

public class DBEntityAdapterFactoryImpl {
    public DBEntityAdapterFactoryImpl() {}
}
