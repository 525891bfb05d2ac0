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

@Service("dataSourceSvcMgrs")
public class DataSourceSvcMgrsImpl implements IDataSourceSvcMgrs {

  @Autowired private DBAccessConfig dbConfig;
  @Autowired ApplicationEventPublisher eventPublisher;

  @Autowired private DatasourcesConfiguration datasourcesConfiguration;
  @Autowired private DBAppContextUtil dbAppContextUtil;
  @Autowired private ApplicationEventPublisher applicationEventPublisher;

  private Map<DatasourceType, IDataSourceSvcMgr> dataSourceSvcMgrs;

  @PostConstruct
  private void init() {

    this.dataSourceSvcMgrs = new EnumMap<>(DatasourceType.class);

    VccDBSvcMainMgrImpl vccConnectionManager =
        new VccDBSvcMainMgrImpl(
            dbConfig,
            datasourcesConfiguration.getByType(DatasourceType.VCC_MAIN),
            new DBConnectionState(applicationEventPublisher, DatasourceType.VCC_MAIN));
    dataSourceSvcMgrs.put(DatasourceType.VCC_MAIN, vccConnectionManager);

    dataSourceSvcMgrs.put(
        DatasourceType.VCC_CUSTOMER,
        new VccDBSvcCustMgrImpl(
            dbConfig,
            datasourcesConfiguration.getByType(DatasourceType.VCC_CUSTOMER),
            vccConnectionManager,
            null));

    DBHostInfo sccMainHostInfo = datasourcesConfiguration.getHostInfo(DatasourceType.SCC_MAIN);
    SccDBSvcMainMgrImpl sccConnectionManager =
        new SccDBSvcMainMgrImpl(
            dbConfig,
            datasourcesConfiguration.getByType(DatasourceType.SCC_MAIN),
            (sccMainHostInfo != null) ? sccMainHostInfo.getDbName() : null,
            new DBConnectionState(applicationEventPublisher, DatasourceType.SCC_MAIN));
    dataSourceSvcMgrs.put(DatasourceType.SCC_MAIN, sccConnectionManager);

    dataSourceSvcMgrs.put(
        DatasourceType.SCC_CUSTOMER,
        new SccDBSvcCustMgrImpl(
            dbConfig,
            datasourcesConfiguration.getByType(DatasourceType.SCC_CUSTOMER),
            sccConnectionManager,
            new DBConnectionState(applicationEventPublisher, DatasourceType.SCC_CUSTOMER)));

    dataSourceSvcMgrs.put(
        DatasourceType.SCC_CUSTOMER_CLUSTER,
        new SccDBSvcCustClusterMgrImpl(
            dbConfig,
            datasourcesConfiguration.getByType(DatasourceType.SCC_CUSTOMER),
            sccConnectionManager,
            null));

    for (IDataSourceSvcMgr dataSourceSvcMgr : dataSourceSvcMgrs.values()) {
      dataSourceSvcMgr.initialize();
    }
  }

  @Override
  public IDataSourceSvcMgr getDataSourceSvcMgr(DatasourceType type) {
    return dataSourceSvcMgrs.get(type);
  }

  @Override
  @Scheduled(fixedRateString = "${app.service.db.print_statistics_rate:60000}")
  public void printStatistics() {
    for (IDataSourceSvcMgr dataSourceSvcMgr : dataSourceSvcMgrs.values()) {
      dataSourceSvcMgr.printStatistics();
    }
  }
}
