// Stand-in for the product's ZooKeeper client: the requested node does not exist.
package com.ez.keeper.client;

public class ZkNoSuchNodeException extends ZkException {
    private static final long serialVersionUID = 1L;

    public ZkNoSuchNodeException(String message) { super(message); }

    public ZkNoSuchNodeException(String message, Throwable cause) { super(message, cause); }
}
