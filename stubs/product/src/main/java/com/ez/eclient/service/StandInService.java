// Stand-in helper shared by the product's service stand-ins: logs "<service> started."/"stopped." through the IAppLogger.
package com.ez.eclient.service;

public abstract class StandInService {
    protected final IAppLogger log;

    protected StandInService(IAppLogger log) { this.log = log; }

    public void start() { info(getClass().getSimpleName() + " started."); }

    public void stop(boolean force) { info(getClass().getSimpleName() + " stopped."); }

    protected void info(String msg) {
        if (log != null) log.info(msg);
    }
}
