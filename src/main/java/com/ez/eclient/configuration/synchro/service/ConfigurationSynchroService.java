package com.ez.eclient.configuration.synchro.service;

/**
 * Mirrors registered configurations locally, announces new versions to listeners and applies,
 * postpones or ignores them as the listeners resolve.
 */
public interface ConfigurationSynchroService {
	public void start();

	public void stop();

	/**
	 * Listens to the configurations whose unique id is idQualifier or starts with idQualifier
	 * followed by a dot.
	 */
	public void registerListener(String idQualifier, ConfigurationListener listener);

	public void registerListener(ConfigurationListener listener);

	public void registerConfiguration(ConfigurationDescription description);

	public void registerConfiguration(ConfigurationDescription description, ConfigurationListener listener);

	public void unregisterConfiguration(String uniqueId);

	public ConfigurationDescription getDescription(String uniqueId);

	/**
	 * Absolute path of a stored version, e.g. <mirror>/c1/app.query.prefs.3 for version 3 under id
	 * c1.
	 */
	public String getFilePath(String uniqueId, long version);

	/**
	 * Throws ConfigurationVersionChanged when configId and version no longer match the applied
	 * version, e.g. a repeated Apply.
	 */
	public void resolveSync(String uniqueId, SyncResolution r, String configId, long version, String nextConfigId,
			long nextVersion);

	public String getDefaultLocation();

	public void notifyEvent(ConfigurationEvent event);

	/**
	 * -1 when nothing is applied or the configuration is not registered.
	 */
	public long getCurrentVersion(ConfigurationDescription description);
}
