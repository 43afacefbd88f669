package com.ez.eclient.configuration.synchro.service;

import java.util.Properties;

/**
 * Completes the properties of a configuration before they are handed to listeners or applied.
 */
public interface PropertiesInterceptor {
	/**
	 * Runs on both the current and the next content of an event.
	 */
	public void fillProperties(Properties p);
}
