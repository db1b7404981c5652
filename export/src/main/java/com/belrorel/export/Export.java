/*
 * Command-line entry point that either runs the export service or stops a running one. start
 * writes the JVM's process id to a file named pid in the working directory, loads the Spring
 * context from /context.xml on the classpath, and then parks the main thread forever so the
 * process stays up. stop reads that same file, kills the recorded process and deletes the file.
 * The two commands communicate only through that file, so stop must run from the same working
 * directory as start.
 */
package com.belrorel.export;

import com.belrorel.core.CorePlugin;
import com.belrorel.webservice.soap.client.SoapAuthClient;
import com.belrorel.webservice.soap.client.SoapSystemClient;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * This is the application's main class
 * 
 */
public class Export {

	protected static Log log = LogFactory.getLog(CorePlugin.class);

	protected ApplicationContext context;

	protected SoapSystemClient systemClient;

	protected SoapAuthClient authClient;

	/**
	 * Only the first argument is read; any value other than start or stop does nothing and prints
	 * nothing. Exceptions from either command go both to standard error and to the log.
	 */
	public static void main(String[] args) {
		Export export = new Export();

		try {
			if (args == null || args.length == 0) {
				System.out.println("Usage is export start/stop");
				return;
			} else if ("start".equals(args[0]))
				export.start();
			else if ("stop".equals(args[0]))
				export.stop();
		} catch (Exception e) {
			System.err.println(e.getMessage());
			log.error(e.getMessage(), e);
		}
	}

	public void stop() throws Exception {
		File file = new File("pid");

		String pid = FileUtils.readFileToString(file);
		log.warn("Killinf PID " + pid);
		// The kill is forced on both platforms (taskkill /F, kill -9), and the command's exit
		// status is not checked before the pid file is deleted.
		if (System.getProperty("os.name").toLowerCase().contains("windows"))
			Runtime.getRuntime().exec("taskkill /F /PID " + pid);
		else
			Runtime.getRuntime().exec("kill -9 " + pid);

		FileUtils.forceDelete(file);
	}

	public void start() throws Exception {
		writePid();
		context = new ClassPathXmlApplicationContext(new String[] { "/context.xml" });

		// This loop only keeps the main thread alive, ignoring interrupts, until the process is
		// killed by stop.
		while (true) {
			try {
				Thread.sleep(1000000L);
			} catch (Exception e) {
			}
		}
	}

	private void writePid() {
		FileWriter fw = null;
		try {
			String pid = ManagementFactory.getRuntimeMXBean().getName();
			// The runtime name usually reads "pid@host", e.g. "4711@srv" gives "4711"; without '@'
			// substring throws and, like any failure here, stops the start, as stop needs the file.
			pid = pid.substring(0, pid.indexOf("@"));
			fw = new FileWriter("pid", false);
			fw.write(pid);
			fw.flush();
		} catch (Throwable e) {
			throw new IllegalStateException("Unable to write the pid file", e);
		} finally {
			try {
				if (fw != null)
					fw.close();
			} catch (IOException e) {
			}
		}
	}

}
