package com.ez.eclient.configuration.synchro.service;

/**
 * How a configuration's server JSON is stored in the mirror.
 */
public enum ConfigurationFormat {
	/**
	 * Nested JSON becomes dotted keys: {"a":{"b":1}} gives a.b=1.
	 */
	Properties,
	EnhancedProperties,
	Json,
	Directory
}
