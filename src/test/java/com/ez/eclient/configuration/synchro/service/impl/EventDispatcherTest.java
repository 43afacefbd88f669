/*
 * Expects a SynchronousEventDispatcher to deliver each event to listeners on its unique id or a
 * dotted prefix of it, to deliver every event in order to the listener with no prefix, and to keep
 * delivering when a listener throws.
 */
package com.ez.eclient.configuration.synchro.service.impl;

import static org.junit.Assert.assertEquals;

import com.ez.eclient.configuration.synchro.service.*;
import java.util.*;
import org.junit.Test;

public class EventDispatcherTest {
	@Test
	public void routesByDottedPrefixAndSurvivesFailingListener() {
		EventDispatcher ed = new SynchronousEventDispatcher();
		ed.start();
		List<String> ab = new ArrayList<>(), all = new ArrayList<>();
		ed.registerListener("a", evs -> { throw new IllegalStateException("boom"); });
		ed.registerListener("a.b", evs -> evs.forEach(e -> ab.add(e.getConfigurationDescription().getUniqueId())));
		ed.registerListener(evs -> evs.forEach(e -> all.add(e.getConfigurationDescription().getUniqueId())));
		// The id a.bc shares the text a.b but not the dotted segment, so it must not reach the a.b
		// listener.
		List<String> ids = Arrays.asList("a.b", "a.b.c", "a.bc", "x");
		for (String id : ids)
			ed.addNotification(new ConfigurationEvent(this, EventType.SyncAvailable,
					new ConfigurationDescription("ns", id, ConfigurationFormat.Json), null, null, null, null));
		// Checked with no wait, so delivery must finish inside addNotification.
		assertEquals(Arrays.asList("a.b", "a.b.c"), ab);
		assertEquals(ids, all);
	}
}
