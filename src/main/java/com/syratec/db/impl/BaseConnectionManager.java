/*
 * Builds and caches per-tenant JDBC operations on top of shared per-host connection pools. A
 * tenant id is resolved to a host through the subclass's getHost, then mapped to a pool keyed by
 * host name and port only, so tenants on the same server share one pool while each gets its own
 * schema-scoped data source. Tenant entries expire a set number of seconds after loading, and
 * their schema data source is released on removal, while host pools stay in their map. Properties
 * read by readMetadata reach only host pools created after they are read.
 */
package com.syratec.db.impl;

import com.syratec.db.config.DBAccessConfig;
import com.syratec.db.config.DatabaseAccess;
import com.syratec.db.config.F9DBConstants;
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
import com.google.common.base.Splitter;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalNotification;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * Manages connection pools based on tenant.
 */
abstract class BaseConnectionManager implements IDataSourceSvcMgr {
    private static final Logger LOGGER = LoggerFactory.getLogger(BaseConnectionManager.class);
    private static final String JDBC_URL_PREFIX = "jdbc:";

    /**
     * Keys carry no schema name, and nothing here removes entries, so each distinct host and port
     * keeps its pool for the life of this manager.
     */
    private final Map<DBHostInfo, HostConnection> hostDataSources = new ConcurrentHashMap<>();
    /**
     * Filled lazily by setupPool on first lookup of a tenant; when an entry is removed, closePool
     * releases its schema data source.
     */
    private final LoadingCache<Long, SchemaHostConnectionDataSource> tenantDataSources;
    protected final Supplier<HostConnection> mainHostConnection;
    private final DatabaseAccess databaseAccess;
    private final DBAccessConfig dbAccessConfig;
    /**
     * When null, templates are built straight on the schema data source; otherwise the data source
     * is wrapped so connection-state changes reach this object.
     */
    private final DBConnectionState dbConnectionState;
    /**
     * Optional connection properties, pulled from the JDBC URL of the connection.
     */
    private volatile Properties connectionProperties;

    BaseConnectionManager(int custHostRefreshInSecond, Supplier<HostConnection> mainHostConnection,
                          DatabaseAccess databaseAccess, DBAccessConfig dbAccessConfig, DBConnectionState connectionState) {

        this.dbConnectionState = connectionState;
        // expireAfterWrite makes getHost run again for a tenant once its entry is older than
        // custHostRefreshInSecond; with 300, a tenant moved to another host is picked up within
        // five minutes of its entry being loaded.
        this.tenantDataSources = CacheBuilder.newBuilder()
                .concurrencyLevel(4)
                .expireAfterWrite(custHostRefreshInSecond, TimeUnit.SECONDS)
                .removalListener(this::closePool)
                .build(CacheLoader.from(this::setupPool));
        this.mainHostConnection = mainHostConnection;
        this.databaseAccess = databaseAccess;
        this.dbAccessConfig = dbAccessConfig;
    }

    protected HostConnection getConnection(DBHostInfo dbHostInfo) {
        // Main-flagged hosts skip the pool map and use the shared supplier instead.
        if (dbHostInfo.isUseMain()) {
            return mainHostConnection.get();
        }
        final DBHostInfo noSchemaHostInfo = createNoSchemaHostInfo(dbHostInfo);
        // Tenants on db1:3306 with different schema names map to the same key and share one pool;
        // computeIfAbsent creates at most one pool per key under concurrent loads.
        return hostDataSources.computeIfAbsent(noSchemaHostInfo, this::createConnection);
    }

    /**
     * Gets the database host for the data center and tenant id
     *
     * @param tenantId the tenant id
     * @return the host information
     */
    protected abstract DBHostInfo getHost(long tenantId);


    private HostConnection createConnection(DBHostInfo dbHostInfo) {
        LOGGER.debug("{} - Adding new DB connection pool for entry[{}]",
                Thread.currentThread().getName(), dbHostInfo);
        // Only host and port go into the URL; the schema is applied later by
        // SchemaHostConnectionDataSource.
        String connectionUrl = String.format(F9DBConstants.DB_DRIVER_PROTOCOL_URL, dbHostInfo.getDbHostName(), dbHostInfo.getPort());
        // connectionProperties is still null here if readMetadata has not run yet.
        F9DataSource dataSource = DataSourceFactory.createDataSource(connectionUrl, databaseAccess, connectionProperties);
        return new ResizeablePoolConnection(dataSource);
    }

    private void closePool(RemovalNotification<?, SchemaHostConnectionDataSource> removalNotification) {
        // Releases only the tenant's schema-level wrapper; the shared host pool in hostDataSources
        // is left open.
        removalNotification.getValue().release();
    }

    private DBHostInfo createNoSchemaHostInfo(DBHostInfo hostInfo) {
        // Create DBHostInfo without DB name
        return new DBHostInfo(hostInfo.getDbHostName(), hostInfo.getPort(), null, false);
    }

    private SchemaHostConnectionDataSource setupPool(long tenantId) {
        DBHostInfo hostInfo = getHost(tenantId);

        if (hostInfo == null) {
            // An exception thrown here fails the cache load, which getOperations turns into
            // NoDataSourceFoundException.
            throw new NullPointerException("No host information for tenant: " + tenantId);
        }

        final HostConnection hostConnection = getConnection(hostInfo);
        final DatasourceType dsType = getDatasourceType(hostInfo);
        // Metrics are registered on every tenant load for a non-main host, including repeat loads
        // for a host whose pool already exists.
        if (!hostInfo.isUseMain()) {
            DBMetricMonitorRegistry registry = DBAppContextUtil.getMeterRegistry();
            registry.initMetrics(hostConnection.getDataSource().getPool(), hostConnection.getDataSource().getDatasourceType(), hostInfo);
        }
        final SchemaHostConnectionDataSource connCustDataSource = new SchemaHostConnectionDataSource(hostInfo.getDbName(), hostConnection);

        final F9JdbcTemplate jdbcTemplate;
        if (dbConnectionState == null) {
            jdbcTemplate = new F9JdbcTemplate(JdbcOperationsFactory.create(connCustDataSource, dbAccessConfig),
                    TransactionOperationsFactory.create(connCustDataSource),
                    dsType);
        } else {
            if (hostInfo.isUseMain()) {
                // Tenants served by the main host are reported under UNKNOWN_TENANT rather than
                // their own id.
                tenantId = F9JdbcDao.UNKNOWN_TENANT;
            }
            final DBConnectionStateNotifyingDataSource notifyingDataSource = new DBConnectionStateNotifyingDataSource(tenantId,
                    connCustDataSource, dbConnectionState);
            jdbcTemplate = new F9JdbcTemplate(JdbcOperationsFactory.create(notifyingDataSource, dbAccessConfig),
                    TransactionOperationsFactory.create(notifyingDataSource),
                    dsType);
        }

        // The template is stored back on the data source so getOperations can return it from the
        // cached entry.
        connCustDataSource.setJdbcOperations(jdbcTemplate);
        return connCustDataSource;
    }

    protected abstract DatasourceType getDatasourceType(DBHostInfo hostInfo);

    /**
     * Reads the connection properties from the connection's URL, if not yet known.
     */
    protected void readMetadata(Connection connection) throws SQLException {
        // Check-then-set without a lock: concurrent callers may both parse, and the last write
        // stays; volatile makes the result visible to other threads.
        if (connectionProperties == null) {
            connectionProperties = getPropertiesFromConnectionUrl(connection.getMetaData().getURL());
        }
    }

    private Properties getPropertiesFromConnectionUrl(String url) {
        if (!url.startsWith(JDBC_URL_PREFIX))
            throw new IllegalArgumentException("Unsupported URL: " + url);

        final URI connectionUri;
        try {
            connectionUri = new URI(url.substring(JDBC_URL_PREFIX.length()));
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Failed to parse URL: " + url, e);
        }

        Properties properties = new Properties();
        final String query = connectionUri.getQuery();
        // With no query the result is an empty, non-null Properties, so readMetadata does not
        // parse again.
        if (!StringUtils.isEmpty(query)) {
            // Guava's map splitter throws IllegalArgumentException on a pair without exactly one
            // '=' or on a repeated key.
            Splitter.on('&').withKeyValueSeparator('=')
                    .split(query)
                    .forEach(properties::setProperty);
        }

        return properties;
    }

    @Override
    public F9JdbcOperations getOperations(long tenantId, DBConnType type) {
        try {
            // type only appears in the error message; any failure is logged and rethrown without
            // its cause attached.
            return tenantDataSources.get(tenantId).getJdbcOperations();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new NoDataSourceFoundException(String.format("No connection available for this tenantId:%s type:%s", tenantId, type));
        }
    }

    @Override
    public void printStatistics() {

        // Lists only pools created through getConnection; the main host connection is not in this
        // map.
        Set<Map.Entry<DBHostInfo, HostConnection>> entries = hostDataSources.entrySet();
        for (Map.Entry<DBHostInfo, HostConnection> entry : entries) {
            final DBHostInfo dbHostInfo = entry.getKey();

            // Log statistics for each host.
            Optional.ofNullable(entry.getValue())
                    .map(HostConnection::getDataSource)
                    .ifPresent(ds -> LOGGER.info(
                            "{} ({}) connection pool statistics: {}",
                            ds.getDatasourceType(), dbHostInfo.getDbHostName(), ds.toStatisticsString()));
        }

    }

    /**
     * Nothing to do for our customer datasources.
     */
    @Override
    public void initialize() {
    }
}
