package com.ez.eclient.configuration.synchro.service;

/**
 * One version of a configuration's content.
 */
public interface Configuration {
	public ConfigurationDescription getDescription();

	/**
	 * -1 when nothing has been applied yet, as the tests' first events show.
	 */
	public long getVersion();
}
