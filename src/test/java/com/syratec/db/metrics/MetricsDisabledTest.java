/*
 * Checks that with db.enableMetrics set to false, a DAO call leaves the MeterRegistry with no
 * meters at all.
 */
package com.syratec.db.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syratec.db.TestDatabases;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.db.util.DBConnType;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;

/**
 * DirtiesContext drops this context after the class, so later test classes do not reuse it with
 * metrics off.
 */
@SpringBootTest(properties = "db.enableMetrics=false")
@DirtiesContext
class MetricsDisabledTest extends TestDatabases {

	@Autowired
	private IDBAccessService dbAccessService;

	@Autowired
	private MeterRegistry meterRegistry;

	@Test
	void noMeterIsKept() {
		dbAccessService.getSccMainDao(1, DBConnType.READ_CONN).update("DO 1");
		// Compares against an empty list, so any meter fails the test, not only db ones.
		assertEquals(List.of(), meterRegistry.getMeters());
	}
}
