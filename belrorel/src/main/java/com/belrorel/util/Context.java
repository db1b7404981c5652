/*
 * One Context, built when the class loads, gives every caller the same ContextProperties, so a
 * setting changed through it is seen everywhere.
 */
package com.belrorel.util;

import com.belrorel.util.config.ContextProperties;

/**
 * The application's context, holding its settings.
 */
public class Context {
	private static Context context = new Context();

	private ContextProperties properties = new ContextProperties();

	public static Context get() {
		return context;
	}

	public ContextProperties getProperties() {
		return properties;
	}
}
