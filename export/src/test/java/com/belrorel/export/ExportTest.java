/*
 * Checks Export's pid file in the working directory: stop ends the process whose pid is written
 * there and removes the file, and start fails when pid is a directory.
 */
package com.belrorel.export;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class ExportTest {

	@Test
	public void stopKillsThePidOfStart() throws Exception {
		Process process = new ProcessBuilder("sleep", "60").start();
		File pid = new File("pid");
		FileUtils.writeStringToFile(pid, String.valueOf(process.pid()), "UTF-8");
		new Export().stop();
		assertTrue(process.waitFor(10, TimeUnit.SECONDS));
		assertFalse(pid.exists());
	}

	@Test(timeout = 10000, expected = IllegalStateException.class)
	public void startFailsWithoutPidFile() throws Exception {
		File pid = new File("pid");
		// A directory named pid stands where start would write its file, so IllegalStateException
		// is expected; finally removes it for later tests.
		pid.mkdir();
		try {
			new Export().start();
		} finally {
			pid.delete();
		}
	}
}
