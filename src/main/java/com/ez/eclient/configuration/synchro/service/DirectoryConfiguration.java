/*
 * An immutable value that pairs a description and a version with the directory holding that
 * version's extracted files.
 */
package com.ez.eclient.configuration.synchro.service;

/**
 * Directory holding one configuration version: its JSON and the extracted attachment.
 */
public class DirectoryConfiguration implements Configuration {
	private final ConfigurationDescription description;
	/**
	 * The tests compare this with the version directory's absolute path, such as
	 * <root>/c1/d.prefs.1.
	 */
	private final String path;
	private final long version;

	public DirectoryConfiguration(ConfigurationDescription description, String path, long version) {
		this.description = description;
		this.path = path;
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

	public String getPath() {
		return path;
	}
}
