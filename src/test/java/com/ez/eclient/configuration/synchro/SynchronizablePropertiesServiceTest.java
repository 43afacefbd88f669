/*
 * Drives SynchronizablePropertiesService end to end against a real server. Each test writes nodes
 * through ZkTestServer's client, waits until the shared listener has collected the SyncAvailable
 * event for the node's ZooKeeper version, then checks the files under the temp mirror. The
 * metadata at META names c1, so stored versions land in mirror/c1 as <uid>.prefs.<version>, the
 * live copy as <uid>.prefs, and its record as <uid>.meta. A configuration's node is CONF plus its
 * unique id with dots turned into slashes. Each test gets its own server and mirror; tearDown
 * stops the service unless the test already did.
 */
package com.ez.eclient.configuration.synchro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ez.eclient.configuration.synchro.service.ConfigurationDescription;
import com.ez.eclient.configuration.synchro.service.ConfigurationEvent;
import com.ez.eclient.configuration.synchro.service.ConfigurationFormat;
import com.ez.eclient.configuration.synchro.service.ConfigurationListener;
import com.ez.eclient.configuration.synchro.service.EventType;
import com.ez.eclient.configuration.synchro.service.SyncResolution;
import com.ez.keeper.client.ZkSessionFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SynchronizablePropertiesService against a real ZooKeeper server, created as
 * PropertiesEclipseServiceImpl creates it.
 */
public class SynchronizablePropertiesServiceTest {
	static final String ENV = "e1";
	static final String META = "/ez/ad/environment/environment-e1/metadata";
	static final String CONF = "/ez/ad/environment/environment-e1/configuration/configuration-c1/ns/";
	static final String META_C1 = "{\"defaultConfigurationId\":\"c1\"}";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	ZkTestServer server;
	File mirror;
	SynchronizablePropertiesService sps;
	/**
	 * Copy-on-write because the service adds events on its own threads while awaitEvent iterates,
	 * and a plain list could throw ConcurrentModificationException.
	 */
	final List<ConfigurationEvent> events = new CopyOnWriteArrayList<>();
	/**
	 * Appends the whole list from each dispatcher pass, so events keep arrival order across
	 * passes.
	 */
	final ConfigurationListener listener = events::addAll;

	@Before
	public void setUp() throws Exception {
		server = new ZkTestServer(tmp.newFolder("zk"));
		mirror = tmp.newFolder("mirror");
		// The mirror becomes the default location, used by every description registered without
		// one.
		sps = new SynchronizablePropertiesService(ENV, new ZkSessionFactory(server.address()), mirror.getPath());
	}

	@After
	public void tearDown() throws Exception {
		try {
			sps.stop();
		} catch (IllegalStateException alreadyStopped) {
			// stopped by the test
		} finally {
			server.close();
		}
	}

	@Test(timeout = 40000)
	public void configurationIdFoundWhenMetadataAppearsAndEarlierRegistrationHandled() throws Exception {
		String uid = "early.props";
		server.write(node(uid), "{\"k\":\"v\"}");
		server.write(META, "{}"); // metadata without the field
		sps.start();
		register(uid, ConfigurationFormat.Properties);
		register(uid, ConfigurationFormat.Properties); // a duplicate, refused when the queue is handled
		// One second covers a live change (about 200 ms) but is shorter than the metadata poll, so
		// the absent c1 directory shows that storing waits for the configuration id.
		Thread.sleep(1000);
		assertFalse("no configuration id yet", new File(mirror, "c1").exists());

		server.write(META, META_C1); // found by the next poll, ~10 s after the first
		// The 30 s wait spans the roughly 10 s poll with a margin, and the 40 s test timeout
		// covers the wait.
		awaitEvent(uid, zkVersion(node(uid)), 30000);
		// Once the id is found, the live .meta records it, although no version has been applied
		// yet.
		assertEquals("c1", load(new File(mirror, uid + ".meta")).getProperty("ez.config_id"));
		assertTrue(new File(mirror, "c1/" + uid + ".prefs." + zkVersion(node(uid))).isFile());
		sps.unregisterConfiguration(uid); // started despite the refused duplicate
	}

	@Test(timeout = 20000)
	public void propertiesVersionStoredThenApplied() throws Exception {
		String uid = "app.props";
		start();
		register(uid, ConfigurationFormat.Properties);
		// Nested objects and arrays flatten to dotted keys: a.b=x, and the array's first element
		// becomes n.0=1.
		server.write(node(uid), "{\"a\":{\"b\":\"x\"},\"n\":[1,true]}");
		// The ZooKeeper data version of the node names the stored version, here 0 on a fresh node.
		int v = zkVersion(node(uid));

		ConfigurationEvent e = awaitEvent(uid, v, 5000);
		assertEquals("c1", e.getNextConfigurationId());
		Properties stored = load(new File(mirror, "c1/" + uid + ".prefs." + v));
		assertEquals("x", stored.getProperty("a.b"));
		File live = new File(mirror, uid + ".prefs");
		assertFalse("not applied before resolveSync", live.exists());

		// The event's current and next pairs go back unchanged, and the service compares the
		// current pair with what it has applied.
		sps.resolveSync(uid, SyncResolution.Apply, e.getConfigurationId(), e.getConfiguration().getVersion(),
				e.getNextConfigurationId(), e.getNextConfiguration().getVersion());
		// Applying copies the stored version to the live file, so the two files load to equal
		// tables.
		assertEquals(stored, load(live));
		assertEquals("1", load(live).getProperty("n.0"));
		// The .meta records the applied version, here v.
		assertEquals(String.valueOf(v), load(new File(mirror, uid + ".meta")).getProperty("ez.version"));
	}

	@Test(timeout = 20000)
	public void queriesManualEventAndUnregistration() throws Exception {
		String uid = "app.query";
		ConfigurationDescription d = new ConfigurationDescription("ns", uid, ConfigurationFormat.Json);
		start();
		sps.registerConfiguration(d, listener);
		server.write(node(uid), "{\"q\":1}");
		int v = zkVersion(node(uid));
		ConfigurationEvent e = awaitEvent(uid, v, 5000);
		// getFilePath returns the stored version's absolute path under the configuration id's
		// directory.
		assertEquals(new File(mirror, "c1/" + uid + ".prefs." + v).getAbsolutePath(), sps.getFilePath(uid, v));
		// The description was registered with a null mirror location, and the service keeps a copy
		// with the default location filled in.
		assertEquals(mirror.getPath(), sps.getDescription(uid).getMirrorLocation());
		// -1 means no version is applied yet.
		assertEquals(-1, sps.getCurrentVersion(d));

		events.clear();
		// A manual dispatch announces the same pair again, so after the clear the awaited event
		// must come from this call.
		sps.dispatchSyncAvailableEvent(d, e.getConfiguration(), e.getNextConfiguration());
		e = awaitEvent(uid, v, 5000);
		sps.resolveSync(uid, SyncResolution.Apply, e.getConfigurationId(), e.getConfiguration().getVersion(),
				e.getNextConfigurationId(), e.getNextConfiguration().getVersion());
		assertEquals(v, sps.getCurrentVersion(d));

		sps.unregisterConfiguration(uid);
		assertEquals(null, sps.getDescription(uid));
		// After unregistration, lookups by this uid give null and -1, as if it had never been
		// registered.
		assertEquals(-1, sps.getCurrentVersion(d));
	}

	@Test(timeout = 20000)
	public void directoryAttachmentExtractedIntoVersionDirectory() throws Exception {
		String uid = "app.dir";
		start();
		register(uid, ConfigurationFormat.Directory);
		// The attachment is a zip stored in a child node, attachment/bundle, of the configuration
		// node.
		server.write(node(uid) + "/attachment/bundle", zip("conf/a.txt", "alpha", "b.txt", "beta"));
		server.write(node(uid), "{\"k\":\"v\"}"); // after the attachment, so its read is not stale
		int v = zkVersion(node(uid));

		awaitEvent(uid, v, 5000);
		File dir = new File(mirror, "c1/" + uid + ".prefs." + v);
		// Entries keep their subdirectories inside the version directory, next to the JSON saved
		// as <uid>.json.
		assertEquals("alpha", read(new File(dir, "conf/a.txt")));
		assertEquals("beta", read(new File(dir, "b.txt")));
		assertEquals("{\"k\":\"v\"}", read(new File(dir, uid + ".json")));
	}

	@Test(timeout = 20000)
	public void stopEndsWatchesAndStartResumesThem() throws Exception {
		String uid = "app.stop";
		start();
		register(uid, ConfigurationFormat.Properties);
		server.write(node(uid), "{\"a\":\"1\"}");
		awaitEvent(uid, zkVersion(node(uid)), 5000);

		// Stops the service, so the write below must produce neither a stored file nor an event.
		sps.stop();
		events.clear();
		server.write(node(uid), "{\"a\":\"2\"}");
		int v = zkVersion(node(uid));
		Thread.sleep(1500); // a live change is normally stored and announced within ~200 ms
		assertFalse("no version stored after stop", new File(mirror, "c1/" + uid + ".prefs." + v).exists());
		assertTrue("no event after stop: " + events, events.isEmpty());

		// After the restart the test registers the configuration again, and the version written
		// while stopped is then announced.
		sps.start();
		register(uid, ConfigurationFormat.Properties);
		awaitEvent(uid, v, 5000);
	}

	void start() throws Exception {
		// Metadata is written before start, so the configuration id is known from the first read
		// rather than from a later poll.
		server.write(META, META_C1);
		sps.start();
	}

	void register(String uid, ConfigurationFormat f) {
		sps.registerConfiguration(new ConfigurationDescription("ns", uid, f), listener);
	}

	static String node(String uid) {
		// For example, app.props maps to CONF + "app/props".
		return CONF + uid.replace('.', '/');
	}

	int zkVersion(String path) throws Exception {
		// Stat version: 0 after creation, and one more for each setData.
		return server.client.exists(path, false).getVersion();
	}

	/** Polls until a SyncAvailable event of uid announcing nextVersion has arrived. */
	ConfigurationEvent awaitEvent(String uid, long nextVersion, long timeoutMs) throws InterruptedException {
		// Scans every 20 ms and returns the first event that matches type, uid and next version,
		// so an earlier event for the same version would also match.
		long deadline = System.currentTimeMillis() + timeoutMs;
		do {
			for (ConfigurationEvent e : events) {
				if (e.getType() == EventType.SyncAvailable && uid.equals(e.getConfigurationDescription().getUniqueId())
						&& e.getNextConfiguration().getVersion() == nextVersion)
					return e;
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < deadline);
		// The message lists every event received, to show what arrived instead.
		fail("No SyncAvailable " + uid + " version " + nextVersion + " within " + timeoutMs + " ms; got " + events);
		return null;
	}

	static Properties load(File f) throws Exception {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(f)) {
			p.load(in);
		}
		return p;
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Arguments alternate entry name and content, so the count must be even or the content lookup
	 * runs past the array.
	 */
	static byte[] zip(String... namesAndContents) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zs = new ZipOutputStream(bytes)) {
			for (int i = 0; i < namesAndContents.length; i += 2) {
				zs.putNextEntry(new ZipEntry(namesAndContents[i]));
				zs.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
				zs.closeEntry();
			}
		}
		return bytes.toByteArray();
	}
}
