package com.ez.eclient.configuration.synchro.service;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes to the Eclipse log; severities are IStatus's (1 info, 2 warning, 4 error). Outside a
 * running framework there is no Eclipse log, and the message goes to slf4j instead.
 */
public final class LogUtil {
	public static final String PLUGIN_ID = "com.ez.eclient.configuration.synchro";
	static Logger L = LoggerFactory.getLogger(LogUtil.class);

	private LogUtil() {
	}

	public static void log(int severity, String msg) {
		log(severity, msg, null);
	}

	public static void log(int severity, String msg, Throwable t) {
		try {
			// Platform.getLog throws outside a running framework, which sends the message to the
			// slf4j branch.
			Platform.getLog(LogUtil.class).log(new Status(severity, PLUGIN_ID, msg, t));
		} catch (RuntimeException ex) {
			// Any other severity, such as IStatus.OK or CANCEL, is logged as info.
			if (severity == IStatus.ERROR)
				L.error(msg, t);
			else if (severity == IStatus.WARNING)
				L.warn(msg, t);
			else
				L.info(msg, t);
		}
	}
}
