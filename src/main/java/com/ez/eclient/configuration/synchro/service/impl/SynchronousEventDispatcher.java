/*
 * Delivers each event at once on the caller's thread: addNotification queues the event and then
 * drains the whole queue through notifyClients before returning, so no timer or start call is
 * involved.
 */
package com.ez.eclient.configuration.synchro.service.impl;

import com.ez.eclient.configuration.synchro.service.ConfigurationEvent;

public class SynchronousEventDispatcher extends EventDispatcher {
    public final static String COPYRIGHT = "\n\nLicensed Materials - Property of Sample Vendor\n5737-B16\n© Copyright Sample Vendor Inc. 2003, 2016.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Sample Vendor Inc.\n\n";

    @Override
    public synchronized void addNotification(ConfigurationEvent n) {
        super.addNotification(n);
        notifyClients();
    }
}
