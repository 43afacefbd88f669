// Stand-in for the product's ZooKeeper client: ZooKeeper node path helpers.
package com.ez.keeper.client;

public final class ZkPath {
    private ZkPath() {}

    /** parent + "/" + child with exactly one slash between them. */
    public static String join(String parent, String child) {
        String p = parent.endsWith("/") ? parent.substring(0, parent.length() - 1) : parent;
        String c = child.startsWith("/") ? child.substring(1) : child;
        return p + "/" + c;
    }
}
