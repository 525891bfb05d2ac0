/*
 * Resolves which database host and schema each tenant's connections should use by looking up the
 * tenant's cluster through the SCC main datasource. getHost queries for the configured data center
 * and tenant, mapClusterRow turns the first row into a DBHostInfo pointing either at the main
 * database or at a dedicated host, and getDatasourceType classifies that result. A lookup that
 * gives no usable host throws IllegalStateException.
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

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Collection;

//SCC: there are multiple customers per clusters
public final class SccDBSvcCustMgrImpl extends BaseConnectionManager {
	/**
	 * The LEFT JOINs keep the tenant row even when it has no connection entry or no server in this
	 * data center, so gaps come back as nulls instead of an empty result. The placeholders are
	 * bound in order: data center id, then tenant id.
	 */
	private static final String SCC_DB_QUERY = ""
			+ "SELECT ds.`host`,"
			+ "     ds.`port`,"
			+ "     tdc.`schema`,"
			+ "     tdc.`server_cluster_id`"
			+ " FROM"
			+ "     tenants t"
			+ " LEFT JOIN"
			+ "     tenants_db_connections tdc ON"
			+ "     tdc.tenant_id = t.id"
			+ " LEFT JOIN"
			+ "     db_servers ds ON"
			+ "     tdc.server_cluster_id = ds.server_cluster_id AND ds.data_center_id = ?"
			+ " WHERE"
			+ "     t.id = ?";

	private Collection<Long> mainClusters;
	private final long dataCenterId;

	public SccDBSvcCustMgrImpl(DBAccessConfig dbConfig, DatabaseAccess databaseAccess, SccDBSvcMainMgrImpl sccMainDatasourceManager, DBConnectionState connectionState) {
		// Host lookups borrow connections from the main manager, and the cached host is refreshed
		// at the configured customer interval.
		super(dbConfig.getCustHostRefreshInSecond(), sccMainDatasourceManager::getConnection, databaseAccess, dbConfig, connectionState);
		this.dataCenterId = dbConfig.getDataCenterId();
		this.mainClusters = dbConfig.getSccMainClusters();
	}

	private DBHostInfo mapClusterRow(ResultSet rs, String connectionCatalog) throws SQLException {
		final DBHostInfo ret;
		// getLong returns 0 for SQL NULL, so wasNull is what detects a tenant with no cluster
		// mapping.
		final long cluster_id = rs.getLong("server_cluster_id");
		// if cluster_id is not specified - we are using SCC database as just one more schema
		if (rs.wasNull()) {
			ret = new DBHostInfo(null, null, connectionCatalog, true);
		} else {
			// if cluster is in main SCC database then we need an empty host name
			if (mainClusters.contains(cluster_id)) {
				ret = new DBHostInfo(null, null, rs.getString("schema"), true);
			} else {
				// When no db_servers row matched this data center, host is null here and getHost
				// rejects the result.
				ret = new DBHostInfo(rs.getString("host"), rs.getString("port"), rs.getString("schema"), false);
			}
		}
		return ret;
	}

	private RuntimeException createDatasourceLookupFailedException(final long tenant_id) {
		return new IllegalStateException(MessageFormat.format("Unable to find database host for tenant id: {0}, data center id {1}", tenant_id, dataCenterId));
	}

	@Override
	protected DBHostInfo getHost(final long tenant_id) {
		// Non-positive ids are rejected before any query runs.
		if (tenant_id <= 0) {
			throw createDatasourceLookupFailedException(tenant_id);
		}
		try (F9JdbcDao dao = DBAppContextUtil.getDBAccessService().getSccMainDao(tenant_id, DBConnType.READ_CONN)) {
			return dao.execute((conn) -> {
				readMetadata(conn);
				try (PreparedStatement stmt = conn.prepareStatement(SCC_DB_QUERY)) {
					int i = 0;
					stmt.setLong(++i, this.dataCenterId);
					stmt.setLong(++i, tenant_id);

					try (ResultSet rs = stmt.executeQuery()) {
						// Only the first row is used; a tenant with no row falls through to the
						// exception.
						if (rs.next()) {
							final DBHostInfo ret = mapClusterRow(rs, conn.getCatalog());
							// using host name for partial failure checking.
							if (ret.isUseMain() || ret.getDbHostName() != null) {
								return ret;
							}
						}
					}
					throw createDatasourceLookupFailedException(tenant_id);
				}
			});
		}
	}

	@Override
	protected DatasourceType getDatasourceType(DBHostInfo hostInfo) {
		return hostInfo.isUseMain() ? DatasourceType.SCC_MAIN : DatasourceType.SCC_CUSTOMER;
	}

}
