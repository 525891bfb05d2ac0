/*
 * Resolves the database host of an SCC customer cluster by looking it up in the SCC main database.
 * getHost refuses clusters configured as stored in main. It then opens a read DAO on SCC main
 * through the application-wide DB access service and queries db_servers by this data center and
 * the cluster. The first matching row becomes a DBHostInfo with no database name and useMain
 * false. The data center id and main cluster list are read from config once, at construction.
 */
package com.syratec.db.impl;

import com.syratec.db.config.DBAccessConfig;
import com.syratec.db.config.DatabaseAccess;
import com.syratec.db.dao.DBConnectionState;
import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.interfaces.DatasourceType;
import com.syratec.db.model.DBHostInfo;
import com.syratec.db.util.DBAppContextUtil;
import com.syratec.db.util.DBConnType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Collection;

/**
 * Manager for scc cluster customer data center databases.
 */
public final class SccDBSvcCustClusterMgrImpl extends BaseConnectionManager {

    /**
     * Parameter 1 is the data center id and parameter 2 is the cluster id; only host and port are
     * selected.
     */
    private static final String SCC_DB_QUERY =
        "SELECT ds.`host`, " +
        "    ds.`port` FROM " +
        "    db_servers ds " +
        "WHERE " +
        "    ds.data_center_id = ? AND " +
        "ds.server_cluster_id = ?";

    /**
     * Holds cluster ids whose data lives in the SCC main database; getHost rejects these before
     * running any query.
     */
    private Collection<Long> mainClusters;
    private final long dataCenterId;

    public SccDBSvcCustClusterMgrImpl(final DBAccessConfig dbConfig, final DatabaseAccess databaseAccess,
                                      final SccDBSvcMainMgrImpl sccMainDatasourceManager,
                                      final DBConnectionState connectionState) {

        // The SCC main manager's getConnection is passed to the base class, together with
        // Integer.MAX_VALUE as its first argument.
        super(Integer.MAX_VALUE, sccMainDatasourceManager::getConnection, databaseAccess, dbConfig, connectionState);
        this.dataCenterId = dbConfig.getDataCenterId();
        this.mainClusters = dbConfig.getSccMainClusters();
    }

    private DBHostInfo mapClusterRow(ResultSet rs, String connectionCatalog)
        throws SQLException {
            // connectionCatalog is not used, and the port stays a string as read from the row.
            return new DBHostInfo(rs.getString("host"), rs.getString("port"), /*DB name*/ null, /*useMain*/false);
    }

    private RuntimeException createDatasourceLookupFailedException(long clusterId) {
        return new IllegalStateException(MessageFormat.format("Unable to find database host for cluster id: {0}, data center id {1}",
                clusterId, dataCenterId));
    }

    /**
     * Executes the SCC database cluster query for this cluster id.
     */
    @Override
    protected DBHostInfo getHost(long clusterId) {

        // The long clusterId is autoboxed to Long, so a match depends on Long equality with the
        // configured ids.
        if (mainClusters.contains(clusterId)) {
            throw new IllegalArgumentException("Cluster is stored in main database: " + clusterId);
        }

        // Use the main SCC database to lookup the cluster.
        try (final F9JdbcDao dao = DBAppContextUtil.getDBAccessService().getSccMainDao(
                F9JdbcDao.UNKNOWN_TENANT, DBConnType.READ_CONN)) {
            // The lambda's result is returned by getHost, and try-with-resources closes the DAO
            // whether the lambda returns or throws.
            return dao.execute((connection) -> {
                // Capture the connection properties from the connection's URL.
                readMetadata(connection);

                try (PreparedStatement query = connection.prepareStatement(SCC_DB_QUERY)) {
                    query.setLong(1, dataCenterId);
                    query.setLong(2, clusterId);

                    DBHostInfo dbHostInfo = null;

                    try (ResultSet rs = query.executeQuery()) {
                        // Only the first row is used; any further rows for the same data center
                        // and cluster are ignored.
                        if (rs.next()) {
                            dbHostInfo = mapClusterRow(rs, connection.getCatalog());
                            // A matching row whose host column is null fails the lookup at once
                            // instead of yielding an unusable host.
                            if (!dbHostInfo.isUseMain() && dbHostInfo.getDbHostName() == null) {
                                throw createDatasourceLookupFailedException(clusterId);
                            }
                        }
                    }

                    if (dbHostInfo != null) {
                        return dbHostInfo;
                    }
                } // end try

                // Reached when no row matches, for example cluster 7 missing from db_servers for
                // data center 2, which throws an IllegalStateException naming both ids.
                throw createDatasourceLookupFailedException(clusterId);
            }); // end DAO execute
        }
    }

    @Override
    protected DatasourceType getDatasourceType(final DBHostInfo hostInfo) {
        // Every host this manager resolves is reported as SCC_CUSTOMER, whatever hostInfo holds.
        return DatasourceType.SCC_CUSTOMER;
    }
}
