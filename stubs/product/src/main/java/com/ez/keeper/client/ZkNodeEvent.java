// Stand-in for the product's ZooKeeper client: the data and Stat of a watched node.
package com.ez.keeper.client;

import org.apache.zookeeper.data.Stat;

public class ZkNodeEvent {
    private final String path;
    private final byte[] data;
    private final Stat stat;

    public ZkNodeEvent(String path, byte[] data, Stat stat) {
        this.path = path;
        this.data = data;
        this.stat = stat;
    }

    public String getPath() { return path; }

    /** The node's data (a byte[]). */
    public Object getData() { return data; }

    public Stat getStat() { return stat; }
}
