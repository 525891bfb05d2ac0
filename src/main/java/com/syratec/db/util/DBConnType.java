package com.syratec.db.util;

/**
 * List of possible db connection types
 */
public enum DBConnType {
    READ_CONN,
    WRITE_CONN,
    REPORT_CONN;
}
