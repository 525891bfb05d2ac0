/*
 * Loads database connection, pool, refresh and retry settings from the Spring Environment into one
 * configuration bean. Field initializers hold the pool and retry defaults until initialize runs
 * after injection, then each value is read from a db.* property, falling back to a default when it
 * is absent. Getters expose the results to other beans, and the finished settings are logged
 * through toString. Only the connection and data center fields have setters, so every other value
 * can change only through initialize.
 */
package com.syratec.db.config;

import com.google.common.base.Splitter;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.util.StringUtils;

/**
 * Database access parameters.
 */
@Configuration("dbAccessConfig")
public class DBAccessConfig {

	/**
	 * Default for the remove abandoned timeout.
	 */
	private static final int REMOVE_ABANDONED_TIMEOUT_DEFAULT = 18000;
	/**
	 * Each default serves twice: as the field's starting value and as the fallback passed to
	 * Environment.getProperty in initialize, so changing one here changes both.
	 */
	private static final int MIN_IDLE_DEFAULT = 30;
	private static final int MAX_WAIT_DEFAULT = 30000;
	private static final int INITIAL_SIZE_DEFAULT = 30;
	private static final int MAX_IDLE_DEFAULT = 30;
	private static final int MAX_ACTIVE_DEFAULT = 600;
	private static final int MAX_RETRIES_DEFAULT = 3;
	private static final long RETRY_DELAY_DEFAULT = 50l;

	private final static Logger LOGGER = LoggerFactory.getLogger(DBAccessConfig.class);

	@Autowired
	private Environment environment;

	/**
	 * Holds Long.MIN_VALUE after initialize when db.data_center_id is absent, so callers can tell
	 * an unset id from a real one.
	 */
	private Long dataCenterId;
	private String primaryUrl;
	private String primaryUser;
	private String primaryPassword;
	private String primaryDefaultCatalog;
	private String f9PrimaryUrl;
	private String f9PrimaryUser;
	private String f9PrimaryPassword;
	/**
	 * These timing and pool-size values have no field defaults; they stay 0 until initialize reads
	 * them with string defaults such as "3600" or "101".
	 */
	private int f9TenantRefreshInSecond;
	private int dbProfileMaxElapsedTimeInSecond;
	private int refreshWithNewTenantInSecond;
	private int f9CustHostRefreshInSecond;
	private int custHostRefreshInSecond;
	private int f9MainDSPoolsize;
	private int f9CustomerDSPoolsize;
	private int dsPoolThreadPollingTimeInSecond;
	private boolean closeOnFailedQuery;
	private boolean ignoreWarnings;
	// default error retry values: how many times to retry, and the delay between retries
	private int maxRetries = MAX_RETRIES_DEFAULT;
	private long retryDelay = RETRY_DELAY_DEFAULT;

	/**
	 * Starting from the defaults means a getter called before initialize still returns a usable
	 * pool value rather than 0.
	 */
	private int maxActive = MAX_ACTIVE_DEFAULT;
	private int maxIdle = MAX_IDLE_DEFAULT;
	private int initialSize = INITIAL_SIZE_DEFAULT;
	private int maxWait = MAX_WAIT_DEFAULT;
	private int minIdle = MIN_IDLE_DEFAULT;
	private int removeAbandonedTimeout = REMOVE_ABANDONED_TIMEOUT_DEFAULT;

	/**
	 * Starts as the shared immutable empty set and is replaced only when db.scc_main_clusters
	 * holds text, so the getter never returns null.
	 */
	private Set<Long> sccMainClusters = Collections.emptySet();

	public Long getDataCenterId() {
		return dataCenterId;
	}

	public void setDataCenterId(Long dataCenterId) {
		this.dataCenterId = dataCenterId;
	}

	public String getPrimaryUrl() {
		return primaryUrl;
	}

	public void setPrimaryUrl(String primaryUrl) {
		this.primaryUrl = primaryUrl;
	}

	public String getPrimaryUser() {
		return primaryUser;
	}

	public void setPrimaryUser(String primaryUser) {
		this.primaryUser = primaryUser;
	}

	public String getPrimaryPassword() {
		return primaryPassword;
	}

	public void setPrimaryPassword(String primaryPassword) {
		this.primaryPassword = primaryPassword;
	}

	public String getPrimaryDefaultCatalog() {
		return primaryDefaultCatalog;
	}

	public void setPrimaryDefaultCatalog(String primaryDefaultCatalog) {
		this.primaryDefaultCatalog = primaryDefaultCatalog;
	}

	public String getF9PrimaryUrl() {
		return f9PrimaryUrl;
	}

	public void setF9PrimaryUrl(String f9PrimaryUrl) {
		this.f9PrimaryUrl = f9PrimaryUrl;
	}

	public String getF9PrimaryUser() {
		return f9PrimaryUser;
	}

	public void setF9PrimaryUser(String f9PrimaryUser) {
		this.f9PrimaryUser = f9PrimaryUser;
	}

	public String getF9PrimaryPassword() {
		return f9PrimaryPassword;
	}

	public void setF9PrimaryPassword(String f9PrimaryPassword) {
		this.f9PrimaryPassword = f9PrimaryPassword;
	}

	public int getF9TenantRefreshInSecond() {
		return f9TenantRefreshInSecond;
	}

	public int getCustHostRefreshInSecond() {
		return custHostRefreshInSecond;
	}

	public int getDBProfileMaxElapsedTimeInSecond() {
		return dbProfileMaxElapsedTimeInSecond;
	}

	public int getRefreshWithNewTenantInSecond() {
		return refreshWithNewTenantInSecond;
	}

	public int getF9CustHostRefreshInSecond() {
		return f9CustHostRefreshInSecond;
	}

	public int getF9MainDSPoolsize() {
		return f9MainDSPoolsize;
	}

	public int getF9CustomerDSPoolsize() {
		return f9CustomerDSPoolsize;
	}

	public int getDSPoolThreadPollingTimeInSecond() {
		return dsPoolThreadPollingTimeInSecond;
	}

	public boolean getCloseOnFailedQuery() {
		return closeOnFailedQuery;
	}

	public boolean getIgnoreWarnings() {
		return ignoreWarnings;
	}

	public long getRetryDelay() {
		return retryDelay;
	}

	public int getMaxRetries() {
		return maxRetries;
	}

	public int getMaxActive() {
		return maxActive;
	}

	public int getMaxIdle() {
		return maxIdle;
	}

	public int getInitialSize() {
		return initialSize;
	}

	public int getMaxWait() {
		return maxWait;
	}

	public int getMinIdle() {
		return minIdle;
	}

	public int getRemoveAbandonedTimeout() {
		return removeAbandonedTimeout;
	}

	/**
	 * Returns the field itself, so callers see whichever set initialize last assigned.
	 */
	public Set<Long> getSccMainClusters() {
		return sccMainClusters;
	}

	@PostConstruct
	public void initialize() {
		LOGGER.info("Database configuration settings loading...");
		// The Long.MIN_VALUE default goes through String.valueOf and back through parseLong; a
		// non-numeric property value throws NumberFormatException and fails bean creation.
		dataCenterId = Long.parseLong(environment.getProperty("db.data_center_id", String.valueOf(Long.MIN_VALUE)));
		primaryUrl = environment.getProperty("db.primary_url");
		primaryUser = environment.getProperty("db.primary_user");
		primaryPassword = environment.getProperty("db.primary_password");
		primaryDefaultCatalog = environment.getProperty("db.primary_default_catalog");

 		// The typed getProperty converts the text to int; text that cannot be converted throws
 		// instead of falling back to the default.
 		maxActive = environment.getProperty("db.max_active", int.class, MAX_ACTIVE_DEFAULT);
		maxIdle = environment.getProperty("db.max_idle", int.class, MAX_IDLE_DEFAULT);
		initialSize = environment.getProperty("db.initial_size", int.class, INITIAL_SIZE_DEFAULT);
		maxWait = environment.getProperty("db.max_wait", int.class, MAX_WAIT_DEFAULT);
		minIdle = environment.getProperty("db.min_idle", int.class, MIN_IDLE_DEFAULT);
		removeAbandonedTimeout = environment.getProperty("db.remove_abandoned_timeout", int.class, REMOVE_ABANDONED_TIMEOUT_DEFAULT);

		// Integer.valueOf parses the text and the result is unboxed into the int field;
		// non-numeric text throws NumberFormatException, as with the other string-parsed values
		// below.
		custHostRefreshInSecond = Integer.valueOf(environment.getProperty("db.cust_host_refresh_in_second", "3600"));
		f9PrimaryUrl = environment.getProperty("db.five9_primary_url");
		f9PrimaryUser = environment.getProperty("db.five9_primary_user");
		f9PrimaryPassword = environment.getProperty("db.five9_primary_password");
		f9TenantRefreshInSecond = Integer.valueOf(environment.getProperty("db.five9_tenant_refresh_in_second", "3600"));
		// Property keys mix snake_case and camelCase, and each must be written exactly as here for
		// the value to be picked up.
		f9CustHostRefreshInSecond = Integer.valueOf(environment.getProperty("db.f9CustHostRefreshInSecond", "3600"));
		dbProfileMaxElapsedTimeInSecond = Integer.valueOf(environment.getProperty("db.profileMaxElapsedTimeInSecond", "10"));
		refreshWithNewTenantInSecond = Integer.valueOf(environment.getProperty("db.refreshWithNewTenantInSecond", "120"));
		dsPoolThreadPollingTimeInSecond = Integer.valueOf(environment.getProperty("db.dsPoolThreadPollingTimeInSecond", "1"));
		f9MainDSPoolsize = Integer.valueOf(environment.getProperty("db.five9MainDSPoolsize", "101"));
		f9CustomerDSPoolsize = Integer.valueOf(environment.getProperty("db.five9CustomerDSPoolsize", "100"));
		// Boolean.valueOf yields true only for "true" in any letter case, so a value such as "yes"
		// or "1" turns the flag off rather than failing.
		closeOnFailedQuery = Boolean.valueOf(environment.getProperty("db.close_on_failed_query", "true"));
		ignoreWarnings = Boolean.valueOf(environment.getProperty("db.ignore_warnings", "true"));
		maxRetries = environment.getProperty("db.max_retries", int.class, MAX_RETRIES_DEFAULT);
		// Read as long to match the field; a value of "100" gives 100, and an absent key gives 50.
		retryDelay = environment.getProperty("db.retry_delay", long.class, RETRY_DELAY_DEFAULT);

		String sccMainClustersString = environment.getProperty("db.scc_main_clusters", "");
		// Skips splitting when the property is absent or empty, leaving the empty default set in
		// place.
		if (!StringUtils.isEmpty(sccMainClustersString)) {
			// Trims each piece and drops empty ones before parsing: "1, 2,,3,2" gives the set {1,
			// 2, 3}, with the duplicate 2 collapsed; a non-numeric piece throws
			// NumberFormatException.
			sccMainClusters = Splitter.on(',')
					.trimResults()
					.omitEmptyStrings()
					.splitToStream(sccMainClustersString)
					.map(Long::parseLong)
					.collect(Collectors.toSet());
		}
		// Runs last so the log shows the values initialize has just assigned.
		LOGGER.info("Database configuration settings loading completed: {}", toString());
	}

	@Override
	public String toString() {
		// Both password fields are left out of the built text, while the URLs, users and every
		// other setting are included, so this string is what reaches the log.
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		// The leading two spaces follow the opening bracket; each later entry starts with a comma
		// and space, giving text such as "[  db.dataCenterId:7, db.primaryUrl:...]".
		sb.append("  db.dataCenterId:").append(this.dataCenterId);
		sb.append(", db.primaryUrl:").append(this.primaryUrl);
		sb.append(", db.primaryUser:").append(this.primaryUser);
		sb.append(", db.primaryDefaultCatalog:").append(this.primaryDefaultCatalog);
		sb.append(", db.cust_host_refresh_in_second:").append(this.custHostRefreshInSecond);
		sb.append(", db.f9PrimaryUrl:").append(this.f9PrimaryUrl);
		sb.append(", db.f9PrimaryUser:").append(this.f9PrimaryUser);
		sb.append(", db.max_active:").append(this.maxActive);
		sb.append(", db.max_idle:").append(this.maxIdle);
		sb.append(", db.initial_size:").append(this.initialSize);
		sb.append(", db.max_wait:").append(this.maxWait);
		sb.append(", db.min_idle:").append(this.minIdle);
		sb.append(", db.remove_abandoned_timeout:").append(this.removeAbandonedTimeout);
		sb.append(", db.five9_tenant_refresh_in_second:").append(this.f9TenantRefreshInSecond);
		sb.append(", db.profileMaxElapsedTimeInSecond:").append(this.dbProfileMaxElapsedTimeInSecond);
		sb.append(", db.refreshWithNewTenantInSecond:").append(this.refreshWithNewTenantInSecond);
		sb.append(", db.f9CustHostRefreshInSecond:").append(this.f9CustHostRefreshInSecond);
		sb.append(", db.dsPoolThreadPollingTimeInSecond:").append(this.dsPoolThreadPollingTimeInSecond);
		sb.append(", db.five9MainDSPoolsize:").append(this.f9MainDSPoolsize);
		sb.append(", db.five9CustomerDSPoolsize:").append(this.f9CustomerDSPoolsize);
		sb.append(", db.closeOnFailedQuery:").append(this.closeOnFailedQuery);
		sb.append(", db.ignoreWarnings:").append(this.ignoreWarnings);
		sb.append(", db.maxRetries:").append(this.maxRetries);
		sb.append(", db.retryDelay:").append(this.retryDelay);
		// Appends the set through its own toString, so an empty set prints as "[]" and the cluster
		// ids appear in the set's iteration order.
		sb.append(", db.sccMainClusters:").append(this.sccMainClusters);
		sb.append("]");
		return sb.toString();
	}
}
