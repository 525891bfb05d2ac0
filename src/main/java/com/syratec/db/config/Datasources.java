package com.syratec.db.config;

import java.util.HashMap;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * This class is effectively a map of datasource definitions bound from the "datasources" configuration properties.
 */
@ConfigurationProperties(prefix = "datasources", ignoreInvalidFields = false, ignoreUnknownFields = false)
public class Datasources extends HashMap<String, DatabaseAccess> {

	private static final long serialVersionUID = -8496463601928967765L;
	
}
