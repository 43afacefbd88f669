// Stand-in for the product's ZooKeeper client: OSGi service that opens ZkSessions on one ZooKeeper ensemble.
package com.ez.keeper.client;

public class ZkSessionFactory {
    /** System property giving the ZooKeeper address (read by the bundle activator). */
    public static final String ADDRESS_PROPERTY = "ez.zookeeper.address";
    public static final String DEFAULT_ADDRESS = "localhost:2181";
    static final int SESSION_TIMEOUT_MS = 10_000;

    private final String connectString;

    public ZkSessionFactory(String connectString) { this.connectString = connectString; }

    /** Opens a new session; it connects in the background (requests wait until connected). */
    public ZkSession getSession() { return new ZkSession(connectString, SESSION_TIMEOUT_MS); }

    public void release(ZkSession s) {
        if (s != null) s.close();
    }
}
