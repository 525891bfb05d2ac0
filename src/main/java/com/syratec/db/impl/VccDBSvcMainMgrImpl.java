/*
 * Builds the pooled JDBC operations of the VCC main database lazily and hands the same operations
 * to every tenant. Both initialize and getOperations reach initializeVccMainDB, where an
 * AtomicBoolean lets only the first caller attempt the setup. Later attempts do nothing even if
 * that first one found no URL or threw, so the operations then stay null and getOperations throws
 * NoDataSourceFoundException. A completed setup registers pool gauges and shares one
 * state-notifying DataSource between the JDBC template and its transaction template.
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
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public final class VccDBSvcMainMgrImpl implements IDataSourceSvcMgr {

    private static final Logger LOGGER = LoggerFactory.getLogger(VccDBSvcMainMgrImpl.class);
    private final DatabaseAccess databaseAccess;
    private final DBAccessConfig dbConfig;
    /**
     * Turned true by the first setup attempt and never reset, so setup is attempted at most once.
     */
    private final AtomicBoolean dbInitializationState = new AtomicBoolean();
    /**
     * Only keeps the configuration log line in preInit from repeating.
     */
    private boolean preInited = false;
    private F9DataSource dataSource = null;
    private F9JdbcOperations jdbcOperations;
    private HostConnection mainConnection;

    private final DBConnectionState connectionState;

    public VccDBSvcMainMgrImpl(DBAccessConfig dbConfig, DatabaseAccess databaseAccess, DBConnectionState connectionState) {
        LOGGER.info("Creating new VccDBSvcMainMgr instance....");
        this.dbConfig = dbConfig;
        this.databaseAccess = databaseAccess;
        this.connectionState = connectionState;
    }

    /**
     * Initialize main vcc db datasource
     */
    @Override
    public void initialize() {
        preInit();
        this.initializeVccMainDB();
    }

    @Override
    public F9JdbcOperations getOperations(long tenantId, DBConnType connType) {
        // Lets getOperations work when it is called before initialize.
        if (jdbcOperations == null) {
            initializeVccMainDB();
        }
        if (jdbcOperations == null) {
            // we have already tried to setup it; most likely it failed, or it cannot be initiated at all...
            LOGGER.error("No connection created for tenantId[{}]", tenantId);
            throw new NoDataSourceFoundException("Vcc main datasource is unavailable");
        }
        return jdbcOperations;
    }

    private void preInit() {
        if (preInited) {
            return;
        }

        LOGGER.info("Preparing Five9DBAccessSvcManager instance with these properties: {}", this.dbConfig);

        preInited = true;
    }

    /**
     * Initialize vcc main db datasource
     */
    private void initializeVccMainDB() {
        // compareAndSet picks a single thread for the setup when several threads arrive while
        // dataSource is still null.
        if (dataSource == null && dbInitializationState.compareAndSet(false, true)) {
            // Returning here leaves the flag set, so a missing URL is never checked again.
            if (StringUtils.isEmpty(this.databaseAccess.getUrl())) {
                LOGGER.info("URL for VCC main DB datasource is not configured");
                return;
            }

            LOGGER.info("Initializing Vcc main DB datasources....");
            // An exception from pool creation propagates with the flag already set, so no later
            // call retries.
            dataSource = DataSourceFactory.createDataSource(this.databaseAccess.getUrl(), this.databaseAccess, null);
            mainConnection = new SharedConnection(dataSource);
            DBMetricMonitorRegistry registry = DBAppContextUtil.getMeterRegistry();
            DBConnectionStateNotifyingDataSource notifyingDataSource = new DBConnectionStateNotifyingDataSource(F9JdbcDao.UNKNOWN_TENANT, dataSource, this.connectionState);
            // The gauges are tagged with VCC_MAIN plus host info parsed from the same URL.
            registry.initMetrics(dataSource.getPool(), DatasourceType.VCC_MAIN, getHostInfo(dbConfig));
            this.jdbcOperations = new F9JdbcTemplate(
                    JdbcOperationsFactory.create(notifyingDataSource, this.dbConfig),
                    TransactionOperationsFactory.create(notifyingDataSource),
                    DatasourceType.VCC_MAIN
            );
        }
    }

    private DBHostInfo getHostInfo(DBAccessConfig dbconfig) {
        return new DBHostInfo(databaseAccess.getUrl());
    }

    /**
     * Null until the setup has completed.
     */
    HostConnection getConnection() {
        return mainConnection;
    }


    @Override
    public void printStatistics() {
        // Logs only when a pool exists.
        Optional.ofNullable(dataSource).ifPresent(ds -> LOGGER.info("VCC main DB connection pool statistics: {}", ds.toStatisticsString()));
    }

}
