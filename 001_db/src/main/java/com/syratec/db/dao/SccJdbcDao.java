package com.syratec.db.dao;

import com.syratec.db.interfaces.DatasourceType;
import com.syratec.db.util.DBConnType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SccJdbcDao extends F9JdbcDao {
    private static final Logger LOGGER = LoggerFactory.getLogger(SccJdbcDao.class);

    public SccJdbcDao(F9JdbcOperations jdbcOperations, long tenantId, DBConnType connType, DatasourceType datasourceType) {
        super(jdbcOperations, tenantId, connType, datasourceType);
    }

    @Override
    protected void logException(Exception ex, String sql) {
        LOGGER.error("Failed to execute the sql for tenantId[{}] sql:[{}]", tenantId, sql, ex);
    }
}
