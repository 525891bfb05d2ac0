/*
 * Final DAO that keeps all inherited behaviour and only overrides exception logging, writing an
 * error entry with the tenant id and the failing SQL.
 */
package com.syratec.db.dao;

import com.syratec.db.util.DBConnType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SccJdbcDao extends F9JdbcDao {

    private static final Logger LOGGER = LoggerFactory.getLogger(SccJdbcDao.class);

    public SccJdbcDao(F9JdbcOperations  jdbcOperations, long tenantId, DBConnType connType) {
        super(jdbcOperations, tenantId, connType);
    }

    @Override
    protected void logException(final Exception ex, final String sql) {
        // The exception is the last argument and has no placeholder, so SLF4J logs its stack
        // trace.
        LOGGER.error("Failed to execute the sql for tenantId[{}] sql:[{}]",
                tenantId, sql, ex);
    }

}
