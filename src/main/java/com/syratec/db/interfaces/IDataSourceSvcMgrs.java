/*
 * Selects a service manager per DatasourceType and prints statistics.
 */
package com.syratec.db.interfaces;

public interface IDataSourceSvcMgrs {
	public IDataSourceSvcMgr getDataSourceSvcMgr(DatasourceType dsType);

	public void printStatistics();
}
