/*
 * Builds one datasource manager per DatasourceType, hands them out by type, and prints their
 * statistics on a schedule. init creates the main managers first, because the VCC customer manager
 * takes the VCC main manager, and both SCC customer managers take the SCC main manager, as
 * constructor arguments. Only after all five are in the map does it call initialize on each. The
 * map is filled once in init and is only read afterwards.
 */
package com.syratec.db.impl;

import com.syratec.db.config.DBAccessConfig;
import com.syratec.db.config.DatasourcesConfiguration;
import com.syratec.db.dao.DBConnectionState;
import com.syratec.db.interfaces.DatasourceType;
import com.syratec.db.interfaces.IDataSourceSvcMgr;
import com.syratec.db.interfaces.IDataSourceSvcMgrs;
import com.syratec.db.model.DBHostInfo;
import com.syratec.db.util.DBAppContextUtil;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Provides DB access to various databases
 *
 */
@Service("dataSourceSvcMgrs")
public class DataSourceSvcMgrsImpl implements IDataSourceSvcMgrs {

    /**
     * This configuration is passed unchanged to every manager built in init.
     */
    @Autowired
    private DBAccessConfig dbConfig;
    @Autowired
    ApplicationEventPublisher eventPublisher;

    @Autowired
    private DatasourcesConfiguration datasourcesConfiguration;
    @Autowired
    private DBAppContextUtil dbAppContextUtil;
    /**
     * Given to each DBConnectionState created in init.
     */
    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;

    //For static datasources
    private Map<DatasourceType, IDataSourceSvcMgr> dataSourceSvcMgrs;

    /**
     * Runs once after injection, so the map exists before getDataSourceSvcMgr is used.
     */
    @PostConstruct
    private void init() {
        dataSourceSvcMgrs = new EnumMap<>(DatasourceType.class);

        final VccDBSvcMainMgrImpl vccConnectionManager = new VccDBSvcMainMgrImpl(dbConfig,
                                     datasourcesConfiguration.getByType(DatasourceType.VCC_MAIN),
                                     new DBConnectionState(applicationEventPublisher, DatasourceType.VCC_MAIN));

        dataSourceSvcMgrs.put(DatasourceType.VCC_MAIN, vccConnectionManager);

        // The VCC customer manager receives a null connection state, unlike the SCC customer
        // manager.
        dataSourceSvcMgrs.put(DatasourceType.VCC_CUSTOMER,
                new VccDBSvcCustMgrImpl(dbConfig, datasourcesConfiguration.getByType(DatasourceType.VCC_CUSTOMER),
                                            vccConnectionManager,
                                        /* no connection state */
                                        null));

        // Only the SCC main manager is given explicit host info; the others get only their
        // DatabaseAccess settings.
        final DBHostInfo sccMainHostInfo = datasourcesConfiguration.getHostInfo(DatasourceType.SCC_MAIN);

        final SccDBSvcMainMgrImpl sccConnectionManager = new SccDBSvcMainMgrImpl(dbConfig,
                                    datasourcesConfiguration.getByType(DatasourceType.SCC_MAIN),
                                    sccMainHostInfo,
                                    new DBConnectionState(applicationEventPublisher, DatasourceType.SCC_MAIN));

        dataSourceSvcMgrs.put(DatasourceType.SCC_MAIN, sccConnectionManager);

        dataSourceSvcMgrs.put(DatasourceType.SCC_CUSTOMER,
                new SccDBSvcCustMgrImpl(dbConfig, datasourcesConfiguration.getByType(DatasourceType.SCC_CUSTOMER),
                        sccConnectionManager,
                        new DBConnectionState(applicationEventPublisher, DatasourceType.SCC_CUSTOMER)));

        // The cluster manager is built from the SCC_CUSTOMER settings, not from a separate cluster
        // entry, and it has no connection state.
        dataSourceSvcMgrs.put(DatasourceType.SCC_CUSTOMER_CLUSTER,
                new SccDBSvcCustClusterMgrImpl(dbConfig,
                        datasourcesConfiguration.getByType(DatasourceType.SCC_CUSTOMER),
                        sccConnectionManager,
                                        /* no connection state */
                        null));

        // Initialization waits until every manager is constructed and follows EnumMap order, which
        // is DatasourceType declaration order and not insertion order.
        dataSourceSvcMgrs.values().forEach(IDataSourceSvcMgr::initialize);
    }

    @Override
    public IDataSourceSvcMgr getDataSourceSvcMgr(final DatasourceType type) {
        // Returns null for a type that init did not register.
        return dataSourceSvcMgrs.get(type);
    }

    @Override
    @Scheduled(fixedRateString = "${app.service.db.print_statistics_rate:60000}")
    public void printStatistics() {
        for (final IDataSourceSvcMgr dataSourceSvcMgr : dataSourceSvcMgrs.values())
            dataSourceSvcMgr.printStatistics();
    }
}
