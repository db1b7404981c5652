/*
 * The constructor loads /context.properties from the classpath, so each new instance starts from
 * the file's settings; a failed read comes out as an UncheckedIOException.
 */
package com.belrorel.util.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The settings, loaded from context.properties on the classpath.
 */
public class ContextProperties extends Properties {
	private static final long serialVersionUID = 1L;

	public ContextProperties() {
		try (InputStream in = ContextProperties.class.getResourceAsStream("/context.properties")) {
			load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
