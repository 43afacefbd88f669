// Stand-in for the product's ZooKeeper client: one ZooKeeper session (a ZooKeeper handle) running requests and watches.
package com.ez.keeper.client;

import com.ez.keeper.client.request.ZkRequest;
import com.ez.keeper.client.request.ZkResult;
import java.io.IOException;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZkSession {
    private static final Logger L = LoggerFactory.getLogger(ZkSession.class);

    private final String connectString;
    private final int sessionTimeoutMs;
    private ZooKeeper zk;
    private boolean closed;

    ZkSession(String connectString, int sessionTimeoutMs) {
        this.connectString = connectString;
        this.sessionTimeoutMs = sessionTimeoutMs;
        this.zk = open();
    }

    /** Runs a request synchronously; errors come as ZkException (ZkNoSuchNodeException, ZkNetworkException). */
    public ZkResult execute(ZkRequest r) {
        Stat stat = new Stat();
        try {
            return new ZkResult(r.run(handle(), stat), stat);
        } catch (Exception e) {
            throw map(e, r.getPath());
        }
    }

    /** Starts watching a node's data; description is used in log lines, n is ignored. */
    public ZkMonitor watch(String path, ZkEventListener listener, String description, int n) {
        NodeMonitor m = new NodeMonitor(this, path, listener, description);
        m.start();
        return m;
    }

    /** The ZooKeeper handle; a new one when the former one's session expired or was closed. */
    synchronized ZooKeeper handle() {
        if (closed) throw new ZkException("ZooKeeper session to " + connectString + " is closed.");
        if (!zk.getState().isAlive()) {
            L.info("ZooKeeper session to {} ended ({}), opening a new one.", connectString, zk.getState());
            zk = open();
        }
        return zk;
    }

    synchronized boolean isClosed() { return closed; }

    void close() {
        ZooKeeper old;
        synchronized (this) {
            if (closed) return;
            closed = true;
            old = zk;
        }
        try {
            old.close();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private ZooKeeper open() {
        try {
            return new ZooKeeper(connectString, sessionTimeoutMs,
                    e -> L.debug("ZooKeeper {}: {} {}", connectString, e.getType(), e.getState()));
        } catch (IOException | RuntimeException e) {
            throw new ZkException("Can't open a ZooKeeper session to " + connectString + ".", e);
        }
    }

    static ZkException map(Exception e, String path) {
        if (e instanceof ZkException) return (ZkException) e;
        if (e instanceof KeeperException.NoNodeException) return new ZkNoSuchNodeException("No node " + path + ".", e);
        if (e instanceof KeeperException.ConnectionLossException || e instanceof KeeperException.SessionExpiredException
                || e instanceof KeeperException.OperationTimeoutException) {
            return new ZkNetworkException("Network error on " + path + ": " + e.getMessage(), e);
        }
        if (e instanceof InterruptedException) Thread.currentThread().interrupt();
        return new ZkException("Request on " + path + " failed: " + e, e);
    }
}
