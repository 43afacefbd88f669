// Stand-in for the product's file server service interface.
package com.ez.eclient.service.rsrv.fileservice;

public interface FileServerService {
    void start();

    void stop(boolean force);
}
