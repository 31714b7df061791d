package com.velnelin.installer;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up the installer's externalised strings in the bundle of the default locale, which the
 * callers set before their first lookup.
 */
public class Messages {
	private static final String BUNDLE_NAME = "com.velnelin.installer.messages"; //$NON-NLS-1$

	private Messages() {
	// empty
	}

	public static String getString(String key) {
		try {
			// The bundle is fetched on every call, so a changed default locale applies to the next
			// lookup.
			return ResourceBundle.getBundle(BUNDLE_NAME).getString(key);
		} catch (MissingResourceException e) {
			// A missing key shows as !key!.
			return '!' + key + '!';
		}
	}
}
