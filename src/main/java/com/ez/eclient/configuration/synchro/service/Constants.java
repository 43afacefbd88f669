package com.ez.eclient.configuration.synchro.service;

/**
 * The shared array must not be written to, or every later empty delivery would see the change.
 */
public final class Constants {
	/** Content used when a delivery has no data. */
	public static final byte[] JSON_EMPTY_OBJECT_BYTES = "{}".getBytes(java.nio.charset.StandardCharsets.UTF_8);

	private Constants() {
	}
}
