// Stand-in for the product's service logger interface (the plug-in passes its own implementation).
package com.ez.eclient.service;

public interface IAppLogger {
    void error(String msg);

    void error(String msg, Throwable t);

    void info(String msg);
}
