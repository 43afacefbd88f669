/*
 * Checks that DefaultPropertyPathMapper, built for environment e1, maps a configuration id, a
 * namespace and a dotted unique id to ZooKeeper node paths, and that it refuses malformed ids.
 */
package com.ez.eclient.configuration.synchro;

import static com.ez.eclient.configuration.synchro.service.ConfigurationFormat.Directory;
import static org.junit.Assert.*;

import org.junit.Test;

public class DefaultPropertyPathMapperTest {
	final DefaultPropertyPathMapper m = new DefaultPropertyPathMapper("e1");
	static final String ENV = "/ez/ad/environment/environment-e1";

	@Test
	public void mapsPathsWithDottedIdAsSegments() {
		String node = ENV + "/configuration/configuration-c1/ns/a/b/c";
		// Each dot of a.b.c becomes a path separator, so the id adds three nodes below the
		// namespace.
		assertEquals(node, m.getServerPath("c1", "ns", "a.b.c", Directory));
		assertEquals(node + "/attachment", m.getServerAttachmentsPath("c1", "ns", "a.b.c", Directory));
		assertEquals(ENV + "/metadata", m.getEnvironmentMetadataPath("e1"));
	}

	@Test
	public void rejectsInvalidUniqueIds() {
		for (String id : new String[] { "a..b", "a.", "a/b" }) {
			// Each id breaks the dotted-segment form: a..b and a. contain an empty segment, and
			// a/b contains a character outside the segment alphabet.
			assertThrows(id, IllegalArgumentException.class, () -> m.getServerPath("c1", "ns", id, Directory));
			assertThrows(id, IllegalArgumentException.class, () -> m.getServerAttachmentsPath("c1", "ns", id, Directory));
		}
	}
}
