/*
 * Maps a configuration entry, its attachments and an environment's metadata to slash-separated
 * path strings; DefaultPropertyPathMapper fills them from fixed templates.
 */
package com.ez.eclient.configuration.synchro;

import com.ez.eclient.configuration.synchro.service.ConfigurationFormat;

public interface PropertyPathMapper {
	public String getServerPath(String configurationId, String namespace, String uniqueId, ConfigurationFormat format);
	public String getServerAttachmentsPath(String configurationId, String namespace, String uniqueId, ConfigurationFormat format);
	public String getEnvironmentMetadataPath(String envUniqueId);
}
