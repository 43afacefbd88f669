package com.ez.eclient.configuration.synchro.service;

/**
 * Thrown by resolveSync when the applied version moved on since the caller's event.
 */
public class ConfigurationVersionChanged extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ConfigurationVersionChanged(String uniqueId, String currentConfigId, long currentVersion,
			String configId, long version) {
		// E.g. "Configuration cfg: current version is [c1,1], not [c1,-1]." after a repeated
		// Apply.
		super(String.format("Configuration %s: current version is [%s,%d], not [%s,%d].", uniqueId,
				currentConfigId, currentVersion, configId, version));
	}
}
