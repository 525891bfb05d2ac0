/*
 * Checks that a statement failing with MariaDB deadlock error 1213 is run again up to three
 * retries, and that the error is thrown once they are used up. A procedure counts each call in a
 * table and signals the deadlock while the count is at most its argument. calls() reads that count
 * and resets it for the next check.
 */
package com.syratec.db.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syratec.db.TestDatabases;
import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.db.util.DBConnType;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.dao.DeadlockLoserDataAccessException;
import org.springframework.test.annotation.DirtiesContext;

@SpringBootTest
@DirtiesContext
class DeadlockRetryTest extends TestDatabases {

	@Autowired
	private IDBAccessService dbAccessService;

	/** A procedure that MariaDB fails with deadlock error 1213 on its first calls, counting every call. */
	static F9JdbcDao daoWithDeadlockingProcedure(IDBAccessService dbAccessService) {
		F9JdbcDao dao = dbAccessService.getSccMainDao(1, DBConnType.WRITE_CONN);
		// MyISAM is not transactional, so the increments survive the failed calls and the table
		// counts every attempt.
		dao.update("CREATE TABLE calls (n INT NOT NULL) ENGINE=MyISAM");
		dao.update("INSERT INTO calls VALUES (0)");
		dao.update("CREATE PROCEDURE deadlock_first(IN failures INT) BEGIN"
				+ " UPDATE calls SET n = n + 1;"
				+ " IF (SELECT n FROM calls) <= failures THEN"
				+ "  SIGNAL SQLSTATE '40001' SET MYSQL_ERRNO = 1213, MESSAGE_TEXT = 'Deadlock found when trying to get lock';"
				+ " END IF; END");
		return dao;
	}

	static int calls(F9JdbcDao dao) {
		int calls = dao.queryForObject("SELECT n FROM calls", (rs, rowNum) -> rs.getInt(1));
		dao.update("UPDATE calls SET n = 0");
		return calls;
	}

	@Test
	void deadlockedStatementIsRetriedUpToMaxRetries() {
		F9JdbcDao dao = daoWithDeadlockingProcedure(dbAccessService);
		// Calls 1 to 3 fail and call 4 succeeds: the first try plus three retries, matching the
		// max retries of 3 that StartTest reads.
		dao.update("CALL deadlock_first(3)");
		assertEquals(4, calls(dao));

		// With 4 failures all four attempts fail, so the deadlock is thrown and the count is again
		// 4, not 5.
		assertThrows(DeadlockLoserDataAccessException.class, () -> dao.update("CALL deadlock_first(4)"));
		assertEquals(4, calls(dao));
	}
}
