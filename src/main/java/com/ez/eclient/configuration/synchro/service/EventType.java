/*
 * The two event kinds: a version offered, or a version applied.
 */
package com.ez.eclient.configuration.synchro.service;

public enum EventType {
	SyncAvailable,
	SyncApplied
}
