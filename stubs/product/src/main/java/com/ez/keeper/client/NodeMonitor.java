// Stand-in for the product's ZooKeeper client: the ZkMonitor behind ZkSession.watch. All reads and
// callbacks run on the monitor's own thread; ZooKeeper watchers only post work to it.
package com.ez.keeper.client;

import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.Watcher.Event.EventType;
import org.apache.zookeeper.Watcher.Event.KeeperState;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class NodeMonitor implements ZkMonitor {
    private static final Logger L = LoggerFactory.getLogger(NodeMonitor.class);
    static final long RETRY_DELAY_MS = 1000;

    private final ZkSession session;
    private final String path;
    private final ZkEventListener listener;
    private final String description;
    private final ScheduledExecutorService executor;
    private volatile boolean stopped;
    private int generation; // of the latest read; watchers of older reads are ignored (monitor thread only)

    NodeMonitor(ZkSession session, String path, ZkEventListener listener, String description) {
        this.session = session;
        this.path = path;
        this.listener = listener;
        this.description = description;
        this.executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "ZkMonitor " + description);
            t.setDaemon(true);
            return t;
        });
    }

    void start() { post(this::read, 0); }

    @Override
    public void stop() {
        stopped = true;
        executor.shutdownNow();
    }

    private void post(Runnable task, long delayMs) {
        if (stopped) return;
        try {
            executor.schedule(task, delayMs, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            // stopped meanwhile
        }
    }

    private void onEvent(WatchedEvent event, int gen) {
        // connection state changes keep the watch (ZooKeeper sets it again); only a lost session needs a new read
        if (event.getType() == EventType.None && event.getState() != KeeperState.Expired) return;
        L.debug("{}: {} {} on {}", description, event.getType(), event.getState(), path);
        post(() -> {
            if (gen == generation) read();
        }, 0);
    }

    /** One read attempt: delivers the data if the node exists, arms a data or exists watch, reports the outcome. */
    private void read() {
        if (stopped) return;
        int gen = ++generation;
        Watcher watcher = event -> onEvent(event, gen);
        ZkException error = null;
        try {
            ZooKeeper zk = session.handle();
            Stat stat = new Stat();
            byte[] data = null;
            boolean found = true;
            try {
                data = zk.getData(path, watcher, stat);
            } catch (KeeperException.NoNodeException e) {
                found = false;
                if (zk.exists(path, watcher) != null) post(this::read, 0); // created in between
                else L.debug("{}: {} does not exist, waiting for it.", description, path);
            }
            if (found) {
                ZkNodeEvent e = new ZkNodeEvent(path, data, stat);
                deliver(() -> listener.notifyNodeDataAvailable(e));
            }
        } catch (Exception e) {
            error = ZkSession.map(e, path);
            L.debug("{}: read of {} failed.", description, path, e);
        }
        ZkRequestEvent done = new ZkRequestEvent(error);
        deliver(() -> listener.notifyRequestFinished(done));
        if (error != null && !session.isClosed()) post(this::read, RETRY_DELAY_MS);
    }

    private void deliver(Runnable callback) {
        if (stopped) return;
        try {
            callback.run();
        } catch (RuntimeException e) {
            L.error("{}: listener failed on {}.", description, path, e);
        }
    }
}
