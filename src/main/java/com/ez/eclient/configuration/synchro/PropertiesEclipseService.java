/*
 * Exposes the configuration synchronization service that an implementation holds.
 */
package com.ez.eclient.configuration.synchro;

import com.ez.eclient.configuration.synchro.service.ConfigurationSynchroService;

public interface PropertiesEclipseService {
	public ConfigurationSynchroService getPropertiesService();	
}
