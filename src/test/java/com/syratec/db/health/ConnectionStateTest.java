/*
 * Points both main datasources at a free loopback port where nothing listens, so every query to
 * them fails until a TcpForwarder opens the port and relays to the real server. The test follows
 * DatabaseHealthIndicator through that cycle. Health starts UP, since nothing has been queried
 * yet. Each failed query marks its database DOWN and the overall status DOWN. Each successful
 * query after the port opens marks its database UP again, and the overall status returns to UP
 * only once both are.
 */
package com.syratec.db.health;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syratec.db.TcpForwarder;
import com.syratec.db.TestDatabases;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.db.util.DBConnType;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.Status;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.dao.DataAccessException;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * SCC main and VCC main are reached through a port where nothing listens until the forwarder opens it.
 */
@SpringBootTest
@DirtiesContext
class ConnectionStateTest extends TestDatabases {

	/**
	 * Chosen once when the class loads, so the dynamic properties and the forwarder use the same
	 * port; nothing listens on it until the forwarder binds it.
	 */
	private static final int PORT = TcpForwarder.freePort();

	@DynamicPropertySource
	static void mainDatabasesBehindThePort(DynamicPropertyRegistry registry) {
		// Registered before the context starts, these override the two main URLs so that SCC main
		// and VCC main both go through the port.
		registry.add("db.primary_url", () -> "jdbc:mysql://127.0.0.1:" + PORT + "/dbtest_scc_main");
		registry.add("db.five9_primary_url", () -> "jdbc:mysql://127.0.0.1:" + PORT + "/dbtest_vcc_main");
	}

	@Autowired
	private IDBAccessService dbAccessService;

	@Autowired
	private DatabaseHealthIndicator databaseHealthIndicator;

	private void querySccMain() {
		dbAccessService.getSccMainDao(1, DBConnType.READ_CONN).queryForObject("SELECT 1", (rs, rowNum) -> rs.getInt(1));
	}

	private void queryVccMain() {
		dbAccessService.getVccMainDao(1).queryForObject("SELECT 1", (rs, rowNum) -> rs.getInt(1));
	}

	/** Events are published asynchronously: waits a little for the expected health. */
	private void assertHealth(Status status, String scc, String vcc) throws InterruptedException {
		Health expected = Health.status(status).withDetails(Map.of("SCC_DB_MAIN", scc, "VCC_DB_MAIN", vcc)).build();
		// Polls up to 50 times at 100 ms, about five seconds, then lets the final assertEquals
		// report any remaining difference.
		for (int i = 0; i < 50 && !expected.equals(databaseHealthIndicator.health()); i++) {
			Thread.sleep(100);
		}
		assertEquals(expected, databaseHealthIndicator.health());
	}

	@Test
	void unreachableMainDatabasesTurnTheHealthDownUntilTheyAnswerAgain() throws Exception {
		assertHealth(Status.UP, "UP", "UP");
		// Each failure marks only the queried database DOWN: VCC main stays UP until its own query
		// fails too.
		assertThrows(DataAccessException.class, this::querySccMain);
		assertHealth(Status.DOWN, "DOWN", "UP");
		assertThrows(DataAccessException.class, this::queryVccMain);
		assertHealth(Status.DOWN, "DOWN", "DOWN");

		try (TcpForwarder forwarder = new TcpForwarder(PORT)) {
			querySccMain();
			// Only SCC main turns UP; the overall status stays DOWN because VCC main has not
			// answered since it failed.
			assertHealth(Status.DOWN, "UP", "DOWN");
			queryVccMain();
			assertHealth(Status.UP, "UP", "UP");
		}
	}
}
