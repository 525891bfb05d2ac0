/*
 * Creates and fills the sample databases before Spring starts, then, as a command-line runner,
 * calls each DAO getter of the injected IDBAccessService and prints one aligned line per result.
 * createDatabases runs ahead of SpringApplication.run so that the databases exist before any bean
 * touches them. The run method goes through the SCC main and customer DAOs, the VCC main and
 * customer DAOs, the tenant info manager and a customer vault, and ends with a tenant id that has
 * no datasource. SpringApplication.exit closes the context after run returns, and System.exit ends
 * the JVM with the exit code it returns.
 */
package com.syratec.example;

import com.re.common.ODBCAccess;
import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.exception.NoDataSourceFoundException;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.db.scc.SccTenantInfoManager;
import com.syratec.db.util.DBConnType;
import com.syratec.db.vault.CustomerVault;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * An application that takes the library in: it creates its databases on the local MariaDB from the schemas
 * that ship with the library, calls each kind of DAO once, prints what came back, and ends.
 */
@SpringBootApplication(scanBasePackages = "com.syratec.db", exclude = DataSourceAutoConfiguration.class)
public class ExampleApplication implements CommandLineRunner {

	private static final String SERVER_URL = "jdbc:mysql://127.0.0.1:3306/";
	/**
	 * Maps each row to its first column as a string, for the single-column queries below.
	 */
	private static final RowMapper<String> TEXT = (rs, rowNum) -> rs.getString(1);

	@Autowired
	private IDBAccessService dbAccessService;

	public static void main(String[] args) {
		createDatabases();
		System.exit(SpringApplication.exit(SpringApplication.run(ExampleApplication.class, args)));
	}

	private static DataSource dataSource(String database) {
		// Opens a new connection for each request with no pool, which is enough for the setup
		// statements and the vault.
		return new DriverManagerDataSource(SERVER_URL + database, "root", "");
	}

	private static void createDatabases() {
		// Points at the server URL alone, because the target databases may not exist yet.
		JdbcTemplate server = new JdbcTemplate(dataSource(""));
		// Each database is dropped and recreated, so every run starts from empty tables; utf8mb4
		// lets the notes insert store its surrogate-pair character.
		for (String database : new String[] { "example_scc_main", "example_vcc_main", "example_acme", "example_initech", "example_vcc_acme" }) {
			server.execute("DROP DATABASE IF EXISTS " + database);
			server.execute("CREATE DATABASE " + database + " CHARACTER SET utf8mb4");
		}
		// Each populator runs the library schema before the example rows, so the rows find their
		// tables.
		new ResourceDatabasePopulator(new ClassPathResource("db/scc_main.sql"), new ClassPathResource("example/scc_main_rows.sql"))
				.execute(dataSource("example_scc_main"));
		new ResourceDatabasePopulator(new ClassPathResource("db/vcc_main.sql"), new ClassPathResource("example/vcc_main_rows.sql"))
				.execute(dataSource("example_vcc_main"));
		new ResourceDatabasePopulator(new ClassPathResource("db/vcc_customer.sql"), new ClassPathResource("customer_vault.sql"))
				.execute(dataSource("example_vcc_acme"));
	}

	private static void print(String call, Object result) {
		// Left-aligns the label in 62 columns so the arrows line up.
		System.out.printf("%-62s -> %s%n", call, result);
	}

	private static String where(F9JdbcDao dao) {
		// Shows which host URL and catalog a DAO's connection actually reaches, which tells where
		// a tenant was routed.
		return dao.execute(connection -> connection.getMetaData().getURL() + " database " + connection.getCatalog());
	}

	@Override
	public void run(String... args) throws Exception {
		print("getSccMainDao(1): tenants", dbAccessService.getSccMainDao(1, DBConnType.READ_CONN)
				.query("SELECT name FROM tenants ORDER BY id", TEXT));
		print("getSccCustomerDao(1), acme on cluster 1", where(dbAccessService.getSccCustomerDao(1, DBConnType.READ_CONN)));
		print("getSccCustomerDao(2), globex on no cluster", where(dbAccessService.getSccCustomerDao(2, DBConnType.READ_CONN)));
		print("getSccCustomerDao(3), initech on main cluster 9", where(dbAccessService.getSccCustomerDao(3, DBConnType.READ_CONN)));
		print("getSccCustomerClusterDao(1)", where(dbAccessService.getSccCustomerClusterDao(1)));
		print("getVccMainDao(1): domains", dbAccessService.getVccMainDao(1).query("SELECT name FROM domain", TEXT));

		F9JdbcDao vccCustomer = dbAccessService.getVccCustomerDao(1);
		// The CREATE TABLE only succeeds because createDatabases dropped this database at
		// start-up.
		vccCustomer.update("CREATE TABLE notes (id BIGINT AUTO_INCREMENT PRIMARY KEY, body VARCHAR(100))");
		// insert returns the generated key, here the auto-increment id of the new row, which the
		// query below reads back.
		long noteId = vccCustomer.insert("INSERT INTO notes (body) VALUES (?)", new Object[] { "hello \uD83C\uDF0D" }).getKey().longValue();
		print("getVccCustomerDao(1), acme", where(vccCustomer));
		print("  insert of 'hello \uD83C\uDF0D', then its query", "note " + noteId + ": "
				+ vccCustomer.queryForObject("SELECT body FROM notes WHERE id = ?", new Object[] { noteId }, TEXT));

		print("SccTenantInfoManager.getTenantInfo(1)", SccTenantInfoManager.getInstance().getTenantInfo(1));
		print("SccTenantInfoManager.getTenantIdByDomainId(1002)", SccTenantInfoManager.getInstance().getTenantIdByDomainId(1002));

		// Built straight over a non-pooled datasource of example_vcc_acme rather than through
		// dbAccessService; the key is ensured first, then a secret is stored and read back by its
		// id.
		CustomerVault vault = new CustomerVault(1, new ODBCAccess(dataSource("example_vcc_acme")));
		vault.ensureKeyExists("acme-key");
		long secretId = vault.addNewSecret("open sesame");
		print("CustomerVault(1).addNewSecret, getSecret(" + secretId + ")", vault.getSecret(secretId));

		// Only NoDataSourceFoundException is caught and printed; any other exception propagates
		// out of run.
		try {
			dbAccessService.getSccCustomerDao(99, DBConnType.READ_CONN);
		} catch (NoDataSourceFoundException e) {
			print("getSccCustomerDao(99), a tenant that does not exist", e.getClass().getSimpleName() + ": " + e.getMessage());
		}
	}
}
