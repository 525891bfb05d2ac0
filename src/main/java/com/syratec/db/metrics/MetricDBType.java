/*
 * Enumerates connection kinds, each carrying a display string that getString returns, and
 * getConnectionType maps three specific DAO classes to their kinds.
 */
package com.syratec.db.metrics;

import com.syratec.db.dao.SccJdbcDao;
import com.syratec.db.dao.VccCustJdbcDao;
import com.syratec.db.dao.VccMainJdbcDao;

public enum MetricDBType {
    SCC("SCC"),
    VCC_MAIN("VCC_MAIN"),
    VCC_CUST("VCC_CUST"),
    UNKNOWN("Unknown_Connection");

    private String dbType;

    MetricDBType(final String dbType) {
        this.dbType  = dbType;
    }

    public String getString() {
        return this.dbType;
    }

    /**
     * The match uses == on Class objects, so a subclass of one of these DAOs, or null, falls
     * through to UNKNOWN.
     */
    public static <T> MetricDBType getConnectionType(Class<T> db) {
        if (db == SccJdbcDao.class) {
            return MetricDBType.SCC;
        }
        if (db == VccMainJdbcDao.class) {
            return MetricDBType.VCC_MAIN;
        }
        if (db == VccCustJdbcDao.class) {
            return MetricDBType.VCC_CUST;
        }
        return MetricDBType.UNKNOWN;
    }
}
