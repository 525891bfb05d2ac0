/*
 * Builds the effective set of database access settings at startup. Bound Datasources entries are
 * first handed to an optional DatasourcesConfigurer. Then each of the four DatasourceType values
 * gets its null properties filled from a default built out of DBAccessConfig, and a new entry is
 * created when no entry has that type. Finally each entry's URL is parsed into a DBHostInfo kept
 * per type, and any encrypted password is decrypted into the plain password field. getByType and
 * getHostInfo read these results, so they reflect the defaults only once initialize has run.
 */
package com.syratec.db.config;

import com.syratec.db.interfaces.DatasourceType;
import com.syratec.db.model.DBHostInfo;
import com.syratec.security.DecryptionSupport;

import java.beans.PropertyDescriptor;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.PostConstruct;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.StringUtils;

/**
 * Configures default values for {@link Datasources}
 */
@Configuration
@EnableConfigurationProperties(Datasources.class)
public class DatasourcesConfiguration {

    @Autowired
    private Datasources datasources;

    /**
     * Optional, so the context starts without a configurer bean. When one is present it runs
     * before defaults are applied, so what it sets is not replaced by defaults.
     */
    @Autowired
    private Optional<DatasourcesConfigurer> datasourcesConfigurer;

    /**
     * Filled only by initialize, with one entry per type that has a non-empty URL. If several
     * datasources share a type, only one host is kept.
     */
    private final Map<DatasourceType, DBHostInfo> datasourceHosts = new HashMap<>();


    @Autowired
    private DBAccessConfig dbConfig;

    /**
     * Used by the pool to check connections on borrow and while idle, as the flags set next to it
     * enable.
     */
    private static final String VALIDATION_QUERY = "SELECT 1";

    private DatabaseAccess createVccCustomerDefault() {
        // The pool size has a floor of 10: a configured 4 gives 10, and a configured 25 stays 25.
        // The same value also becomes the max idle count below.
        int poolSize = Math.max(10, dbConfig.getF9CustomerDSPoolsize());
        DatabaseAccess databaseAccess = new DatabaseAccess();
        databaseAccess.setUsername(dbConfig.getF9PrimaryUser());
        databaseAccess.setPassword(dbConfig.getF9PrimaryPassword());
        databaseAccess.setMaxActive(poolSize);
        databaseAccess.setMaxIdle(1);
        databaseAccess.setInitialSize(1);
        databaseAccess.setMaxWait(30_000);
        databaseAccess.setMinIdle(1);
        databaseAccess.setRemoveAbandonedTimeout(3 * 60_000);
        databaseAccess.setMaxIdle(poolSize);
        databaseAccess.setCloseOnFailedQuery(dbConfig.getCloseOnFailedQuery());
        databaseAccess.setType(DatasourceType.VCC_CUSTOMER);
        setDefaultDatasourceValues(databaseAccess);
        return databaseAccess;
    }

    private DatabaseAccess createVccMainDefault() {
        int poolSize = dbConfig.getF9MainDSPoolsize();
        DatabaseAccess databaseAccess = new DatabaseAccess();
        databaseAccess.setUsername(dbConfig.getF9PrimaryUser());
        databaseAccess.setPassword(dbConfig.getF9PrimaryPassword());
        databaseAccess.setMaxActive(poolSize);
        databaseAccess.setMaxIdle(1);
        databaseAccess.setInitialSize(1);
        databaseAccess.setMaxWait(30_000);
        databaseAccess.setMinIdle(1);
        databaseAccess.setRemoveAbandonedTimeout(3 * 60_000);
        // The idle cap is the smaller of 10 and the pool size: a pool of 25 gives 10, and a pool
        // of 4 gives 4.
        databaseAccess.setMaxIdle(Math.min(10, poolSize));
        databaseAccess.setCloseOnFailedQuery(dbConfig.getCloseOnFailedQuery());
        databaseAccess.setType(DatasourceType.VCC_MAIN);

        // A null or empty configured URL leaves the default without a URL, so the entry only gets
        // host info if a URL was bound or configured.
        String primaryUrl = dbConfig.getF9PrimaryUrl();
        if (!StringUtils.isEmpty(primaryUrl)) {
            databaseAccess.setUrl(primaryUrl);
        }

        setDefaultDatasourceValues(databaseAccess);
        return databaseAccess;
    }

    /**
     * SCC defaults copy the pool settings from DBAccessConfig unchanged. This one sets no URL.
     */
    private DatabaseAccess createSccCustomerDefault() {
        DatabaseAccess databaseAccess = new DatabaseAccess();
        databaseAccess.setUsername(dbConfig.getPrimaryUser());
        databaseAccess.setPassword(dbConfig.getPrimaryPassword());
        databaseAccess.setMaxActive(dbConfig.getMaxActive());
        databaseAccess.setMaxIdle(dbConfig.getMaxIdle());
        databaseAccess.setInitialSize(dbConfig.getInitialSize());
        databaseAccess.setMaxWait(dbConfig.getMaxWait());
        databaseAccess.setMinIdle(dbConfig.getMinIdle());
        databaseAccess.setRemoveAbandonedTimeout(dbConfig.getRemoveAbandonedTimeout());
        databaseAccess.setCloseOnFailedQuery(dbConfig.getCloseOnFailedQuery());
        databaseAccess.setType(DatasourceType.SCC_CUSTOMER);
        setDefaultDatasourceValues(databaseAccess);
        return databaseAccess;
    }

    private DatabaseAccess createSccMainDefault() {
        DatabaseAccess databaseAccess = new DatabaseAccess();
        databaseAccess.setUsername(dbConfig.getPrimaryUser());
        databaseAccess.setPassword(dbConfig.getPrimaryPassword());
        databaseAccess.setMaxActive(dbConfig.getMaxActive());
        databaseAccess.setMaxIdle(dbConfig.getMaxIdle());
        databaseAccess.setInitialSize(dbConfig.getInitialSize());
        databaseAccess.setMaxWait(dbConfig.getMaxWait());
        databaseAccess.setMinIdle(dbConfig.getMinIdle());
        databaseAccess.setRemoveAbandonedTimeout(dbConfig.getRemoveAbandonedTimeout());
        databaseAccess.setCloseOnFailedQuery(dbConfig.getCloseOnFailedQuery());

        String primaryUrl = dbConfig.getPrimaryUrl();
        if (!StringUtils.isEmpty(primaryUrl)) {
            databaseAccess.setUrl(primaryUrl);
        }

        databaseAccess.setType(DatasourceType.SCC_MAIN);
        setDefaultDatasourceValues(databaseAccess);
        return databaseAccess;
    }


    /**
     * Settings common to all four defaults. A bound or configured value still wins, because
     * setupDefaults only fills null properties.
     */
    private void setDefaultDatasourceValues(DatabaseAccess databaseAccess) {
        databaseAccess.setJmxEnabled(true);
        databaseAccess.setTestWhileIdle(true);
        databaseAccess.setTestOnBorrow(true);
        databaseAccess.setTestOnReturn(false);
        databaseAccess.setValidationInterval(3_000);

        databaseAccess.setMinEvictableIdleTimeMillis(30_000);
        databaseAccess.setTimeBetweenEvictionRunsMillis(30_000);

        databaseAccess.setRemoveAbandoned(true);
        databaseAccess.setLogAbandoned(true);
        databaseAccess.setFairQueue(true);

        databaseAccess.setValidationQuery(VALIDATION_QUERY);
    }

    /**
     * Uses the first entry with the type, or registers a new one under a random UUID key, so the
     * loop in initialize also sees it.
     */
    private void setupDefaults(DatasourceType type, DatabaseAccess defaultValues) {
        DatabaseAccess databaseAccess = getByType(type);
        if (databaseAccess == null) {
            databaseAccess = new DatabaseAccess();
            datasources.put(UUID.randomUUID().toString(), databaseAccess);
            databaseAccess.setType(type);
        }

        BeanWrapper targetWrapper = new BeanWrapperImpl(databaseAccess);
        BeanWrapper defaultValuesWrapper = new BeanWrapperImpl(defaultValues);

        // Only writable properties that currently read null are filled. A value set earlier is
        // kept, and a null default leaves the property null.
        for (PropertyDescriptor propertyDescriptor : targetWrapper.getPropertyDescriptors()) {
            if (propertyDescriptor.getWriteMethod() != null) {
                final String propertyName = propertyDescriptor.getName();

                if (targetWrapper.getPropertyValue(propertyName) == null) {
                    Object defaultValue = defaultValuesWrapper.getPropertyValue(propertyName);
                    targetWrapper.setPropertyValue(propertyName, defaultValue);
                }
            }
        }
    }

    /**
     * Returns the first entry with the given type, or null if there is none.
     */
    public DatabaseAccess getByType(DatasourceType type) {
        return datasources.values().stream().filter(ds -> ds.getType() == type).findFirst().orElse(null);
    }

    /**
     * Null for a type whose datasource had no URL, or before initialize has run.
     */
    public DBHostInfo getHostInfo(DatasourceType type) {
        return datasourceHosts.get(type);
    }

    /**
     * The configurer runs first, so its values count as set, and defaults fill the rest. Hosts and
     * passwords come last, so they include defaulted URLs and newly created entries.
     */
    @PostConstruct
    public void initialize() {
        // allow customizers to set datasource access details programmatically
        datasourcesConfigurer.ifPresent(configurer -> configurer.configure(datasources));

        // setup defaults for scc/f9 db
        setupDefaults(DatasourceType.SCC_MAIN, createSccMainDefault());
        setupDefaults(DatasourceType.SCC_CUSTOMER, createSccCustomerDefault());
        setupDefaults(DatasourceType.VCC_MAIN, createVccMainDefault());
        setupDefaults(DatasourceType.VCC_CUSTOMER, createVccCustomerDefault());

        // prepare datasources
        datasources.values().forEach(ds -> {
            // prepare hosts
            if (!StringUtils.isEmpty(ds.getUrl())) {
                DBHostInfo schemaHostInfo = new DBHostInfo(ds.getUrl());
                datasourceHosts.put(ds.getType(), schemaHostInfo);
            }

            // decrypt passwords
            if (!StringUtils.isEmpty(ds.getEncryptedPassword())) {
                // The decrypted value replaces the password and the encrypted one is cleared, so a
                // repeated pass would not decrypt again.
                ds.setPassword(DecryptionSupport.decrypt(ds.getEncryptedPassword()));
                ds.setEncryptedPassword(null);
            }
        });

    }
}
