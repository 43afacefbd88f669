// Stand-in for the product's ZooKeeper client: the request failed because the connection or session was lost.
package com.ez.keeper.client;

public class ZkNetworkException extends ZkException {
    private static final long serialVersionUID = 1L;

    public ZkNetworkException(String message) { super(message); }

    public ZkNetworkException(String message, Throwable cause) { super(message, cause); }
}
