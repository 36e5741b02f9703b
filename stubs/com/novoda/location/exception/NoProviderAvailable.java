package com.novoda.location.exception;

/**
 * Replacement for the novoda location library (not served on Maven Central): no location provider
 * is enabled.
 */
public class NoProviderAvailable extends Exception {
	private static final long serialVersionUID = 1L;
}
