package com.novoda.location;

/**
 * Replacement for the novoda location library (not served on Maven Central): one Locator per
 * process.
 */
public class LocatorFactory {
	private static final Locator INSTANCE = new Locator();

	public static Locator getInstance() {
		return INSTANCE;
	}
}
