/*
 * Holds pending configuration events and the registered listeners, and routes events to them.
 * Events enter through addNotification, and subclasses decide when notifyClients drains the queue.
 * Each event goes to every global listener plus every keyed listener whose key equals the event's
 * unique id or is a dot-separated prefix of it, and each matched listener gets all of its events
 * for a pass in one call.
 */
package com.ez.eclient.configuration.synchro.service.impl;

import com.ez.eclient.configuration.synchro.service.ConfigurationEvent;
import com.ez.eclient.configuration.synchro.service.ConfigurationListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class EventDispatcher {
	Logger L = LoggerFactory.getLogger(this.getClass());
	/**
	 * Changed only by start and stop; subclasses read it, as DefaultEventDispatcher.stop does to
	 * know whether a timer exists.
	 */
	boolean run = false;
	LinkedList<ConfigurationEvent> queue = new LinkedList<ConfigurationEvent>();
	Set<ConfigurationListener> globalListeners = new HashSet<ConfigurationListener>();
	/**
	 * At most one listener per unique id; registering a second under the same id throws.
	 */
	Map<String, ConfigurationListener> listeners = new HashMap<String, ConfigurationListener>();

	public synchronized void start() {
		run = true;
	}

	public synchronized void registerListener(ConfigurationListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("listener");
		}
		if (globalListeners.contains(listener)) {
			throw new IllegalArgumentException(
					"Listener already registered: "+listener);
		}
		globalListeners.add(listener);
	}
	public synchronized void registerListener(String uniqueId,
			ConfigurationListener listener) {
		if (uniqueId == null) {
			throw new IllegalArgumentException("uniqueId");
		}
		if (listener == null) {
			throw new IllegalArgumentException("listener");
		}
		ConfigurationListener l = listeners.get(uniqueId);
		if (l != null) {
			throw new IllegalArgumentException(
					"Listener already registered: "+uniqueId);
		}
		listeners.put(uniqueId, listener);
	}

	public synchronized void unregisterListener(String uniqueId) {
		listeners.remove(uniqueId);
	}

	public synchronized void stop() {
		run = false;
	}

	public synchronized void addNotification(ConfigurationEvent n) {
		synchronized (queue) {
			queue.add(n);
		}
	}

	/**
	 * Example: a listener keyed a.b matches ids a.b and a.b.c but not a.bc, because the prefix
	 * test adds the dot.
	 */
	protected synchronized List<ConfigurationListener> findListener(String idQualifier) {
		List<ConfigurationListener> targets = new LinkedList<ConfigurationListener>();
		targets.addAll(globalListeners);
		for (Map.Entry<String, ConfigurationListener> le : listeners.entrySet()) {
			String k = le.getKey();
			if (k.equals(idQualifier)
					|| idQualifier.startsWith(k + ".")) {
				targets.add(le.getValue());
			}
		}
		return targets;
	}

	protected void notifyClients() {
		LinkedList<ConfigurationEvent> queueClone = null;
		if (L.isTraceEnabled()) {
			L.trace("Event dispatcher wake up...");
		}
		// The queue is copied and cleared under its own lock and listeners run outside it, so
		// events added during delivery wait for the next pass instead of blocking.
		synchronized (queue) {
			if (queue.size() > 0) {
				queueClone = (LinkedList<ConfigurationEvent>) queue.clone();
				queue.clear();
			}
		}
		if (queueClone != null) {
			// Groups events by listener, keeping queue order within each list; HashMap iteration
			// gives listeners no defined call order.
			HashMap<ConfigurationListener, List<ConfigurationEvent>> selectedListeners = new HashMap<ConfigurationListener, List<ConfigurationEvent>>();
			if (queueClone.size()>0) {
				L.debug("Notifying changes...");
			}
			for (ConfigurationEvent e : queueClone) {
				List<ConfigurationListener> ls = findListener(e
						.getConfigurationDescription().getUniqueId());
				// An event that matches no listener is logged and dropped, not requeued.
				if (ls == null || ls.size() == 0) {
					L.error("No listener registered for "
							+ e.getConfigurationDescription().getUniqueId());
					continue;
				}
				for (ConfigurationListener l : ls) {
					List<ConfigurationEvent> events = selectedListeners
							.get(l);
					if (events == null) {
						events = new LinkedList<ConfigurationEvent>();
						selectedListeners.put(l, events);
					}
					events.add(e);
				}
			}
			for (Map.Entry<ConfigurationListener, List<ConfigurationEvent>> me : selectedListeners
					.entrySet()) {
				ConfigurationListener l = me.getKey();
				List<ConfigurationEvent> el = me.getValue();
				try {
					l.notifyEvent(Collections
							.unmodifiableList(el));
				} catch (Exception ex) {
					L.error("Notification failed.", ex);
				}
			}
			if (queueClone.size()>0) {
				L.debug("Notifying DONE.");
			}
		}
	}
}
