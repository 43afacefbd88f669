// Stand-in for the product's ZooKeeper client: data and Stat returned by ZkSession.execute.
package com.ez.keeper.client.request;

import org.apache.zookeeper.data.Stat;

public class ZkResult {
    private final Object data;
    private final Stat stat;

    public ZkResult(Object data, Stat stat) {
        this.data = data;
        this.stat = stat;
    }

    /** byte[] for a get-data request, List<String> for a get-children request. */
    public Object getData() { return data; }

    public Stat getStat() { return stat; }
}
