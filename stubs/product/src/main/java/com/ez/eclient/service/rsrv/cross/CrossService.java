// Stand-in for the product's cross service interface.
package com.ez.eclient.service.rsrv.cross;

public interface CrossService {
    void start();

    void stop(boolean force);
}
