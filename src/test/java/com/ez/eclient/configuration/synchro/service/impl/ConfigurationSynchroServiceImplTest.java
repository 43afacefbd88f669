/*
 * Drives ConfigurationSynchroServiceImpl with no server. Content arrives through
 * newVersionAvailable as bytes, a configuration id and a version, and resolveSync gives a
 * listener's answer. The tests read events right after each call, relying on
 * SynchronousEventDispatcher to deliver them by then. Files live in the temp root: stored versions
 * as c1/<uid>.prefs.<n> with c1/<uid>.meta.<n>, the live copy as <uid>.prefs with <uid>.meta.
 * Calling start again builds a new service on the same root, which shows what a restart reads back
 * from disk.
 */
package com.ez.eclient.configuration.synchro.service.impl;

import static com.ez.eclient.configuration.synchro.service.ConfigurationFormat.*;
import static com.ez.eclient.configuration.synchro.service.EventType.*;
import static com.ez.eclient.configuration.synchro.service.SyncResolution.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import com.ez.eclient.configuration.synchro.service.*;
import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.zip.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class ConfigurationSynchroServiceImplTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	static final String C = "c1";
	final List<ConfigurationEvent> events = new ArrayList<>();
	/**
	 * A Properties description with no mirror location and an interceptor that adds filled=yes.
	 */
	final ConfigurationDescription props = new ConfigurationDescription("ns", "cfg", Properties, null,
			p -> p.setProperty("filled", "yes"));

	ConfigurationSynchroServiceImpl start(ConfigurationDescription d) {
		ConfigurationSynchroServiceImpl s = new ConfigurationSynchroServiceImpl(C, tmp.getRoot().getPath(),
				new SynchronousEventDispatcher());
		s.start();
		s.registerConfiguration(d, events::addAll);
		return s;
	}

	File f(String name) { return new File(tmp.getRoot(), name); }

	static byte[] b(String s) { return s.getBytes(UTF_8); }

	static String read(File f) throws IOException { return new String(Files.readAllBytes(f.toPath()), UTF_8); }

	static java.util.Properties load(File f) throws IOException {
		java.util.Properties p = new java.util.Properties();
		try (Reader r = new FileReader(f, UTF_8)) { p.load(r); }
		return p;
	}

	/**
	 * Requires exactly one event and removes it, so each later check starts from an empty list.
	 */
	ConfigurationEvent single(EventType t) {
		assertEquals(events.toString(), 1, events.size());
		ConfigurationEvent e = events.remove(0);
		assertEquals(t, e.getType());
		return e;
	}

	/**
	 * A zip with a single entry whose content is hello.
	 */
	static byte[] zip(String entry) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(bo)) {
			z.putNextEntry(new ZipEntry(entry));
			z.write(b("hello"));
		}
		return bo.toByteArray();
	}

	@Test
	public void propertiesVersionStoredAndAnnouncedWithInterceptorOnBothSides() throws Exception {
		// A live file that exists before start becomes the current configuration of the event.
		Files.write(f("cfg.prefs").toPath(), b("x=1\n"));
		start(props).newVersionAvailable("cfg", b("{\"a\":{\"b\":1}}"), C, 1);
		// {"a":{"b":1}} is flattened to the key a.b with value 1.
		assertEquals("1", load(f("c1/cfg.prefs.1")).getProperty("a.b"));
		assertTrue(f("c1/cfg.meta.1").isFile());
		ConfigurationEvent e = single(SyncAvailable);
		java.util.Properties cur = (java.util.Properties) e.getConfiguration();
		java.util.Properties next = (java.util.Properties) e.getNextConfiguration();
		// The interceptor fills both tables: the current one loaded from cfg.prefs and the next
		// one built from the delivery.
		assertEquals(Arrays.asList("1", "yes", "1", "yes", 1L), Arrays.asList(cur.getProperty("x"),
				cur.getProperty("filled"), next.getProperty("a.b"), next.getProperty("filled"),
				e.getNextConfiguration().getVersion()));
	}

	@Test
	public void jsonStoredOnlyWhenValid() throws Exception {
		ConfigurationSynchroServiceImpl s = start(new ConfigurationDescription("ns", "j", Json));
		// Truncated JSON is refused: no file is stored and no event is sent.
		s.newVersionAvailable("j", b("{\"k\":"), C, 1);
		assertFalse(f("c1/j.prefs.1").exists());
		assertTrue(events.isEmpty());
		s.newVersionAvailable("j", b("{\"k\":2}"), C, 2);
		// Valid JSON is stored byte for byte.
		assertEquals("{\"k\":2}", read(f("c1/j.prefs.2")));
		assertEquals("{\"k\":2}", ((JsonConfiguration) single(SyncAvailable).getNextConfiguration()).getJson());
	}

	@Test
	public void directoryExtractsZipAndRefusesEntriesOutsideTarget() throws Exception {
		ConfigurationSynchroServiceImpl s = start(new ConfigurationDescription("ns", "d", Directory));
		s.newVersionAvailable("d", b("{\"n\":1}"), Arrays.asList(zip("sub/x.txt")), C, 1);
		assertEquals("{\"n\":1}", read(f("c1/d.prefs.1/d.json")));
		assertEquals("hello", read(f("c1/d.prefs.1/sub/x.txt")));
		DirectoryConfiguration dc = (DirectoryConfiguration) single(SyncAvailable).getNextConfiguration();
		assertEquals(f("c1/d.prefs.1").getAbsolutePath(), dc.getPath());

		// The entry ../evil.txt would resolve outside the version directory, so the version is
		// dropped: no file outside, no meta.2, no event.
		s.newVersionAvailable("d", b("{}"), Arrays.asList(zip("../evil.txt")), C, 2);
		assertFalse(f("c1/evil.txt").exists());
		assertFalse(f("c1/d.meta.2").exists());
		assertTrue(events.isEmpty());
		// A new service on the same root offers version 1, because version 2 never received its
		// meta file.
		start(new ConfigurationDescription("ns", "d", Directory)); // the next start offers 1, not the partial 2
		assertEquals(1, single(SyncAvailable).getNextConfiguration().getVersion());

		// Applies from -1 to 1 through the first service; the extracted tree is copied to the live
		// d.prefs directory.
		s.resolveSync("d", Apply, C, -1, C, 1);
		single(SyncApplied);
		assertEquals("hello", read(f("d.prefs/sub/x.txt")));
	}

	@Test
	public void applyReplacesLiveFileAndStaleResolutionIsRejected() throws Exception {
		ConfigurationSynchroServiceImpl s = start(props);
		s.newVersionAvailable("cfg", b("{\"a\":1}"), C, 1);
		events.clear();
		// -1 is the current version, because props has no live file yet.
		s.resolveSync("cfg", Apply, C, -1, C, 1);
		assertEquals("1", load(f("cfg.prefs")).getProperty("a"));
		assertEquals("1", load(f("cfg.meta")).getProperty("ez.version"));
		ConfigurationEvent e = single(SyncApplied);
		assertEquals(Arrays.asList(-1L, 1L, "1"), Arrays.asList(e.getConfiguration().getVersion(),
				e.getNextConfiguration().getVersion(), ((java.util.Properties) e.getNextConfiguration()).getProperty("a")));
		// The same request fails the second time, because the current version is now 1, not -1.
		assertThrows(ConfigurationVersionChanged.class, () -> s.resolveSync("cfg", Apply, C, -1, C, 1));
	}

	@Test
	public void postponeAppliesAtNextStart() throws Exception {
		ConfigurationSynchroServiceImpl s = start(props);
		s.newVersionAvailable("cfg", b("{\"a\":1}"), C, 1);
		events.clear();
		// Postponing writes no live file and sends no event.
		s.resolveSync("cfg", Postpone, C, -1, C, 1);
		assertFalse(f("cfg.prefs").exists());
		assertTrue(events.isEmpty());
		// The next start applies the postponed version and reports SyncApplied.
		start(props);
		assertEquals("1", load(f("cfg.prefs")).getProperty("a"));
		assertEquals("1", load(f("cfg.meta")).getProperty("ez.version"));
		single(SyncApplied);
	}

	@Test
	public void ignoredVersionIsNotAnnouncedAgainButLaterOneIs() throws Exception {
		ConfigurationSynchroServiceImpl s = start(props);
		s.newVersionAvailable("cfg", b("{\"a\":1}"), C, 1);
		// Ignoring version 1 means a restart does not offer it again.
		s.resolveSync("cfg", Ignore, C, -1, C, 1);
		events.clear();
		s = start(props);
		assertTrue(events.isEmpty());
		// A newer version is still announced.
		s.newVersionAvailable("cfg", b("{\"a\":2}"), C, 2);
		assertEquals(2, single(SyncAvailable).getNextConfiguration().getVersion());
	}

	@Test
	public void deliveryForAnotherConfigurationIdIsIgnored() {
		// The service was started for c1, so a delivery under otherId is stored nowhere and
		// announces nothing.
		start(props).newVersionAvailable("cfg", b("{\"a\":1}"), "otherId", 1);
		assertFalse(f("c1/cfg.prefs.1").exists());
		assertFalse(f("otherId").exists());
		assertTrue(events.isEmpty());
	}

	@Test
	public void registrationRecoversLiveFilesFromBackups() throws Exception {
		// The ~ files play the role of backups of cfg.prefs and cfg.meta.
		Files.write(f("cfg.prefs~").toPath(), b("a=7\n"));
		Files.write(f("cfg.meta~").toPath(), b("ez.version=3\nez.config_id=c1\n"));
		// Registration restores both live files from the backups and then deletes the backups.
		start(props);
		assertEquals("7", load(f("cfg.prefs")).getProperty("a"));
		assertEquals("3", load(f("cfg.meta")).getProperty("ez.version"));
		assertFalse(f("cfg.prefs~").exists() || f("cfg.meta~").exists());
	}
}
