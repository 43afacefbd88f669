// Stand-in for the product's ZooKeeper client: lists a node's children (List<String>).
package com.ez.keeper.client.request;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

public class ZkGetChildrenRequest extends ZkRequest {
    public ZkGetChildrenRequest(String path) { super(path); }

    @Override
    public Object run(ZooKeeper zk, Stat stat) throws KeeperException, InterruptedException {
        return zk.getChildren(getPath(), false, stat);
    }
}
