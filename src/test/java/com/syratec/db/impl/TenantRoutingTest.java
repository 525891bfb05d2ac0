/*
 * Checks how tenant ids map to databases. An SCC customer DAO runs on the pool of the tenant's
 * cluster host with the tenant's schema selected. When the tenant has no cluster, or its cluster
 * is listed as part of SCC main, the DAO runs on SCC main instead. A VCC customer DAO runs on the
 * tenant's own database. DATABASE() gives the schema in use, and the connection's JDBC URL shows
 * which host pool served it. Unknown tenants, tenants without a VCC database, and clusters that
 * are in SCC main or have no server all raise NoDataSourceFoundException.
 */
package com.syratec.db.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syratec.db.TestDatabases;
import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.exception.NoDataSourceFoundException;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.db.util.DBConnType;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.test.annotation.DirtiesContext;

/**
 * Tenants: alpha (1) on cluster 1 at 127.0.0.1, beta (2) on cluster 2 at localhost, gamma (3) on no cluster,
 * delta (4) on cluster 3, which is listed in db.scc_main_clusters.
 */
@SpringBootTest
@DirtiesContext
class TenantRoutingTest extends TestDatabases {

	private static final RowMapper<String> FIRST_COLUMN = (rs, rowNum) -> rs.getString(1);

	@Autowired
	private IDBAccessService dbAccessService;

	/**
	 * The schema selected on the connection at query time, which for SCC customers is the tenant's
	 * schema rather than one named in the pool URL.
	 */
	private static String database(F9JdbcDao dao) {
		return dao.queryForObject("SELECT DATABASE()", FIRST_COLUMN);
	}

	/**
	 * The URL the pooled connection was opened with, which tells which host pool served it.
	 */
	private static String url(F9JdbcDao dao) {
		return dao.execute(connection -> connection.getMetaData().getURL());
	}

	@Test
	void sccCustomerDaoReachesEachTenantsSchemaOnItsHost() {
		F9JdbcDao alpha = dbAccessService.getSccCustomerDao(1, DBConnType.READ_CONN);
		assertEquals("dbtest_tenant_alpha", database(alpha));
		// Only host and port are checked, as these identify the host pool.
		assertTrue(url(alpha).startsWith("jdbc:mysql://127.0.0.1:3306/"));
		F9JdbcDao beta = dbAccessService.getSccCustomerDao(2, DBConnType.READ_CONN);
		assertEquals("dbtest_tenant_beta", database(beta));
		assertTrue(url(beta).startsWith("jdbc:mysql://localhost:3306/"));
	}

	@Test
	void sccCustomerDaoOfTenantsInSccMain() {
		// Tenant 3 (gamma) is on no cluster, so its DAO uses SCC main and SCC main's own schema.
		assertEquals("dbtest_scc_main", database(dbAccessService.getSccCustomerDao(3, DBConnType.READ_CONN)));

		F9JdbcDao delta = dbAccessService.getSccCustomerDao(4, DBConnType.READ_CONN);
		assertEquals("dbtest_tenant_delta", database(delta));
		// Delta's cluster 3 is listed in db.scc_main_clusters, so the connection comes from the
		// SCC main pool, whose URL names dbtest_scc_main, with delta's schema selected on it.
		assertTrue(url(delta).startsWith("jdbc:mysql://127.0.0.1:3306/dbtest_scc_main"));
		// the borrowed SCC main connections go back to SCC main's own schema
		for (int i = 0; i < 10; i++) {
			// Alternating ten times makes both DAOs borrow the same pooled connections, so a
			// schema left switched would fail one of the two assertions.
			assertEquals("dbtest_scc_main", database(dbAccessService.getSccMainDao(4, DBConnType.READ_CONN)));
			assertEquals("dbtest_tenant_delta", database(delta));
		}
	}

	@Test
	void sccCustomerDaoOfUnknownTenant() {
		// Neither 99 nor 0 is among tenants 1 to 4, so neither resolves to a datasource.
		assertThrows(NoDataSourceFoundException.class, () -> dbAccessService.getSccCustomerDao(99, DBConnType.READ_CONN));
		assertThrows(NoDataSourceFoundException.class, () -> dbAccessService.getSccCustomerDao(0, DBConnType.READ_CONN));
	}

	@Test
	void sccCustomerClusterDaoReachesTheClusterHost() {
		// Cluster 2 is beta's cluster, whose host is localhost.
		assertTrue(url(dbAccessService.getSccCustomerClusterDao(2)).startsWith("jdbc:mysql://localhost:3306/"));
		// cluster 3 is in SCC main, cluster 4 has no server in this data center
		assertThrows(NoDataSourceFoundException.class, () -> dbAccessService.getSccCustomerClusterDao(3));
		assertThrows(NoDataSourceFoundException.class, () -> dbAccessService.getSccCustomerClusterDao(4));
	}

	@Test
	void vccCustomerDaoReachesEachTenantsDatabase() {
		F9JdbcDao alpha = dbAccessService.getVccCustomerDao(1);
		assertEquals("dbtest_vcc_alpha", database(alpha));
		assertTrue(url(alpha).startsWith("jdbc:mysql://127.0.0.1:3306/"));
		F9JdbcDao beta = dbAccessService.getVccCustomerDao(2);
		assertEquals("dbtest_vcc_beta", database(beta));
		assertTrue(url(beta).startsWith("jdbc:mysql://localhost:3306/"));
	}

	@Test
	void vccCustomerDaoReplacesFourByteCharacters() {
		F9JdbcDao dao = dbAccessService.getVccCustomerDao(1);
		dao.update("CREATE TABLE notes (id BIGINT AUTO_INCREMENT PRIMARY KEY, body VARCHAR(100))");
		long id = dao.insert("INSERT INTO notes (body) VALUES (?)", new Object[] { "hi \uD83D\uDE00!" }).getKey().longValue();
		assertEquals("hi \uFFFD!", dao.queryForObject("SELECT body FROM notes WHERE id = " + id, FIRST_COLUMN));
		dao.update("UPDATE notes SET body = ? WHERE id = ?", "\uD83D\uDE00\uD83D\uDE01 ok", id);
		// Updates are treated like inserts: two pairs give two replacement characters, and the
		// rest of the text is kept.
		assertEquals("\uFFFD\uFFFD ok", dao.queryForObject("SELECT body FROM notes WHERE id = " + id, FIRST_COLUMN));
	}

	@Test
	void vccCustomerDaoOfTenantWithoutVccDatabase() {
		// Only alpha and beta have a VCC customer database, so tenant 3 fails, and 99 is no tenant
		// at all.
		assertThrows(NoDataSourceFoundException.class, () -> dbAccessService.getVccCustomerDao(3));
		assertThrows(NoDataSourceFoundException.class, () -> dbAccessService.getVccCustomerDao(99));
	}
}
