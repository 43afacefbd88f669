// Stand-in for the product's ZooKeeper client: handle of a running node watch (see ZkSession.watch).
package com.ez.keeper.client;

public interface ZkMonitor {
    /** Ends the watch without waiting: no more callbacks, no re-arming. */
    void stop();
}
