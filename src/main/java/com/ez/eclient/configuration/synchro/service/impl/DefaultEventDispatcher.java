/*
 * Delivers queued configuration events on a background timer. Start schedules a one-shot task
 * after FIRST_DELAY milliseconds, and each run calls notifyClients and then schedules the next
 * one-shot task DELAY milliseconds later, so the gap is measured from the end of each pass rather
 * than at a fixed rate. Both delays come from system properties and fall back to the defaults when
 * unset or unparsable. Stop cancels the timer only if the dispatcher was started.
 */
package com.ez.eclient.configuration.synchro.service.impl;

import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultEventDispatcher extends EventDispatcher {
	public final static String COPYRIGHT = "\n\nLicensed Materials - Property of Sample Vendor\n5737-B16\n© Copyright Sample Vendor Inc. 2003, 2016.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Sample Vendor Inc.\n\n";
	static Logger L = LoggerFactory.getLogger(DefaultEventDispatcher.class);
	public final static String AC_CONFIG_SYNCHRO_START_DELAY = "AC_CONFIG_SYNCHRO_START_DELAY";
	public final static String AC_CONFIG_SYNCHRO_EVENT_DELAY = "AC_CONFIG_SYNCHRO_EVENT_DELAY";
	public final static long FIRST_DELAY_DEFAULT = 500;
	public final static long DELAY_DEFAULT = 10000;
	public final static long FIRST_DELAY = getSystemProperty(
			AC_CONFIG_SYNCHRO_START_DELAY, FIRST_DELAY_DEFAULT);
	public final static long DELAY = getSystemProperty(AC_CONFIG_SYNCHRO_EVENT_DELAY,
			DELAY_DEFAULT);
	Timer timer;

	@Override
	public synchronized void start() {
		L.info("Starting...");
		L.info("FIRST_DELAY: {}", FIRST_DELAY);
		L.info("DELAY: {}", DELAY);
		timer = new Timer();
		timer.schedule(new Task(), FIRST_DELAY);
		super.start();
		L.info("Started.");
	}

	@Override
	public synchronized void stop() {
		try {
			if (run) {
				timer.cancel();
			}
		} finally {
			super.stop();
		}
	}

	private void run() {
		try {
			L.trace("Notification timer woke up.");
			notifyClients();
		} finally {
			// Rescheduling in finally keeps the loop going even when notification throws; after
			// stop has cancelled the timer, Timer.schedule throws IllegalStateException, which
			// ends the chain.
			timer.schedule(new Task(), DELAY);
		}
	}

	/**
	 * For example, -DAC_CONFIG_SYNCHRO_EVENT_DELAY=2000 yields 2000, while a value like 2s fails
	 * Long.parseLong, is logged, and yields the default.
	 */
	private static Long getSystemProperty(String key, Long defValue) {
		String sv = System.getProperty(key);
		Long v;
		if (sv == null) {
			v = defValue;
		} else {
			try {
				v = Long.parseLong(sv);
			} catch (Exception e) {
				L.error("Can't parse integer system property {}={}", key, sv);
				v = defValue;
			}
		}
		return v;
	}

	class Task extends TimerTask {
		@Override
		public void run() {
			DefaultEventDispatcher.this.run();
		}
	};
}
