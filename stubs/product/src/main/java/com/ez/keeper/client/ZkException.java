// Stand-in for the product's ZooKeeper client: unchecked error of a ZooKeeper request.
package com.ez.keeper.client;

public class ZkException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ZkException(String message) { super(message); }

    public ZkException(String message, Throwable cause) { super(message, cause); }
}
