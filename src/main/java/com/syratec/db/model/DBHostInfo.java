/*
 * Immutable value for a MySQL connection's host, port, database name and useMain flag, built by
 * parsing a JDBC URL or from the given parts.
 */
package com.syratec.db.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;

@Data
public class DBHostInfo {
	/**
	 * Lazy groups stop at the first colon, slash and question mark: host h, port 3306, path
	 * app?x=1 gives h, 3306, app.
	 */
	private static final Pattern CONNECTION_URL_PATTERN = Pattern.compile("^jdbc:mysql://(.*?):(.*?)/(.*?)(\\?(.*?))?$");
	private final String dbHostName;
	private final String port;
	private final String dbName;
	private final boolean useMain;

	public DBHostInfo(String connectionURL) {
		Matcher m = CONNECTION_URL_PATTERN.matcher(connectionURL);
		if (m.find()) {
			dbHostName = m.group(1);
			port = m.group(2);
			dbName = m.group(3);
			useMain = false;
		} else {
			// A URL that does not match is rejected with the URL as the message; a parsed URL
			// always sets useMain false.
			throw new IllegalArgumentException(connectionURL);
		}

	}

	public DBHostInfo(String dbHostName, String port, String dbName, boolean useMain) {
		this.dbHostName = dbHostName;
		this.port = port;
		this.dbName = dbName;
		this.useMain = useMain;
	}

	public String toString() {
		return String.format("[host:%s, port:%s, dbName:%s]", dbHostName, port, dbName);
	}
}
