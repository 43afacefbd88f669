// Stand-in for the product plug-in that contributes a Configurator: the mirror directory from
// system property ez.mirror.dir; the configurations from ez.configurations (comma-separated
// namespace:uniqueId:Format); every event printed; SyncAvailable resolved with ez.resolution
// (Apply, Postpone or Ignore; default Apply).
package com.ez.stubs.configurator;

import com.ez.eclient.configuration.synchro.Configurator;
import com.ez.eclient.configuration.synchro.service.ConfigurationDescription;
import com.ez.eclient.configuration.synchro.service.ConfigurationEvent;
import com.ez.eclient.configuration.synchro.service.ConfigurationFormat;
import com.ez.eclient.configuration.synchro.service.ConfigurationListener;
import com.ez.eclient.configuration.synchro.service.ConfigurationSynchroService;
import com.ez.eclient.configuration.synchro.service.EventType;
import com.ez.eclient.configuration.synchro.service.SyncResolution;
import java.util.List;
import java.util.Properties;

public class StandInConfigurator implements Configurator {
    @Override
    public void preConfigure(Properties p) {
        String dir = System.getProperty("ez.mirror.dir");
        if (dir != null && !dir.isBlank())
            p.setProperty("configuration.default_root_location", dir.trim());
    }

    @Override
    public void postConfigure(ConfigurationSynchroService service) {
        SyncResolution r = SyncResolution.valueOf(System.getProperty("ez.resolution", "Apply").trim());
        ConfigurationListener listener = events -> print(service, r, events);
        for (String c : System.getProperty("ez.configurations", "").split(",")) {
            if (c.isBlank())
                continue;
            String[] f = c.trim().split(":");
            if (f.length != 3) {
                System.out.println("[configurator] ignored, not namespace:uniqueId:Format: " + c);
                continue;
            }
            ConfigurationDescription d = new ConfigurationDescription(f[0], f[1], ConfigurationFormat.valueOf(f[2]));
            System.out.println("[configurator] register " + d + ", resolution " + r);
            service.registerConfiguration(d, listener);
        }
    }

    private static void print(ConfigurationSynchroService service, SyncResolution r, List<ConfigurationEvent> events) {
        for (ConfigurationEvent e : events) {
            System.out.println("[configurator] event " + e);
            if (e.getType() != EventType.SyncAvailable)
                continue;
            String uid = e.getConfigurationDescription().getUniqueId();
            try {
                service.resolveSync(uid, r, e.getConfigurationId(), e.getConfiguration().getVersion(),
                        e.getNextConfigurationId(), e.getNextConfiguration().getVersion());
                System.out.println("[configurator] resolved " + uid + " " + r);
            } catch (RuntimeException ex) {
                System.out.println("[configurator] resolve " + uid + " " + r + " failed: " + ex);
            }
        }
    }
}
