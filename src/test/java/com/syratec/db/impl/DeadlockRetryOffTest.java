/*
 * With db.max_retries set to 0, a deadlock error reaches the caller as
 * DeadlockLoserDataAccessException after a single call, shown by the call counter being 1. The
 * test reuses DeadlockRetryTest's table and procedure.
 */
package com.syratec.db.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syratec.db.TestDatabases;
import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.interfaces.IDBAccessService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.dao.DeadlockLoserDataAccessException;
import org.springframework.test.annotation.DirtiesContext;

@SpringBootTest(properties = "db.max_retries=0")
@DirtiesContext
class DeadlockRetryOffTest extends TestDatabases {

	@Autowired
	private IDBAccessService dbAccessService;

	@Test
	void noRetryWhenMaxRetriesIsZero() {
		F9JdbcDao dao = DeadlockRetryTest.daoWithDeadlockingProcedure(dbAccessService);
		// deadlock_first(1) fails only on call 1, so a single retry would have succeeded; the
		// exception and the count of 1 show that none was made.
		assertThrows(DeadlockLoserDataAccessException.class, () -> dao.update("CALL deadlock_first(1)"));
		assertEquals(1, DeadlockRetryTest.calls(dao));
	}
}
