package com.ez.eclient.configuration.synchro.service;

/**
 * What a listener decides for an available version.
 */
public enum SyncResolution {
	Apply,
	/**
	 * The version is applied at the next start.
	 */
	Postpone,
	/**
	 * This version is not offered again; a later one is.
	 */
	Ignore
}
