package com.syratec.db.impl;

import com.syratec.db.config.DatabaseAccess;
import com.syratec.db.config.F9DBConstants;
import com.syratec.db.interceptor.FailedQueryConnectionClosureInterceptor;
import com.syratec.db.model.DBHostInfo;
import com.syratec.db.tomcat.F9DataSource;

import java.sql.SQLException;
import java.util.Properties;

import org.apache.tomcat.jdbc.pool.interceptor.ConnectionState;
import org.springframework.util.StringUtils;

/**
 * Creates the Tomcat JDBC connection pool of one database host from its {@link DatabaseAccess} settings.
 * A pool whose URL names a database hands out its connections with that database as the catalog again,
 * even after a tenant's datasource has switched a borrowed connection to the tenant's schema.
 */
final class DataSourceFactory {

	private DataSourceFactory() {}

	static F9DataSource createDataSource(String url, DatabaseAccess databaseAccess, Properties connectionProperties) {
		final F9DataSource dataSource = new F9DataSource(databaseAccess.getType());
		if (connectionProperties != null) {
			dataSource.setDbProperties((Properties) connectionProperties.clone());
		}
		dataSource.setDriverClassName(F9DBConstants.DB_DRIVER_CLASS);
		dataSource.setUrl(url);
		dataSource.setUsername(databaseAccess.getUsername());
		dataSource.setPassword(databaseAccess.getPassword());
		dataSource.setMaxActive(databaseAccess.getMaxActive());
		dataSource.setMaxIdle(databaseAccess.getMaxIdle());
		dataSource.setInitialSize(databaseAccess.getInitialSize());
		dataSource.setMaxWait(databaseAccess.getMaxWait());
		dataSource.setMinIdle(databaseAccess.getMinIdle());
		dataSource.setRemoveAbandonedTimeout(databaseAccess.getRemoveAbandonedTimeout());
		dataSource.setJmxEnabled(databaseAccess.getJmxEnabled());
		dataSource.setTestWhileIdle(databaseAccess.getTestWhileIdle());
		dataSource.setTestOnBorrow(databaseAccess.getTestOnBorrow());
		dataSource.setTestOnReturn(databaseAccess.getTestOnReturn());
		dataSource.setValidationInterval(databaseAccess.getValidationInterval());
		dataSource.setMinEvictableIdleTimeMillis(databaseAccess.getMinEvictableIdleTimeMillis());
		dataSource.setTimeBetweenEvictionRunsMillis(databaseAccess.getTimeBetweenEvictionRunsMillis());
		dataSource.setRemoveAbandoned(databaseAccess.getRemoveAbandoned());
		dataSource.setLogAbandoned(databaseAccess.getLogAbandoned());
		dataSource.setFairQueue(databaseAccess.getFairQueue());
		dataSource.setValidationQuery(databaseAccess.getValidationQuery());

		String interceptors = ConnectionState.class.getName();
		String defaultCatalog = new DBHostInfo(url).getDbName();
		if (!StringUtils.isEmpty(defaultCatalog)) {
			dataSource.setDefaultCatalog(defaultCatalog);
		}
		if (Boolean.TRUE.equals(databaseAccess.getCloseOnFailedQuery())) {
			interceptors += ";" + FailedQueryConnectionClosureInterceptor.class.getName();
		}
		dataSource.setJdbcInterceptors(interceptors);

		// an unreachable host must not stop the start: its first use fails and reports the state instead
		dataSource.setIgnoreExceptionOnPreLoad(true);
		try {
			dataSource.createPool();
		} catch (SQLException e) {
			throw new IllegalStateException("Failed to create the connection pool for " + url, e);
		}
		return dataSource;
	}

}
