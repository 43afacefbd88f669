package com.ez.eclient.configuration.synchro;

import com.ez.eclient.configuration.synchro.service.ConfigurationSynchroService;

import java.util.Properties;

/**
 * Contributed through the extension point "com.ez.eclient.configuration.synchro.configurator"
 * (attribute "class"). preConfigure fills the properties the component reads, such as
 * "configuration.default_root_location"; postConfigure runs once the synchronization service has
 * started, to register configurations and listeners.
 */
public interface Configurator {
	public void preConfigure(Properties p);

	/**
	 * The service passed here is already started; the component test checks it is the same one
	 * getPropertiesService returns.
	 */
	public void postConfigure(ConfigurationSynchroService service);
}
