// Stand-in for the product's manual resolutions service interface.
package com.ez.eclient.service.rsrv.resolutions;

public interface ManualResolutionsService {
    void start();

    void stop(boolean force);
}
