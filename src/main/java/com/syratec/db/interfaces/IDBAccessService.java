package com.syratec.db.interfaces;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.util.DBConnType;

/**
 * 
 * Interface class for consumers to access DB services
 * 
 *
 */
public interface IDBAccessService {

	/**
	 * Route to a SCC DB instance which manages the given tenant's infrastructure.
	 * 
	 * @param svcId tenant ID
	 * @return the F9JdbcDao instance
	 */
	public F9JdbcDao getSccMainDao(long svcId, DBConnType dbConnType);

	/**
	 * Route to a SCC DB instance where tenant's metadata is stored in clusters
	 * 
	 * @param svcId tenant ID
	 * @return the F9JdbcDao instance
	 */
	public F9JdbcDao getSccCustomerDao(long svcId, DBConnType dbConnType);

	/**
	 * Route to a SCC DB instance about tenant's metadata is stored in clusters to
	 * fetch cluster associated with the tenant
	 * 
	 * @param svcId tenant ID
	 * @return the F9JdbcDao instance
	 */
	public F9JdbcDao getSccCustomerClusterDao(long svcId);

	/**
	 * Routes to a VCC DB instance based on the input service Id [tenant's id]
	 * 
	 * @param svcId [tenant id]
	 * @return the F9JdbcDao instance
	 */
	public F9JdbcDao getVccMainDao(long svcId);

	/**
	 * Routes to a VCC Customer DB instance based on the input service Id [tenant's
	 * id]
	 * 
	 * @param svcId tenant ID
	 * @return the F9JdbcDao instance
	 */
	public F9JdbcDao getVccCustomerDao(long svcId);

}
