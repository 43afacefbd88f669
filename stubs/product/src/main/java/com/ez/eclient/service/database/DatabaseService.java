// Stand-in for the product's database service interface.
package com.ez.eclient.service.database;

public interface DatabaseService {
    void start();
}
