/*
 * Runs Exporter against DmsServer over a temporary dms folder, whose url goes into the shared
 * Context so that DownloadDoc reaches it. Most tests skip run: synchronize logs in, puts the
 * session and a DownloadDoc into Exporter's private fields by reflection and synchronizes the
 * folder found by path. Each test writes into its own target folder, but the server's state, its
 * ids and recorded versions, is shared by all tests of the class.
 */
package com.belrorel.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.belrorel.util.Context;
import com.belrorel.util.config.ContextProperties;
import com.belrorel.webservice.soap.client.SoapAuthClient;
import com.belrorel.webservice.soap.client.SoapFolderClient;

import stubs.DmsServer;

public class ExporterTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static File dms;

	private static String url;

	@BeforeClass
	public static void startServer() throws Exception {
		dms = folder.newFolder("dms");
		write("plain/a.txt", "A");
		write("plain/sub/b.txt", "B");
		write("versions/v.txt", "1");
		write("alias/real/c.txt", "C");
		// These two symbolic links inside the dms folder become aliases in DmsServer, one to a
		// file and one to a folder, each with a ref to the id of its target.
		Files.createSymbolicLink(new File(dms, "alias/c-link.txt").toPath(), new File(dms, "alias/real/c.txt").toPath());
		Files.createSymbolicLink(new File(dms, "alias/real-link").toPath(), new File(dms, "alias/real").toPath());
		url = "http://localhost:" + new DmsServer(dms, "admin", "admin").start(0);
		// DownloadDoc builds its address from this url setting, so it must be set before any
		// download.
		Context.get().getProperties().setProperty("url", url);
	}

	private static void write(String path, String content) throws Exception {
		FileUtils.writeStringToFile(new File(dms, path), content, "UTF-8");
	}

	private static String read(File dir, String path) throws Exception {
		return FileUtils.readFileToString(new File(dir, path), "UTF-8");
	}

	private static Exporter exporter(String... settings) {
		Exporter exporter = new Exporter();
		// Each ContextProperties starts from context.properties, so the pairs given here add to or
		// override the file's values for this exporter only.
		ContextProperties config = new ContextProperties();
		for (int i = 0; i < settings.length; i += 2)
			config.setProperty(settings[i], settings[i + 1]);
		exporter.setConfig(config);
		return exporter;
	}

	/**
	 * Logs in and sets the session and the downloader as runTask does, then synchronizes the
	 * server's folder at path into target.
	 */
	private static Exporter synchronize(String path, File target, String... settings) throws Exception {
		Exporter exporter = exporter(settings);
		String sid = new SoapAuthClient(url + "/services/Auth").login("admin", "admin");
		// The fields are found by the names sid and downloader; renaming them in Exporter makes
		// getDeclaredField throw NoSuchFieldException.
		for (Object[] field : new Object[][] { { "sid", sid }, { "downloader", new DownloadDoc(sid) } }) {
			Field f = Exporter.class.getDeclaredField((String) field[0]);
			f.setAccessible(true);
			f.set(exporter, field[1]);
		}
		exporter.synchronize(new SoapFolderClient(url + "/services/Folder").findByPath(sid, path), target);
		return exporter;
	}

	@Test
	public void runStopsAtLicense() {
		File target = new File(folder.getRoot(), "licensed");
		Exporter exporter = exporter();
		exporter.setSource("/");
		exporter.setTarget(target.getPath());
		exporter.run();
		// DmsServer's features never satisfy the licence, so run stops with one error and creates
		// no target.
		assertEquals(1, exporter.getErrors());
		assertFalse(target.exists());
	}

	@Test
	public void synchronizes() throws Exception {
		File target = folder.newFolder("plain");
		// On the first pass a.txt and sub/b.txt are both new, giving 2 imported.
		assertEquals(2, synchronize("/plain", target).getImported());
		assertEquals("B", read(target, "sub/b.txt"));

		write("plain/a.txt", "A2");
		// DmsServer records a new version only when the modification time changes; setting it a
		// minute ahead makes it differ even on a coarse file clock.
		new File(dms, "plain/a.txt").setLastModified(System.currentTimeMillis() + 60000);
		Exporter exporter = synchronize("/plain", target);
		assertEquals(0, exporter.getImported());
		assertEquals(1, exporter.getUpdated());
		assertEquals("A2", read(target, "a.txt"));

		new File(target, "old").mkdir();
		FileUtils.touch(new File(target, "extra.txt"));
		// With delete set to true, what target holds beyond the server's folder, here old and
		// extra.txt, is removed while sub/b.txt stays.
		synchronize("/plain", target, "delete", "true");
		assertFalse(new File(target, "old").exists() || new File(target, "extra.txt").exists());
		assertTrue(new File(target, "sub/b.txt").exists());
	}

	@Test
	public void writesVersions() throws Exception {
		File target = folder.newFolder("versions");
		synchronize("/versions", target, "versioning", "true");
		write("versions/v.txt", "2");
		new File(dms, "versions/v.txt").setLastModified(System.currentTimeMillis() + 60000);
		// Under versioning the new version counts as imported, and each version is written to its
		// own file with its number before the extension: DmsServer numbers them 1.0 for the first
		// and 1.1 for the second.
		assertEquals(1, synchronize("/versions", target, "versioning", "true").getImported());
		assertEquals("1", read(target, "v-1.0.txt"));
		assertEquals("2", read(target, "v-1.1.txt"));
	}

	@Test
	public void skipsAliases() throws Exception {
		File target = folder.newFolder("alias");
		// Without the alias settings c-link.txt and real-link are skipped; with folderalias and
		// filealias both are exported with their target's content.
		synchronize("/alias", target);
		assertTrue(new File(target, "real/c.txt").exists());
		assertFalse(new File(target, "c-link.txt").exists() || new File(target, "real-link").exists());

		synchronize("/alias", target, "folderalias", "true", "filealias", "true");
		assertEquals("C", read(target, "c-link.txt"));
		assertEquals("C", read(target, "real-link/c.txt"));
	}

	@Test
	public void prepareReport() {
		Exporter exporter = exporter();
		exporter.setImported(3);
		exporter.setUpdated(2);
		exporter.setErrors(1);
		// setDeleted is never called here, so the report shows Deleted documents: 0.
		assertEquals("Exported documents: 3\nUpdated documents: 2\nDeleted documents: 0\nErrors: 1",
				exporter.prepareReport(Locale.ENGLISH));
	}
}
