/*
 * Final DAO for the VCC main database that inherits the four-byte character filtering on inserts
 * and updates and logs each failure with the tenant id and the SQL.
 */
package com.syratec.db.dao;

import com.syratec.db.util.DBConnType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VccMainJdbcDao extends Utf4bFilterF9JdcDao {

    private static final Logger LOGGER = LoggerFactory.getLogger(VccMainJdbcDao.class);

    public VccMainJdbcDao(F9JdbcOperations  jdbcOperations, long tenantId, DBConnType connType) {
        super(jdbcOperations, tenantId, connType);
    }

    @Override
    protected void logException(final Exception ex, final String sql) {
        // The trailing exception has no placeholder, so SLF4J records its stack trace along with
        // the message.
        LOGGER.error("Failed to execute the VCC main DB query for tenantId[{}] sql:[{}]",
                tenantId, sql, ex);
    }

}
