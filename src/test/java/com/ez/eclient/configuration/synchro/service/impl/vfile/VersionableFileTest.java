/*
 * Expects a VersionableFile stream to keep the old content in a backup beside the target while
 * open, then on close to delete the backup and leave the new content.
 */
package com.ez.eclient.configuration.synchro.service.impl.vfile;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.Files;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class VersionableFileTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void keepsBackupWhileWritingAndRemovesItOnClose() throws Exception {
		File f = tmp.newFile("x.prefs");
		Files.write(f.toPath(), "old".getBytes(UTF_8));
		File bak = new File(f.getPath() + VersionableFile.BACKUP_SUFFIX);
		try (OutputStream os = new VersionableFile(f.getPath()).createOutputStream()) {
			os.write("new".getBytes(UTF_8));
			// Still inside the try block, so the stream is open here.
			assertEquals("old", new String(Files.readAllBytes(bak.toPath()), UTF_8));
		}
		assertFalse(bak.exists());
		assertEquals("new", new String(Files.readAllBytes(f.toPath()), UTF_8));
	}
}
