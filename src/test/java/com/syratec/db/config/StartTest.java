/*
 * Starts the full context with the test configuration and checks three things. A datasource
 * service manager must exist for each DatasourceType. The static DBAppContextUtil accessor must
 * return the same IDBAccessService bean the context injects. DBAccessConfig must hold both the
 * configured db.* values and the fallbacks for those left unset.
 */
package com.syratec.db.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syratec.db.TestDatabases;
import com.syratec.db.interfaces.DatasourceType;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.db.interfaces.IDataSourceSvcMgrs;
import com.syratec.db.util.DBAppContextUtil;

import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;

@SpringBootTest
@DirtiesContext
class StartTest extends TestDatabases {

	@Autowired
	private IDataSourceSvcMgrs dataSourceSvcMgrs;

	@Autowired
	private IDBAccessService dbAccessService;

	@Autowired
	private DBAccessConfig dbConfig;

	@Test
	void startCreatesEveryManagerWithTheDbSettings() {
		for (DatasourceType type : DatasourceType.values()) {
			assertNotNull(dataSourceSvcMgrs.getDataSourceSvcMgr(type), type.name());
		}
		// assertSame rather than assertEquals: the static holder must point at this context's
		// bean, not at some equal instance.
		assertSame(dbAccessService, DBAppContextUtil.getDBAccessService());

		assertEquals(1L, dbConfig.getDataCenterId());
		// Cluster 3 in this set is what TenantRoutingTest relies on to serve tenant delta from the
		// SCC main pool.
		assertEquals(Set.of(3L), dbConfig.getSccMainClusters());
		assertEquals(8, dbConfig.getMaxActive());
		// defaults
		assertEquals(30000, dbConfig.getMaxWait());
		assertEquals(3600, dbConfig.getCustHostRefreshInSecond());
		assertEquals(120, dbConfig.getRefreshWithNewTenantInSecond());
		assertEquals(101, dbConfig.getF9MainDSPoolsize());
		assertEquals(3, dbConfig.getMaxRetries());
		assertEquals(50L, dbConfig.getRetryDelay());
		assertTrue(dbConfig.getCloseOnFailedQuery());
		assertTrue(dbConfig.getIgnoreWarnings());
	}
}
