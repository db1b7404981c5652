package com.belrorel.i18n;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Translates the keys of the bundle i18n/messages on the classpath.
 */
public class I18N {
	public static String message(String key, Locale locale) {
		return ResourceBundle.getBundle("i18n/messages", locale).getString(key);
	}
}
