/*
 * Limits each main pool to one connection, so the session id from CONNECTION_ID() shows whether
 * two queries ran on the same physical connection. A changed id after a failed query means that
 * connection was closed and replaced.
 */
package com.syratec.db.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syratec.db.TestDatabases;
import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.db.util.DBConnType;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.test.annotation.DirtiesContext;

/**
 * One connection in each main pool; SCC main discards the connection of a failed query (db.close_on_failed_query),
 * VCC main keeps it (its datasource's close-on-failed-query).
 */
@SpringBootTest(properties = { "db.max_active=1", "db.max_idle=1", "db.five9MainDSPoolsize=1",
		"datasources.vcc.type=VCC_MAIN", "datasources.vcc.close-on-failed-query=false" })
@DirtiesContext
class FailedQueryDiscardTest extends TestDatabases {

	@Autowired
	private IDBAccessService dbAccessService;

	private static long sessionId(F9JdbcDao dao) {
		return dao.queryForObject("SELECT CONNECTION_ID()", (rs, rowNum) -> rs.getLong(1));
	}

	private static void failQuery(F9JdbcDao dao) {
		assertThrows(BadSqlGrammarException.class, () -> dao.queryForObject("SELECT x FROM missing", (rs, rowNum) -> 1));
	}

	@Test
	void failedQueryDiscardsItsConnectionWhereConfigured() {
		F9JdbcDao sccMain = dbAccessService.getSccMainDao(1, DBConnType.READ_CONN);
		long sccSession = sessionId(sccMain);
		// Two good queries in a row return the same id, which shows the single connection is
		// reused; only then does a change after the failure mean anything.
		assertEquals(sccSession, sessionId(sccMain));
		failQuery(sccMain);
		// The failed query's connection was closed instead of being returned, so the pool opened a
		// new session for this query.
		assertNotEquals(sccSession, sessionId(sccMain));

		F9JdbcDao vccMain = dbAccessService.getVccMainDao(1);
		long vccSession = sessionId(vccMain);
		failQuery(vccMain);
		// The same id after the failure shows the one VCC main connection was kept and handed out
		// again.
		assertEquals(vccSession, sessionId(vccMain));
	}
}
