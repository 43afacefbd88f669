// Stand-in for the product's environment preferences: the current environment, from system property ez.environment.id.
package com.ez.eclient.environment.preferences;

import com.ez.eclient.environment.Environment;

public final class EnvironmentPreferences {
    public static final String ENVIRONMENT_ID_PROPERTY = "ez.environment.id";

    private EnvironmentPreferences() {}

    /** The current environment, or null when ez.environment.id is unset or blank. */
    public static Environment getEnvironment() {
        String id = System.getProperty(ENVIRONMENT_ID_PROPERTY);
        return id == null || id.isBlank() ? null : new Environment(id.trim());
    }
}
