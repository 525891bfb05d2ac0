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

//SCC: there are multiple clusters per data center
//		we need to have separate pool of connection to each cluster
public final class SccDBSvcCustClusterMgrImpl extends BaseConnectionManager {


	private static final String SCC_DB_QUERY = ""
			+ "SELECT ds.`host`,"
			+ "     ds.`port`"
			+ " FROM"
			+ "     db_servers ds"
			+ " WHERE"
			+ "     ds.data_center_id = ?"
			+ " AND ds.server_cluster_id = ?";

	private Collection<Long> mainClusters;
	private final long dataCenterId;


	public SccDBSvcCustClusterMgrImpl(DBAccessConfig dbConfig, DatabaseAccess databaseAccess, SccDBSvcMainMgrImpl sccMainDatasourceManager, DBConnectionState connectionState) {
		super(DatasourceType.SCC_CUSTOMER_CLUSTER, Integer.MAX_VALUE, sccMainDatasourceManager::getConnection, databaseAccess, dbConfig, connectionState);
		this.dataCenterId = dbConfig.getDataCenterId();
		this.mainClusters = dbConfig.getSccMainClusters();
	}

	private DBHostInfo mapClusterRow(ResultSet rs, String connectionCatalog) throws SQLException {
		final DBHostInfo ret;
		ret = new DBHostInfo(rs.getString("host"), rs.getString("port"), null, false);
		return ret;
	}

	private RuntimeException createDatasourceLookupFailedException(final long cluster_id) {
		return new IllegalStateException(MessageFormat.format("Unable to find database host for cluster id: {0}, data center id {1}", cluster_id, dataCenterId));
	}

	@Override
	protected DBHostInfo getHost(final long cluster_id) {
		if (mainClusters.contains(cluster_id)) {
			// there is no customer's database for such clusters
			throw new IllegalArgumentException("Cluster is stored in main database: " + cluster_id);
		}
		try (F9JdbcDao dao = DBAppContextUtil.getDBAccessService().getSccMainDao(F9JdbcDao.UNKNOWN_TENANT, DBConnType.READ_CONN)) {
			return dao.execute((conn) -> {
				readMetadata(conn);
				try (PreparedStatement stmt = conn.prepareStatement(SCC_DB_QUERY)) {
					int i = 0;
					stmt.setLong(++i, this.dataCenterId);
					stmt.setLong(++i, cluster_id);

					try (ResultSet rs = stmt.executeQuery()) {
						if (rs.next()) {
							final DBHostInfo ret = mapClusterRow(rs, conn.getCatalog());
							// using host name for partial failure checking.
							if (ret.isUseMain() || ret.getDbHostName() != null) {
								return ret;
							}
						}
					}
					throw createDatasourceLookupFailedException(cluster_id);
				}
			});
		}
	}

}
