/*
 * Builds slash-separated paths for environment metadata and for a configuration entry and its
 * attachments by filling fixed templates. The environment id given at construction fills the first
 * slot of both server templates. The namespace and unique id fill the rest, with the unique id's
 * dot-separated segments turned into path levels. Both server-path methods share convertUniqueId,
 * which validates the id before splitting it.
 */
package com.ez.eclient.configuration.synchro;

import com.ez.eclient.configuration.synchro.service.ConfigurationDescription;
import com.ez.eclient.configuration.synchro.service.ConfigurationFormat;

public class DefaultPropertyPathMapper implements PropertyPathMapper {
	public static final String COPYRIGHT = 
	    "\n\n" + 
	    "Licensed Materials - Property of Example Vendor\n" +
	    "5737-B16\n" + 
	    "\u00a9 Copyright Example Vendor Inc. 2003, 2016.\n" + 
	    "US Government Users Restricted Rights - Use, duplication or disclosure\n" +
	    "restricted by GSA ADP Schedule Contract with Example Vendor Inc.\n" + 
	    "\n";


	public static final String ENV_PATH_TPL = "/ez/ad/environment/environment-%s";
	public static final String ENV_META_PATH_TPL = "/ez/ad/environment/environment-%s/metadata";
	
	/**
	 * Example: environment "e1", configuration "c1", namespace "ns" and unique id "a.b" give
	 * "/ez/ad/environment/environment-e1/configuration/configuration-c1/ns/a/b".
	 */
	public static final String SERVER_PATH_TPL = "/ez/ad/environment/environment-%s/configuration/configuration-%s/%s/%s";
	public static final String SERVER_ATTACHMENTS_PATH_TPL = "/ez/ad/environment/environment-%s/configuration/configuration-%s/%s/%s/attachment";
	
	
	protected final String environmentId;
	
	
	/**
	 * A null id is rejected here so that every later path has a real environment segment.
	 */
	public DefaultPropertyPathMapper(String environmentId) {
		if (environmentId == null)
			throw new IllegalArgumentException("environmentId");
		
		this.environmentId = environmentId;
	}


	@Override
	public String getEnvironmentMetadataPath(String envUniqueId) {
		if (envUniqueId == null)
			throw new IllegalArgumentException("envUniqueId");
		
		// The id passed in, not the constructor's environmentId, fills the template.
		return String.format(ENV_META_PATH_TPL, envUniqueId);
	}
	

	@Override
	public String getServerPath(String configurationId, String namespace, String uniqueId, ConfigurationFormat format) {
		if (namespace == null)
			throw new IllegalArgumentException("namespace");
		if (uniqueId == null)
			throw new IllegalArgumentException("uniqueId");
		
		String serverShortPath = convertUniqueId(uniqueId);
		
		return String.format(SERVER_PATH_TPL, environmentId, configurationId, namespace, serverShortPath);
	}
	

	@Override
	public String getServerAttachmentsPath(String configurationId, String namespace, String uniqueId, ConfigurationFormat format) {
		if (namespace == null)
			throw new IllegalArgumentException("namespace");
		if (uniqueId == null)
			throw new IllegalArgumentException("uniqueId");
		
		String serverShortPath = convertUniqueId(uniqueId);
		
		return String.format(SERVER_ATTACHMENTS_PATH_TPL, environmentId, configurationId, namespace, serverShortPath);
	}

	
	/**
	 * Rejects ids that ConfigurationDescription.validateUniqueId refuses, then joins the
	 * dot-separated segments with '/', so "a.b.c" becomes "a/b/c".
	 */
	String convertUniqueId(String uniqueId) {
		if (!ConfigurationDescription.validateUniqueId(uniqueId))
			throw new IllegalArgumentException("Not a valid id: " + uniqueId);

		StringBuilder b = new StringBuilder();
		// The character class makes the dot literal; an unescaped "." as a regex would match every
		// character.
		String[] segs = uniqueId.split("[.]");
		for (int i = 0; i < segs.length; ++i) {
			if (i > 0)
				b.append("/");
			b.append(segs[i]);
		}

		return b.toString();
	}
}
