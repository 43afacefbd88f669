package com.ez.eclient.configuration.synchro.service;

import java.util.List;

/**
 * Receives the events of one dispatcher pass, in queue order.
 */
public interface ConfigurationListener {
	/**
	 * Answer a SyncAvailable with resolveSync, passing back the event's ids and versions.
	 */
	public void notifyEvent(List<ConfigurationEvent> events);
}
