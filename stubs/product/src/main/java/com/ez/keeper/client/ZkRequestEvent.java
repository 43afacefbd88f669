// Stand-in for the product's ZooKeeper client: outcome of one read made by a ZkMonitor.
package com.ez.keeper.client;

public class ZkRequestEvent {
    private final Exception exception;

    public ZkRequestEvent(Exception exception) { this.exception = exception; }

    public boolean hasError() { return exception != null; }

    public Exception getException() { return exception; }
}
