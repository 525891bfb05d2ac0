/*
 * Checks how datasource settings reach the pools. SCC main comes only from datasources.*
 * properties, since the db.* main URLs are emptied. VCC main comes only from a
 * DatasourcesConfigurer bean that puts an entry into the map it is handed. The test then checks
 * the bound and filled-in values, that the password was decrypted and used to log in, and that VCC
 * main got a pool gauge.
 */
package com.syratec.db.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.syratec.db.TestDatabases;
import com.syratec.db.interfaces.DatasourceType;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.db.util.DBConnType;

import io.micrometer.core.instrument.MeterRegistry;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.annotation.DirtiesContext;

/**
 * SCC main is configured only under datasources.*, with an encrypted password; VCC main only by a configurer.
 */
@SpringBootTest(properties = { "db.primary_url=", "db.five9_primary_url=",
		"datasources.scc.type=SCC_MAIN",
		"datasources.scc.url=jdbc:mysql://127.0.0.1:3306/dbtest_scc_main",
		"datasources.scc.username=dbtest_user",
		// printf %s 's3cret' | openssl enc -aes-128-ecb -K 000102030405060708090a0b0c0d0e0f -base64
		"datasources.scc.encrypted-password=u3uzuJ8eWEt07Q+QI9jNpt==",
		"datasources.scc.max-active=5" })
@DirtiesContext
class DatasourcesSettingsTest extends TestDatabases {

	@TestConfiguration
	static class VccMainConfigurer {
		@Bean
		DatasourcesConfigurer vccMainConfigurer() {
			// Adds VCC main to the settings map under the name "vcc"; its URL uses localhost,
			// which is the host that later shows up in the pool's gauge tag.
			return datasources -> {
				DatabaseAccess vccMain = new DatabaseAccess();
				vccMain.setType(DatasourceType.VCC_MAIN);
				vccMain.setUrl("jdbc:mysql://localhost:3306/dbtest_vcc_main");
				vccMain.setUsername("root");
				vccMain.setPassword("");
				datasources.put("vcc", vccMain);
			};
		}
	}

	@Autowired
	private DatasourcesConfiguration datasourcesConfiguration;

	@Autowired
	private IDBAccessService dbAccessService;

	@Autowired
	private MeterRegistry meterRegistry;

	@BeforeAll
	static void createUserAndKey() {
		JdbcTemplate server = new JdbcTemplate(dataSource(""));
		// Runs after the superclass has created the schemas, so the grant finds dbtest_scc_main.
		// CREATE OR REPLACE copes with a user left behind by an earlier run. The user is granted
		// rights on SCC main only.
		server.execute("CREATE OR REPLACE USER dbtest_user IDENTIFIED BY 's3cret'");
		server.execute("GRANT ALL ON dbtest_scc_main.* TO dbtest_user");
		// The key is set as the db.decryption.key system property, which is where the test expects
		// the password decryption to find it.
		System.setProperty("db.decryption.key", "000102030405060708090a0b0c0d0e0f");
	}

	@AfterAll
	static void dropUserAndKey() {
		new JdbcTemplate(dataSource("")).execute("DROP USER dbtest_user");
		System.clearProperty("db.decryption.key");
	}

	@Test
	void datasourcesAreBoundDefaultedAndDecrypted() {
		// The test expects maxActive from the property, minIdle filled in as 1, and the decrypted
		// password in place of the encrypted one, which is cleared.
		DatabaseAccess sccMain = datasourcesConfiguration.getByType(DatasourceType.SCC_MAIN);
		assertEquals(5, sccMain.getMaxActive());
		assertEquals(1, sccMain.getMinIdle());
		assertEquals("s3cret", sccMain.getPassword());
		assertNull(sccMain.getEncryptedPassword());
		// CURRENT_USER() returns user@host of the matched account, and '%' is the host part of a
		// user created without one. This shows the pool logs in as dbtest_user with the decrypted
		// password.
		assertEquals("dbtest_user@%", dbAccessService.getSccMainDao(1, DBConnType.READ_CONN)
				.queryForObject("SELECT CURRENT_USER()", (rs, rowNum) -> rs.getString(1)));

		// the configurer ran before the defaults were filled in
		assertEquals(101, datasourcesConfiguration.getByType(DatasourceType.VCC_MAIN).getMaxActive());
		assertEquals("alpha", dbAccessService.getVccMainDao(1)
				.queryForObject("SELECT name FROM domain WHERE id = 101", (rs, rowNum) -> rs.getString(1)));
		// The gauge is tagged with the pool's type and the host, port and database name parsed
		// from the configurer's URL; get(...).gauge() throws if no such meter exists.
		assertNotNull(meterRegistry.get("db.connections.active")
				.tag("pool", "VCC_MAIN[host:localhost, port:3306, dbName:dbtest_vcc_main]").gauge());

		// SCC customer has no datasources.* entry here, so maxActive 8 and user root match the
		// db.* settings, whose maxActive StartTest reads as 8.
		DatabaseAccess sccCustomer = datasourcesConfiguration.getByType(DatasourceType.SCC_CUSTOMER);
		assertEquals(8, sccCustomer.getMaxActive());
		assertEquals("root", sccCustomer.getUsername());
	}
}
