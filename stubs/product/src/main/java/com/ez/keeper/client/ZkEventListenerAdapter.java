// Stand-in for the product's ZooKeeper client: ZkEventListener with empty bodies.
package com.ez.keeper.client;

public abstract class ZkEventListenerAdapter implements ZkEventListener {
    @Override
    public void notifyNodeDataAvailable(ZkNodeEvent e) {}

    @Override
    public void notifyRequestFinished(ZkRequestEvent e) {}
}
