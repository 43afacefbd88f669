package com.ez.eclient.configuration.synchro.service;

import java.util.regex.Pattern;

/**
 * Names a configuration on the server (namespace and dotted unique id), its format, where it is
 * mirrored (null for the service's default location) and its optional interceptor.
 */
public class ConfigurationDescription {
	/**
	 * Checked with matches(), so the whole id must fit: "a..b", "a." and "a/b" fail, since every
	 * dot needs a non-empty segment on each side.
	 */
	private static final Pattern UNIQUE_ID = Pattern.compile("[A-Za-z0-9_-]+(\\.[A-Za-z0-9_-]+)*");

	private final String namespace;
	private final String uniqueId;
	private final ConfigurationFormat format;
	private final String mirrorLocation;
	private final PropertiesInterceptor interceptor;

	public ConfigurationDescription(String namespace, String uniqueId, ConfigurationFormat format) {
		this(namespace, uniqueId, format, null, null);
	}

	public ConfigurationDescription(String namespace, String uniqueId, ConfigurationFormat format,
			String mirrorLocation, PropertiesInterceptor interceptor) {
		this.namespace = namespace;
		this.uniqueId = uniqueId;
		this.format = format;
		this.mirrorLocation = mirrorLocation;
		this.interceptor = interceptor;
	}

	/**
	 * A valid id is made of non-empty segments of letters, digits, '_' and '-' joined by dots.
	 */
	public static boolean validateUniqueId(String uniqueId) {
		// An empty string fails too, since a segment needs at least one character.
		return uniqueId != null && UNIQUE_ID.matcher(uniqueId).matches();
	}

	/**
	 * The same description mirrored at another location.
	 */
	public ConfigurationDescription copy(String location) {
		// The interceptor is carried over, so the relocated description still completes its
		// properties.
		return new ConfigurationDescription(namespace, uniqueId, format, location, interceptor);
	}

	public String getNamespace() {
		return namespace;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public ConfigurationFormat getFormat() {
		return format;
	}

	public String getMirrorLocation() {
		return mirrorLocation;
	}

	public PropertiesInterceptor getConfigurationInterceptor() {
		return interceptor;
	}

	@Override
	public String toString() {
		// Mirror location and interceptor are left out, so descriptions differing only there print
		// alike.
		return namespace + ":" + uniqueId + ":" + format;
	}
}
