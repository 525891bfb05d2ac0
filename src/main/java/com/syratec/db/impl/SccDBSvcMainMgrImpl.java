/*
 * Builds one pooled connection setup for the SCC main database and hands the same JDBC operations
 * to every tenant. initialize creates the pool from the DatabaseAccess URL, registers its gauges,
 * and wraps it in a state-notifying DataSource that backs both the JDBC template and its
 * transaction template. getOperations only returns what initialize built: with no URL configured,
 * or before initialize, nothing exists and each call throws NoDataSourceFoundException.
 */
package com.syratec.db.impl;

import com.syratec.db.config.DBAccessConfig;
import com.syratec.db.config.DatabaseAccess;
import com.syratec.db.dao.DBConnectionState;
import com.syratec.db.dao.DBConnectionStateNotifyingDataSource;
import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.dao.F9JdbcOperations;
import com.syratec.db.dao.F9JdbcTemplate;
import com.syratec.db.exception.NoDataSourceFoundException;
import com.syratec.db.interfaces.DatasourceType;
import com.syratec.db.interfaces.HostConnection;
import com.syratec.db.interfaces.IDataSourceSvcMgr;
import com.syratec.db.metrics.DBMetricMonitorRegistry;
import com.syratec.db.model.DBHostInfo;
import com.syratec.db.tomcat.F9DataSource;
import com.syratec.db.util.DBAppContextUtil;
import com.syratec.db.util.DBConnType;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public final class SccDBSvcMainMgrImpl implements IDataSourceSvcMgr {
	private static final Logger LOG = LoggerFactory.getLogger(SccDBSvcMainMgrImpl.class);

	/**
	 * Set only by init; stays null when no URL is configured, which printStatistics tolerates.
	 */
	private F9DataSource dataSource;

	private F9JdbcOperations jdbcOperations;

	private final DBAccessConfig dbConfig;
	private final DatabaseAccess databaseAccess;
	private final DBHostInfo hostInfo;

	private final DBConnectionState connectionState;
	
	private HostConnection mainConnection;

	public SccDBSvcMainMgrImpl(DBAccessConfig dbConfig, DatabaseAccess databaseAccess, DBHostInfo hostInfo, DBConnectionState connectionState) {
		LOG.info("Creating new SccDBAccessSvcManager instance....");
		this.dbConfig = dbConfig;
		this.databaseAccess = databaseAccess;
		this.hostInfo = hostInfo;
		this.connectionState = connectionState;
	}

	private void init() {

		if (StringUtils.isEmpty(databaseAccess.getUrl())) {
			LOG.info("URL for SCC main DB datasource is not configured");
			return;
		}

		String url = databaseAccess.getUrl();
		dataSource = DataSourceFactory.createDataSource(url, databaseAccess, null);
		mainConnection = new SharedConnection(dataSource);

		DBMetricMonitorRegistry dbMetricMonitorRegistry = DBAppContextUtil.getMeterRegistry();
		dbMetricMonitorRegistry.initMetrics(dataSource.getPool(), DatasourceType.SCC_MAIN, this.hostInfo);
		// One wrapper serves every tenant id, so it carries F9JdbcDao.UNKNOWN_TENANT; both
		// factories use this same wrapper so that statements run inside the template's
		// transactions.
		DBConnectionStateNotifyingDataSource notifyingDataSource = new DBConnectionStateNotifyingDataSource(F9JdbcDao.UNKNOWN_TENANT, dataSource, connectionState);
		jdbcOperations = new F9JdbcTemplate(JdbcOperationsFactory.create(notifyingDataSource, dbConfig), TransactionOperationsFactory.create(notifyingDataSource), DatasourceType.SCC_MAIN);
	}

	/**
	 * Null until init has built a pool.
	 */
	HostConnection getConnection() {
		return mainConnection;
	}

	@Override
	public void initialize() {
		init();
	}
	@Override
	public F9JdbcOperations getOperations(long tenantId, DBConnType connectionType) {
		LOG.trace("Retrieving SCC datasource for tenantId[{}]", tenantId);

		// There is no retry here, so a missing URL makes every call fail; tenantId is used only in
		// the log and the message.
		if (jdbcOperations == null) {
			LOG.error("No connection created for tenantId[{}]", tenantId);
			throw new NoDataSourceFoundException(String.format("No connection created for this tenantId:%s type:%s", tenantId, connectionType));
		}
		return jdbcOperations;
	}

	@Override
	public void printStatistics() {
		// Logs only when a pool was built.
		Optional.ofNullable(dataSource).ifPresent(ds -> LOG.info("SCC main DB connection pool statistics: {}", ds.toStatisticsString()));
	}

}
