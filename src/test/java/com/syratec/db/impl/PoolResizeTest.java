/*
 * Sets tenant entries to expire after one second. The test then checks that a customer host's pool
 * lowers its minIdle to 0 once no tenant on it is cached. It also checks that minIdle rises back
 * to 1 when a tenant on that host is looked up again.
 */
package com.syratec.db.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syratec.db.TestDatabases;
import com.syratec.db.exception.NoDataSourceFoundException;
import com.syratec.db.interfaces.DatasourceType;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.db.interfaces.IDataSourceSvcMgrs;
import com.syratec.db.model.DBHostInfo;
import com.syratec.db.tomcat.F9DataSource;
import com.syratec.db.util.DBConnType;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;

@SpringBootTest(properties = "db.cust_host_refresh_in_second=1")
@DirtiesContext
class PoolResizeTest extends TestDatabases {

	@Autowired
	private IDBAccessService dbAccessService;

	@Autowired
	private IDataSourceSvcMgrs dataSourceSvcMgrs;

	@Test
	void hostPoolShrinksWhenItsTenantsExpireAndGrowsForTheNext() throws InterruptedException {
		dbAccessService.getSccCustomerDao(1, DBConnType.READ_CONN);
		BaseConnectionManager manager = (BaseConnectionManager) dataSourceSvcMgrs.getDataSourceSvcMgr(DatasourceType.SCC_CUSTOMER);
		F9DataSource hostPool = manager.getConnection(new DBHostInfo("127.0.0.1", "3306", null, false)).getDataSource();
		assertEquals(1, hostPool.getMinIdle());

		// 1.5 s is past the 1 s refresh time set above, so tenant 1's entry has expired.
		Thread.sleep(1500);
		// lookups of other tenants let the cache drop its expired entries
		for (long unknownTenant = 100; unknownTenant < 132; unknownTenant++) {
			long tenantId = unknownTenant;
			assertThrows(NoDataSourceFoundException.class, () -> dbAccessService.getSccCustomerDao(tenantId, DBConnType.READ_CONN));
		}
		// No cached tenant is left on the host, so the pool keeps no idle connection.
		assertEquals(0, hostPool.getMinIdle());

		dbAccessService.getSccCustomerDao(1, DBConnType.READ_CONN);
		// Looking tenant 1 up again raises the same pool object's minIdle, so the pool was kept
		// rather than replaced.
		assertEquals(1, hostPool.getMinIdle());
	}
}
