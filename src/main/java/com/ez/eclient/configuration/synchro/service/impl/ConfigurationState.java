/*
 * Defines a small fixed set of named configuration states as shared instances in the old type-safe
 * enumeration style, so code can compare states by reference and read a readable name from each.
 */
package com.ez.eclient.configuration.synchro.service.impl;

public class ConfigurationState {
    public final static String COPYRIGHT = "\n\nLicensed Materials - Property of Sample Vendor\n5737-B16\n© Copyright Sample Vendor Inc. 2003, 2016.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Sample Vendor Inc.\n\n";
    public static ConfigurationState SYNCED = new ConfigurationState("SYNCED");
    public static ConfigurationState SYNC_AVAILABLE = new ConfigurationState(
            "SYNC_AVAILABLE");
    public static ConfigurationState SYNC_POSTPONED = new ConfigurationState(
            "SYNC_POSTPONED");
    public static ConfigurationState SYNC_IGNORED = new ConfigurationState(
            "SYNC_IGNORED");
    private String name;

    /**
     * Package-private, so only code in this package can make more states; two instances with the
     * same name are still different objects, since equals is not overridden.
     */
    ConfigurationState(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
