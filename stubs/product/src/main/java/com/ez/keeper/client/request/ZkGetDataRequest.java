// Stand-in for the product's ZooKeeper client: reads a node's data (byte[]).
package com.ez.keeper.client.request;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

public class ZkGetDataRequest extends ZkRequest {
    public ZkGetDataRequest(String path) { super(path); }

    @Override
    public Object run(ZooKeeper zk, Stat stat) throws KeeperException, InterruptedException {
        return zk.getData(getPath(), false, stat);
    }
}
