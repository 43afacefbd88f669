/*
 * An immutable change record: its type, the configuration's description, and two [configuration
 * id, configuration] pairs, the one in place and the one offered or applied. Listeners receive
 * lists of these events. The configuration fields are transient and the constructor accepts null
 * for them, so consumers must allow for null configurations; toString prints them as null instead
 * of calling getVersion.
 */
package com.ez.eclient.configuration.synchro.service;

import java.util.EventObject;

/**
 * A configuration change: the current [configuration id, content] and the next one.
 */
public class ConfigurationEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private final EventType type;
	private final ConfigurationDescription description;
	private final String configurationId;
	/**
	 * Transient, so serialization skips both configurations and a deserialized event holds null in
	 * them. The ids, the type and the description stay as they are.
	 */
	private final transient Configuration configuration;
	private final String nextConfigurationId;
	private final transient Configuration nextConfiguration;

	public ConfigurationEvent(Object source, EventType type, ConfigurationDescription description,
			String configurationId, Configuration configuration, String nextConfigurationId,
			Configuration nextConfiguration) {
		super(source);
		this.type = type;
		this.description = description;
		this.configurationId = configurationId;
		this.configuration = configuration;
		this.nextConfigurationId = nextConfigurationId;
		this.nextConfiguration = nextConfiguration;
	}

	public EventType getType() {
		return type;
	}

	public ConfigurationDescription getConfigurationDescription() {
		return description;
	}

	public String getConfigurationId() {
		return configurationId;
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	public String getNextConfigurationId() {
		return nextConfigurationId;
	}

	public Configuration getNextConfiguration() {
		return nextConfiguration;
	}

	@Override
	public String toString() {
		// For example "SyncApplied cfg [c1,-1]=>[c1,1]", where -1 is the version in place before
		// the first apply. A null configuration prints as null, but a null description would throw
		// here.
		return String.format("%s %s [%s,%s]=>[%s,%s]", type, description.getUniqueId(), configurationId,
				configuration == null ? null : configuration.getVersion(), nextConfigurationId,
				nextConfiguration == null ? null : nextConfiguration.getVersion());
	}
}
