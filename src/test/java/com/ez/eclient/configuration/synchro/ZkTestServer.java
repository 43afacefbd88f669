package com.ez.eclient.configuration.synchro;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/**
 * A real ZooKeeper server in the test's JVM on a free loopback port, with a client to write nodes.
 */
public class ZkTestServer implements AutoCloseable {
	final ServerCnxnFactory factory;
	final ZooKeeper client;

	public ZkTestServer(File dir) throws Exception {
		// 500 ms tick time, which makes the minimum session timeout two ticks.
		ZooKeeperServer zks = new ZooKeeperServer(new File(dir, "snap"), new File(dir, "log"), 500);
		// Port 0 lets the system choose a free port; at most 50 client connections.
		factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 50);
		factory.startup(zks);
		// 10 s session timeout; the watcher ignores every event.
		client = new ZooKeeper(address(), 10000, e -> {});
	}

	public String address() {
		return "127.0.0.1:" + factory.getLocalPort();
	}

	/** Creates the node (and its parents) with this data, or sets the data of an existing node. */
	public void write(String path, String data) throws Exception {
		write(path, data.getBytes(StandardCharsets.UTF_8));
	}

	public void write(String path, byte[] data) throws Exception {
		if (client.exists(path, false) != null) {
			// Version -1 matches any version, so the data is always overwritten.
			client.setData(path, data, -1);
			return;
		}
		int i = path.lastIndexOf('/');
		// Missing parents are created first, with empty data, recursing upwards.
		if (i > 0 && client.exists(path.substring(0, i), false) == null)
			write(path.substring(0, i), new byte[0]);
		try {
			client.create(path, data, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
		} catch (KeeperException.NodeExistsException e) {
			client.setData(path, data, -1);
		}
	}

	@Override
	public void close() throws Exception {
		// The client is closed first, while the server can still end its session.
		client.close();
		factory.shutdown();
	}
}
