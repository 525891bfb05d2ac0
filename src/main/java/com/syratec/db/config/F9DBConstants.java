/*
 * Holds the MySQL JDBC driver class name and URL templates whose %s slots take host, port and, in
 * the second template, a schema.
 */
package com.syratec.db.config;

public class F9DBConstants {
	public static final String DB_DRIVER_CLASS="com.mysql.cj.jdbc.Driver";
	public static final String DB_DRIVER_PROTOCOL_BASE = "jdbc:mysql";
	public static final String DB_DRIVER_PROTOCOL_URL=DB_DRIVER_PROTOCOL_BASE + "://%s:%s/";
	public static final String DB_DRIVER_PROTOCOL_URL_SCHEMA=DB_DRIVER_PROTOCOL_BASE + "://%s:%s/%s";
}
