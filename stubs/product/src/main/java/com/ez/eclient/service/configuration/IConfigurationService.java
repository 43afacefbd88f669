// Stand-in for the product's configuration service interface.
package com.ez.eclient.service.configuration;

public interface IConfigurationService {
    /** The environment's default configuration id, or null. */
    String getConfigurationId();
}
