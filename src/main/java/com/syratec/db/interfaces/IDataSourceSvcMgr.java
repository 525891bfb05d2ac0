/*
 * Declares setup, lookup of JDBC operations by service id and connection type, and statistics
 * printing.
 */
package com.syratec.db.interfaces;

import com.syratec.db.dao.F9JdbcOperations;
import com.syratec.db.util.DBConnType;

public interface IDataSourceSvcMgr {
	public void initialize();

	public F9JdbcOperations getOperations(long svcId, DBConnType dbConnType);

	public void printStatistics();

}
