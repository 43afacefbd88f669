// Stand-in for the product's ZooKeeper client: receives the callbacks of a ZkMonitor.
package com.ez.keeper.client;

public interface ZkEventListener {
    void notifyNodeDataAvailable(ZkNodeEvent e);

    void notifyRequestFinished(ZkRequestEvent e);
}
