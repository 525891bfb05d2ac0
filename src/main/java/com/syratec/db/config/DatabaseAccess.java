/*
 * Holds database connection and pool settings as a mutable JavaBean. Each of its 23 properties has
 * a private field, a getter that returns it and a setter that stores the argument as given. There
 * is no other logic, no required call order and no state beyond the fields, so every getter
 * returns null until its setter has been called.
 */
package com.syratec.db.config;

import com.syratec.db.interfaces.DatasourceType;

/**
 * Database connection pool properties.
 */
public class DatabaseAccess {

	/**
	 * Left null until setType is called; nothing in this class picks a default kind.
	 */
	private DatasourceType type;
	private String url;
	private String username;
	/**
	 * The plain and encrypted passwords are held independently: the class never derives one from
	 * the other and never checks that only one is set.
	 */
	private String password;
	private String encryptedPassword;
	/**
	 * Counts and durations are boxed Integer rather than int, so an unset value stays null and can
	 * be told apart from an explicit zero; code that unboxes one into an int without checking for
	 * null gets a NullPointerException.
	 */
	private Integer maxActive;
	private Integer maxIdle;
	private Integer initialSize;
	private Integer maxWait;
	private Integer minIdle;
	private Integer removeAbandonedTimeout;
	/**
	 * Flags are boxed Boolean, so each has three states: null for unset, true and false.
	 */
	private Boolean closeOnFailedQuery;
	private Boolean jmxEnabled;
	private Boolean testWhileIdle;
	private Boolean testOnBorrow;
	private Boolean testOnReturn;
	private Integer validationInterval;
	/**
	 * The millisecond settings are Integer, so the largest value they can hold is 2147483647 ms,
	 * about 24.8 days.
	 */
	private Integer minEvictableIdleTimeMillis;
	private Integer timeBetweenEvictionRunsMillis;
	private Boolean removeAbandoned;
	private Boolean logAbandoned;
	private Boolean fairQueue;
	private String validationQuery;

	public DatasourceType getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getEncryptedPassword() {
		return encryptedPassword;
	}

	public Integer getMaxActive() {
		return maxActive;
	}

	public Integer getMaxIdle() {
		return maxIdle;
	}

	public Integer getInitialSize() {
		return initialSize;
	}

	public Integer getMaxWait() {
		return maxWait;
	}

	public Integer getMinIdle() {
		return minIdle;
	}

	public Integer getRemoveAbandonedTimeout() {
		return removeAbandonedTimeout;
	}

	/**
	 * Boolean getters use the get prefix because JavaBeans introspection accepts the is prefix
	 * only for primitive boolean, so get is what lets these be read as properties.
	 */
	public Boolean getCloseOnFailedQuery() {
		return closeOnFailedQuery;
	}

	public Boolean getJmxEnabled() {
		return jmxEnabled;
	}

	public Boolean getTestWhileIdle() {
		return testWhileIdle;
	}

	public Boolean getTestOnBorrow() {
		return testOnBorrow;
	}

	public Boolean getTestOnReturn() {
		return testOnReturn;
	}

	public Integer getValidationInterval() {
		return validationInterval;
	}

	public Integer getMinEvictableIdleTimeMillis() {
		return minEvictableIdleTimeMillis;
	}

	public Integer getTimeBetweenEvictionRunsMillis() {
		return timeBetweenEvictionRunsMillis;
	}

	public Boolean getRemoveAbandoned() {
		return removeAbandoned;
	}

	public Boolean getLogAbandoned() {
		return logAbandoned;
	}

	public Boolean getFairQueue() {
		return fairQueue;
	}

	public String getValidationQuery() {
		return validationQuery;
	}

	/**
	 * Setters apply no null or range checks: setMaxActive(-1), or a minIdle larger than maxIdle,
	 * is stored exactly as given, so any validation is left to the code that reads these values.
	 */
	public void setType(final DatasourceType type) {
		this.type = type;
	}

	public void setUrl(final String url) {
		this.url = url;
	}

	public void setUsername(final String username) {
		this.username = username;
	}

	public void setPassword(final String password) {
		this.password = password;
	}

	public void setEncryptedPassword(final String encryptedPassword) {
		this.encryptedPassword = encryptedPassword;
	}

	public void setMaxActive(final Integer maxActive) {
		this.maxActive = maxActive;
	}

	public void setMaxIdle(final Integer maxIdle) {
		this.maxIdle = maxIdle;
	}

	public void setInitialSize(final Integer initialSize) {
		this.initialSize = initialSize;
	}

	public void setMaxWait(final Integer maxWait) {
		this.maxWait = maxWait;
	}

	public void setMinIdle(final Integer minIdle) {
		this.minIdle = minIdle;
	}

	public void setRemoveAbandonedTimeout(final Integer removeAbandonedTimeout) {
		this.removeAbandonedTimeout = removeAbandonedTimeout;
	}

	public void setCloseOnFailedQuery(final Boolean closeOnFailedQuery) {
		this.closeOnFailedQuery = closeOnFailedQuery;
	}

	public void setJmxEnabled(final Boolean jmxEnabled) {
		this.jmxEnabled = jmxEnabled;
	}

	public void setTestWhileIdle(final Boolean testWhileIdle) {
		this.testWhileIdle = testWhileIdle;
	}

	public void setTestOnBorrow(final Boolean testOnBorrow) {
		this.testOnBorrow = testOnBorrow;
	}

	public void setTestOnReturn(final Boolean testOnReturn) {
		this.testOnReturn = testOnReturn;
	}

	public void setValidationInterval(final Integer validationInterval) {
		this.validationInterval = validationInterval;
	}

	public void setMinEvictableIdleTimeMillis(final Integer minEvictableIdleTimeMillis) {
		this.minEvictableIdleTimeMillis = minEvictableIdleTimeMillis;
	}

	public void setTimeBetweenEvictionRunsMillis(final Integer timeBetweenEvictionRunsMillis) {
		this.timeBetweenEvictionRunsMillis = timeBetweenEvictionRunsMillis;
	}

	public void setRemoveAbandoned(final Boolean removeAbandoned) {
		this.removeAbandoned = removeAbandoned;
	}

	public void setLogAbandoned(final Boolean logAbandoned) {
		this.logAbandoned = logAbandoned;
	}

	public void setFairQueue(final Boolean fairQueue) {
		this.fairQueue = fairQueue;
	}

	/**
	 * The query string is stored unchecked, and it stays null if it is never set.
	 */
	public void setValidationQuery(final String validationQuery) {
		this.validationQuery = validationQuery;
	}
}
