/*
 * Gives each test class that extends it a fresh set of schemas on the local server. Before the
 * class, every database in the table is dropped if left over, created with utf8mb4 and filled by
 * its scripts in order. After the class, all of them are dropped again. The tenant schemas have no
 * scripts and start empty. dataSource returns a plain driver-manager DataSource logged in as root
 * for one schema, and the tests use it for setup of their own.
 */
package com.syratec.db;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * Creates the test databases on the local MariaDB before a test class, and drops them after it:
 * SCC main, VCC main, the tenants' SCC schemas and the VCC customer databases.
 */
public abstract class TestDatabases {

	public static final String SERVER_URL = "jdbc:mysql://127.0.0.1:3306/";

	/**
	 * One row per database: the name first, then the classpath scripts run against it in the
	 * listed order, schema before data.
	 */
	private static final String[][] DATABASES = {
			{ "dbtest_scc_main", "classpath:db/scc_main.sql", "classpath:data/scc_main_rows.sql" },
			{ "dbtest_vcc_main", "classpath:db/vcc_main.sql", "classpath:data/vcc_main_rows.sql" },
			{ "dbtest_tenant_alpha" }, { "dbtest_tenant_beta" }, { "dbtest_tenant_delta" },
			{ "dbtest_vcc_alpha", "classpath:db/vcc_customer.sql", "classpath:customer_vault.sql" },
			{ "dbtest_vcc_beta", "classpath:db/vcc_customer.sql", "classpath:customer_vault.sql" } };

	public static DataSource dataSource(String database) {
		return new DriverManagerDataSource(SERVER_URL + database, "root", "");
	}

	@BeforeAll
	static void createDatabases() {
		// Only the server URL with no schema, so these statements act on the server as a whole.
		JdbcTemplate server = new JdbcTemplate(dataSource(""));
		for (String[] database : DATABASES) {
			// Dropping first clears a schema left over by an earlier run that stopped before its
			// cleanup.
			server.execute("DROP DATABASE IF EXISTS " + database[0]);
			server.execute("CREATE DATABASE " + database[0] + " CHARACTER SET utf8mb4");
			ResourceDatabasePopulator populator = new ResourceDatabasePopulator();
			for (int i = 1; i < database.length; i++) {
				populator.addScript(new DefaultResourceLoader().getResource(database[i]));
			}
			// A row with only a name adds no scripts, so the populator runs no statements and the
			// schema stays empty.
			populator.execute(dataSource(database[0]));
		}
	}

	@AfterAll
	static void dropDatabases() {
		JdbcTemplate server = new JdbcTemplate(dataSource(""));
		for (String[] database : DATABASES) {
			server.execute("DROP DATABASE IF EXISTS " + database[0]);
		}
	}
}
