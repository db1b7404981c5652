/*
 * Runs DmsServer on a free loopback port over a temporary folder holding docs/reports, then checks
 * WebserviceClient's credential test, folder lookup by path and licence check against it.
 */
package com.belrorel.export.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.belrorel.webservice.model.WSFolder;

import stubs.DmsServer;

public class WebserviceClientTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static String url;

	@BeforeClass
	public static void startServer() throws Exception {
		new File(folder.getRoot(), "docs/reports").mkdirs();
		url = "http://localhost:" + new DmsServer(folder.getRoot(), "admin", "secret").start(0);
	}

	@Test
	public void testCredentials() {
		assertTrue(WebserviceClient.testCredentials(url, "admin", "secret"));
		assertFalse(WebserviceClient.testCredentials(url, "admin", "wrong"));
	}

	@Test
	public void getFolder() {
		WSFolder docs = WebserviceClient.getFolder(url, "admin", "secret", "/docs");
		// Passing the url with a trailing slash makes the checks also cover a base address ending
		// in a slash.
		WSFolder reports = WebserviceClient.getFolder(url + "/", "admin", "secret", "/docs/reports");
		assertEquals("reports", reports.getName());
		// DmsServer gives a folder's parentId as the id of its parent path, so reports must point
		// at the id of docs.
		assertEquals(docs.getId(), reports.getParentId());
		assertTrue(reports.getId() != docs.getId());
		assertNull(WebserviceClient.getFolder(url, "admin", "secret", "/missing"));
	}

	@Test
	public void license() {
		List<String> features = WebserviceClient.listFeatures(url);
		assertTrue(features.contains("Feature_1"));
		// DmsServer lists only Feature_1, Feature_5 and Feature_9; the test expects FEATURE_60 to
		// be absent and the licence to be refused.
		assertFalse(features.contains(WebserviceClient.FEATURE_60));
		assertFalse(WebserviceClient.validateLicense(url));
	}
}
