/*
 * Drives DAO calls through IDBAccessService, then looks meters up in the MeterRegistry by name and
 * tags. It checks counters tagged with pool, connection type and tenant, an execution timer per
 * tenant, and active, wait-count and idle gauges per pool. A second test registers meters with
 * other names to show the registry keeps only db ones.
 */
package com.syratec.db.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.syratec.db.TestDatabases;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.db.util.DBConnType;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;

@SpringBootTest
@DirtiesContext
class MetricsTest extends TestDatabases {

	@Autowired
	private IDBAccessService dbAccessService;

	@Autowired
	private MeterRegistry meterRegistry;

	@Test
	void daoCallsAreCountedAndTimedAndPoolsGauged() {
		dbAccessService.getSccMainDao(1, DBConnType.READ_CONN).query("SELECT id FROM tenants", (rs, rowNum) -> rs.getLong(1));
		dbAccessService.getSccMainDao(1, DBConnType.READ_CONN).update("UPDATE tenants SET chatEnabled = 0 WHERE id = 1");
		// No connection type is passed here, and the counter below finds this call under type
		// WRITE_CONN.
		dbAccessService.getVccCustomerDao(2).update("DO 1");

		// The query and the update on tenant 1's read DAO both count, which gives 2.
		assertEquals(2, meterRegistry.get("db.query").tags("pool", "SCC_MAIN", "type", "READ_CONN", "tenant", "1").counter().count());
		assertEquals(1, meterRegistry.get("db.query").tags("pool", "VCC_CUST", "type", "WRITE_CONN", "tenant", "2").counter().count());
		assertEquals(2, meterRegistry.get("db.timer.connection.executionTime").tag("tenant", "1").timer().count());
		for (String pool : new String[] { "SCC_MAIN[host:127.0.0.1, port:3306, dbName:dbtest_scc_main]",
				"VCC_MAIN[host:127.0.0.1, port:3306, dbName:dbtest_vcc_main]",
				"VCC_CUST[host:localhost, port:3306, dbName:dbtest_vcc_beta]" }) {
			// Once every call is done, each pool should have no active connection and no waiter;
			// the pool name is the failure message.
			assertEquals(0, meterRegistry.get("db.connections.active").tag("pool", pool).gauge().value(), pool);
			assertEquals(0, meterRegistry.get("db.connections.waitcount").tag("pool", pool).gauge().value(), pool);
			// The idle gauge only has to exist; its value is not checked.
			meterRegistry.get("db.connections.idle").tag("pool", pool).gauge();
		}
	}

	@Test
	void onlyDbMetersPass() {
		Counter.builder("other.counter").register(meterRegistry).increment();
		// The counter was registered and incremented, yet it cannot be found, so meters outside db
		// are dropped.
		assertNull(meterRegistry.find("other.counter").counter());
		assertNull(meterRegistry.find("jvm.memory.used").gauge());
	}
}
