package com.syratec.db.interfaces;

public interface IDataSourceSvcMgrs {
	public IDataSourceSvcMgr getDataSourceSvcMgr(Long svcId, DatasourceType dsType);

	public void printStatistics();
}
