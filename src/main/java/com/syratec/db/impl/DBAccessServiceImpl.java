/*
 * Hands out JDBC DAO objects per kind of datasource: it asks the injected registry for the manager
 * of a DatasourceType, gets that manager's operations for a tenant or cluster id and a connection
 * type, and wraps them in the matching DAO class. SCC main and SCC customer DAOs share one helper
 * that rejects a null connection type before any lookup. The VCC DAOs and the SCC cluster DAO take
 * no connection type and always use the write connection. On failure each path logs and rethrows
 * the same exception object, so callers see the original cause.
 */
package com.syratec.db.impl;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.dao.SccJdbcDao;
import com.syratec.db.dao.VccCustJdbcDao;
import com.syratec.db.dao.VccMainJdbcDao;
import com.syratec.db.exception.NullConnectionTypeException;
import com.syratec.db.interfaces.DatasourceType;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.db.interfaces.IDataSourceSvcMgr;
import com.syratec.db.interfaces.IDataSourceSvcMgrs;
import com.syratec.db.util.DBConnType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Provides DB access to various databases
 *
 */
@Service("sccDBAccessService")
public class DBAccessServiceImpl implements IDBAccessService {

    private static final Logger LOGGER = LoggerFactory.getLogger(DBAccessServiceImpl.class);
    /**
     * Log message shared by the per-tenant lookups; only the cluster lookup logs a more specific
     * message.
     */
    private static final String UNEXPECTED_ERROR = "Unexpected error";

    /**
     * Registry keyed by DatasourceType, filled once at startup; every type requested in this class
     * is registered there.
     */
    @Autowired
    private IDataSourceSvcMgrs dataSourceManagers;

    /**
     * datasourceType picks the manager, while tenantId and connectionType pick the operations and
     * are also stored on the returned DAO.
     */
    private F9JdbcDao getSccDao(final DatasourceType datasourceType, final long tenantId,
            final DBConnType connectionType) {

        LOGGER.debug("Retrieving {} Jdbc DAO for tenantId={} connType={}",
                datasourceType, tenantId, connectionType);
        // This check sits outside the try, so a null type is logged once with its tenant id and is
        // not logged a second time as an unexpected error.
        if (connectionType == null) {
            final NullConnectionTypeException ex = new NullConnectionTypeException("Null connection type");
            LOGGER.error("The required parameter 'connectionType' cannot be null for tenantId={}", tenantId, ex);
            throw ex;
        }

        try {
            final IDataSourceSvcMgr dataSourceSvcMgr = dataSourceManagers.getDataSourceSvcMgr(datasourceType);
            return new SccJdbcDao(dataSourceSvcMgr.getOperations(tenantId, connectionType), tenantId, connectionType);

        } catch (Exception ex) {
            // The error is logged here and the same object is rethrown, so the caller keeps the
            // full stack trace.
            LOGGER.error(UNEXPECTED_ERROR, ex);
            throw ex;
        }
    }

    @Override
    public F9JdbcDao getSccCustomerDao(long tenantId, DBConnType connectionType) {
        return getSccDao(DatasourceType.SCC_CUSTOMER, tenantId, connectionType);
    }

    @Override
    public F9JdbcDao getSccCustomerClusterDao(long clusterId) {
        // The cluster id takes the place a tenant id has elsewhere, and the DAO is tagged
        // UNKNOWN_TENANT because no single tenant applies.
        DatasourceType datasourceType = DatasourceType.SCC_CUSTOMER_CLUSTER;

        try {
            final IDataSourceSvcMgr dataSourceSvcMgr = dataSourceManagers.getDataSourceSvcMgr(datasourceType);
            return new SccJdbcDao(dataSourceSvcMgr.getOperations(clusterId, DBConnType.WRITE_CONN),
                    F9JdbcDao.UNKNOWN_TENANT, DBConnType.WRITE_CONN);

        } catch (Exception ex) {
            // Unlike the other paths, this message names the datasource type and the cluster id
            // that failed.
            LOGGER.error("Could not retrieve {} Jdbc DAO for clusterId={}",
                    datasourceType, clusterId, ex);
            throw ex;
        }
    }

    @Override
    public F9JdbcDao getSccMainDao(long tenantId, DBConnType connectionType) {
        return getSccDao(DatasourceType.SCC_MAIN, tenantId, connectionType);
    }

    @Override
    public F9JdbcDao getVccCustomerDao(long tenantId) {
        // There is no connection type parameter because the write connection is fixed below.
        DatasourceType datasourceType = DatasourceType.VCC_CUSTOMER;
        LOGGER.debug("Retrieving {} Jdbc DAO for tenantId={}",
                datasourceType, tenantId);

        try {
            final IDataSourceSvcMgr dataSourceSvcMgr = dataSourceManagers.getDataSourceSvcMgr(datasourceType);
            // Always uses the write connection.
            DBConnType connType = DBConnType.WRITE_CONN;
            return new VccCustJdbcDao(dataSourceSvcMgr.getOperations(tenantId, connType), tenantId, connType);

        } catch (Exception ex) {
            LOGGER.error(UNEXPECTED_ERROR, ex);
            throw ex;
        }
    }

    @Override
    public F9JdbcDao getVccMainDao(long tenantId) {
        DatasourceType datasourceType = DatasourceType.VCC_MAIN;
        LOGGER.debug("Retrieving {} Jdbc DAO for tenantId={}",
                datasourceType, tenantId);

        try {
            final IDataSourceSvcMgr dataSourceSvcMgr = dataSourceManagers.getDataSourceSvcMgr(datasourceType);
            // As for the VCC customer DAO, the write connection is fixed and only the DAO class
            // differs.
            DBConnType connType = DBConnType.WRITE_CONN;
            return new VccMainJdbcDao(dataSourceSvcMgr.getOperations(tenantId, connType), tenantId, connType);
        } catch (Exception ex) {
            LOGGER.error(UNEXPECTED_ERROR, ex);
            throw ex;
        }
    }
}
