// Stand-in for the product's message utilities: base of the plug-ins' Messages classes
// (messages.properties next to the calling class, formatted with MessageFormat).
package com.ez.mu.utils;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public abstract class ExternalizeMessages {
    public interface ResourceBundleBuilder {
        ResourceBundle getBundle(String bundlePath);
    }

    /** The message of key in resourceClass's package "messages" bundle, or "!key!" when missing. */
    protected static String getString(Class<?> resourceClass, String key, Object[] args, ResourceBundleBuilder builder) {
        try {
            String pattern = builder.getBundle(resourceClass.getPackage().getName() + ".messages").getString(key);
            return args == null ? pattern : MessageFormat.format(pattern, args);
        } catch (RuntimeException e) { // missing bundle or key, bad pattern
            return "!" + key + "!";
        }
    }
}
