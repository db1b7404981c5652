/*
 * Static wrappers that pass a message and its throwable to one slf4j logger named after Log, at
 * error or info level.
 */
package com.belrorel.export.installer.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The installer's log, written through slf4j.
 */
public class Log {
	private static Logger log = LoggerFactory.getLogger(Log.class);

	public static void error(String message, Throwable t) {
		log.error(message, t);
	}

	public static void info(String message, Throwable t) {
		log.info(message, t);
	}
}
