/*
 * Holds a configuration description, a version and a copy of the given properties, then refuses
 * changes: once the constructor finishes, put and load throw IllegalStateException, because
 * readOnly is set in a finally block at its end.
 */
package com.ez.eclient.configuration.synchro.service.impl;

import com.ez.eclient.configuration.synchro.service.ConfigurationDescription;
import com.ez.eclient.configuration.synchro.service.VersionableProperties;

import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

public class VersionablePropertiesReadonly extends VersionableProperties {
	private volatile boolean readOnly = false;

    public VersionablePropertiesReadonly(ConfigurationDescription description,
            Properties content, long version) {
        super(description,version);
        // Null content is rejected before anything is copied.
        if (content == null) {
            throw new IllegalArgumentException("content");
        }
        try {
            this.putAll(content);
        } finally {
        	// Set in finally so the lock takes effect at the end of construction; volatile makes
        	// the flag's new value visible across threads.
        	readOnly = true;
        }
    }
    @Override
	public synchronized Object put(Object key, Object value) {
    	if (readOnly) {
    		throw new IllegalStateException("Read-only properties.");
    	}
		return super.put(key, value);
	}
    @Override
	public synchronized void load(Reader reader) throws IOException {
    	if (readOnly) {
    		throw new IllegalStateException("Read-only properties.");
    	}
	}
}
