// Stand-in for the product's ZooKeeper client: a read request on one node, run by ZkSession.execute.
package com.ez.keeper.client.request;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

public abstract class ZkRequest {
    private final String path;

    protected ZkRequest(String path) { this.path = path; }

    public String getPath() { return path; }

    /** Runs the request synchronously on zk, filling stat; returns the data read. */
    public abstract Object run(ZooKeeper zk, Stat stat) throws KeeperException, InterruptedException;

    @Override
    public String toString() { return getClass().getSimpleName() + "(" + path + ")"; }
}
