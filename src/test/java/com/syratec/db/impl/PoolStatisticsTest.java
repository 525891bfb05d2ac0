/*
 * Checks the pool statistics log. printStatistics writes one line per pool with its active and
 * idle counts: one each for the two main pools and one for each customer host pool already
 * created. With print_statistics_rate at 200 ms and scheduling enabled, the same output also
 * appears on a timer.
 */
package com.syratec.db.impl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syratec.db.TestDatabases;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.db.interfaces.IDataSourceSvcMgrs;
import com.syratec.db.util.DBConnType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.test.annotation.DirtiesContext;

@SpringBootTest(properties = "app.service.db.print_statistics_rate=200")
@DirtiesContext
@ExtendWith(OutputCaptureExtension.class)
class PoolStatisticsTest extends TestDatabases {

	/** The application enables scheduling. */
	@TestConfiguration
	@EnableScheduling
	static class Scheduling {
	}

	@Autowired
	private IDBAccessService dbAccessService;

	@Autowired
	private IDataSourceSvcMgrs dataSourceSvcMgrs;

	@Test
	void statisticsOfEveryPoolAreLogged(CapturedOutput output) {
		dbAccessService.getSccCustomerDao(1, DBConnType.READ_CONN).update("DO 1");
		dataSourceSvcMgrs.printStatistics();
		assertTrue(output.getOut().contains("SCC main DB connection pool statistics: active=0, idle="), output.getOut());
		assertTrue(output.getOut().contains("VCC main DB connection pool statistics: active=0, idle="));
		assertTrue(output.getOut().contains("SCC_CUST (127.0.0.1) connection pool statistics: active=0, idle="));
	}

	@Test
	void statisticsAreLoggedAtTheScheduledRate(CapturedOutput output) throws InterruptedException {
		Thread.sleep(700);
		// At a 200 ms rate, 700 ms allows several runs; a split into more than two parts means the
		// line appeared at least twice.
		assertTrue(output.getOut().split("SCC main DB connection pool statistics").length > 2, output.getOut());
	}
}
