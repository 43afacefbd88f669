/*
 * Looks up localized message text for this package by passing each key and optional format
 * arguments to the inherited getString together with a builder that loads bundles through
 * ResourceBundle.getBundle.
 */
package com.ez.eclient.configuration.synchro.internal;

import com.ez.mu.utils.ExternalizeMessages;

import java.util.ResourceBundle;

public class Messages extends ExternalizeMessages {
	public final static String COPYRIGHT = "\n\nLicensed Materials - Property of Sample Vendor\n5737-B16\n© Copyright Sample Vendor Inc. 2003, 2016.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Sample Vendor Inc.\n\n";
	private Messages() {
	}
	/**
	 * Static and shared by both overloads, so every lookup loads bundles the same way, with the
	 * default locale; the key-only overload passes null arguments.
	 */
	static ResourceBundleBuilder builder = new ResourceBundleBuilder() {
		@Override
		public ResourceBundle getBundle(String bundlePath) {
			return ResourceBundle.getBundle(bundlePath);
		}
	};
	public static String getString(Class resourceClass, String key) {
		return getString(resourceClass, key, null, builder);
	}
	public static String getString(Class resourceClass, String key,
			Object[] messageArguments) {
		return getString(resourceClass, key, messageArguments, builder);
	}
}
