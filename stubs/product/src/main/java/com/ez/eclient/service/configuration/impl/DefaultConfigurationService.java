// Stand-in for the product's configuration service: reads the environment's default configuration id from ZooKeeper.
package com.ez.eclient.service.configuration.impl;

import com.ez.eclient.service.IAppLogger;
import com.ez.eclient.service.StandInService;
import com.ez.eclient.service.configuration.IConfigurationService;
import com.ez.json.tools.binding.JsonParser;
import com.ez.json.tools.binding.Path;
import com.ez.keeper.client.ZkNoSuchNodeException;
import com.ez.keeper.client.ZkSession;
import com.ez.keeper.client.request.ZkGetDataRequest;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

public class DefaultConfigurationService extends StandInService implements IConfigurationService {
    private final ZkSession session;
    private final String environmentId;

    public DefaultConfigurationService(ZkSession session, String environmentId, IAppLogger log) {
        super(log);
        this.session = session;
        this.environmentId = environmentId;
    }

    /** defaultConfigurationId of /ez/ad/environment/environment-ID/metadata; null when the node or field is missing or unreadable. */
    @Override
    public String getConfigurationId() {
        String path = "/ez/ad/environment/environment-" + environmentId + "/metadata";
        try {
            byte[] data = (byte[]) session.execute(new ZkGetDataRequest(path)).getData();
            if (data == null) return null;
            Object json = JsonParser.parseJson(new StringReader(new String(data, StandardCharsets.UTF_8)));
            Object id = Path.getObject(json, "defaultConfigurationId");
            return id == null ? null : id.toString();
        } catch (ZkNoSuchNodeException e) {
            return null;
        } catch (RuntimeException e) {
            if (log != null) log.error("Can't read the configuration id from " + path + ".", e);
            return null;
        }
    }
}
