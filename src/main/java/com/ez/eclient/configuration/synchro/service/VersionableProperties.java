/*
 * A Properties table that also carries its configuration's description and version. Listeners can
 * read keys straight from an event's configuration, and the two extra values never appear among
 * the keys.
 */
package com.ez.eclient.configuration.synchro.service;

import java.util.Properties;

/**
 * Properties content of one configuration version.
 */
public class VersionableProperties extends Properties implements Configuration {
	private static final long serialVersionUID = 1L;

	private final ConfigurationDescription description;
	private final long version;

	public VersionableProperties(ConfigurationDescription description, long version) {
		this.description = description;
		this.version = version;
	}

	@Override
	public ConfigurationDescription getDescription() {
		return description;
	}

	@Override
	public long getVersion() {
		return version;
	}
}
