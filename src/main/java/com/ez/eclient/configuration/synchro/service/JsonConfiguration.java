package com.ez.eclient.configuration.synchro.service;

/**
 * JSON text of one configuration version; null when the version could not be read.
 */
public class JsonConfiguration implements Configuration {
	private final ConfigurationDescription description;
	/**
	 * A delivery with invalid JSON is neither stored nor announced, so a non-null value comes from
	 * a stored version.
	 */
	private final String json;
	private final long version;

	public JsonConfiguration(ConfigurationDescription description, String json, long version) {
		this.description = description;
		this.json = json;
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

	public String getJson() {
		return json;
	}
}
