/*
 * Exercises the DAO that IDBAccessService returns for each main database. On SCC main it creates a
 * table, inserts with generated keys and updates with positional and named parameters. It also
 * reads rows, checks the connection's catalog and runs one rolled-back and one committed
 * transaction through the DAO's TransactionOperations. On VCC main it reads a seeded row, and a
 * null connection type is refused.
 */
package com.syratec.db.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syratec.db.TestDatabases;
import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.exception.NullConnectionTypeException;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.db.util.DBConnType;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.test.annotation.DirtiesContext;

@SpringBootTest
@DirtiesContext
class MainDaoTest extends TestDatabases {

	private static final RowMapper<String> FIRST_COLUMN = (rs, rowNum) -> rs.getString(1);

	@Autowired
	private IDBAccessService dbAccessService;

	@Test
	void sccMainDaoWritesReadsAndRunsTransactions() {
		F9JdbcDao dao = dbAccessService.getSccMainDao(1, DBConnType.WRITE_CONN);
		dao.update("CREATE TABLE notes (id BIGINT AUTO_INCREMENT PRIMARY KEY, body VARCHAR(100))");
		long first = dao.insert("INSERT INTO notes (body) VALUES (?)", new Object[] { "first" }).getKey().longValue();
		long second = dao.insert("INSERT INTO notes (body) VALUES (?)", new Object[] { "second" }).getKey().longValue();
		// Two inserts in a row on a fresh auto-increment table get ids one apart, so this checks
		// that getKey returns each row's id.
		assertEquals(first + 1, second);

		assertEquals(1, dao.update("UPDATE notes SET body = ? WHERE id = ?", "changed", first));
		assertEquals(1, dao.update("UPDATE notes SET body = :body WHERE id = :id", Map.of("body", "named", "id", second)));
		assertEquals("changed", dao.queryForObject("SELECT body FROM notes WHERE id = ?", new Object[] { first }, FIRST_COLUMN));
		// A query that matches no row gives null here rather than an exception.
		assertNull(dao.queryForObject("SELECT body FROM notes WHERE id = ?", new Object[] { -1 }, FIRST_COLUMN));
		// The catalog is the database named in the pool's URL.
		assertEquals("dbtest_scc_main", dao.execute(connection -> connection.getCatalog()));

		// The list checked below lacks this row, which holds only if dao.update ran inside the
		// transaction that setRollbackOnly rolls back.
		dao.getTransactionOperations().executeWithoutResult(status -> {
			dao.update("INSERT INTO notes (body) VALUES ('rolled back')");
			status.setRollbackOnly();
		});
		dao.getTransactionOperations().executeWithoutResult(status -> dao.update("INSERT INTO notes (body) VALUES ('committed')"));
		// Ordered by id: the two first rows with their updated bodies, then the committed one; the
		// rolled-back row is absent.
		assertEquals(List.of("changed", "named", "committed"), dao.query("SELECT body FROM notes ORDER BY id", FIRST_COLUMN));
	}

	@Test
	void vccMainDaoQueriesVccMain() {
		F9JdbcDao dao = dbAccessService.getVccMainDao(1);
		assertEquals("alpha", dao.queryForObject("SELECT name FROM domain WHERE id = ?", new Object[] { 101 }, FIRST_COLUMN));
		assertEquals("dbtest_vcc_main", dao.execute(connection -> connection.getCatalog()));
	}

	@Test
	void nullConnectionTypeIsRefused() {
		assertThrows(NullConnectionTypeException.class, () -> dbAccessService.getSccMainDao(1, null));
	}
}
