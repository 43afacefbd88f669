/*
 * Scans src/main/java for calls of the form Messages.getString(SomeClass.class, "key". It loads
 * each named class from the calling file's package and checks that the key resolves, that is, that
 * its text does not start with '!'. It also checks one formatted message.
 */
package com.ez.eclient.configuration.synchro.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;

public class MessagesTest {
	/** Every key the sources pass to Messages.getString resolves in the bundle beside its class. */
	@Test
	public void everyKeyResolves() throws Exception {
		Pattern call = Pattern.compile("Messages\\.getString\\((\\w+)\\.class,\\s*\"([^\"]+)\"");
		int found = 0;
		try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
			for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
				String src = new String(Files.readAllBytes(f), "UTF-8");
				// Takes the text after the file's first package declaration, so the named class
				// must belong to the same package.
				String pkg = src.replaceAll("(?s)^.*?package ([\\w.]+);.*$", "$1");
				Matcher m = call.matcher(src);
				while (m.find()) {
					Class<?> c = Class.forName(pkg + "." + m.group(1));
					// Five arguments, so every placeholder from {0} to {4} is filled.
					String msg = Messages.getString(c, m.group(2), new Object[] { "A", "B", "C", "D", "E" });
					assertFalse(m.group(2) + " in " + f, msg.startsWith("!"));
					found++;
				}
			}
		}
		// Requires at least 20 calls found, so that a pattern which stops matching cannot pass
		// with zero checks.
		assertTrue(found >= 20);
		// The two arguments fill {0} and {1}: a and b.
		assertEquals("Can't rename a to b.", Messages.getString(com.ez.eclient.configuration.synchro.service.impl.ConfigurationSynchroServiceImpl.class,
				"log.error.rename", new String[] { "a", "b" }));
	}
}
