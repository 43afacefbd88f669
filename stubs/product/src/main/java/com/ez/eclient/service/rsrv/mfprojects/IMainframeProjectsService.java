// Stand-in for the product's mainframe projects service interface.
package com.ez.eclient.service.rsrv.mfprojects;

public interface IMainframeProjectsService {
    void start();

    void stop(boolean force);
}
