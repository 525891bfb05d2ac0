/*
 * Exercises CustomerVault for tenants 1 and 2 directly on the dbtest_vcc_alpha database, without a
 * Spring context. Each test first ensures the tenant's key, then adds, reads, updates or deletes
 * secrets, and checks with a plain JdbcTemplate the rows left in domain_settings, vault_data_keys
 * and vault_secrets.
 */
package com.syratec.db.vault;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.re.common.ODBCAccess;
import com.syratec.db.TestDatabases;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

class CustomerVaultTest extends TestDatabases {

	/**
	 * Both fields use the same database, so the JdbcTemplate sees what the vault wrote.
	 */
	private final ODBCAccess odbcAccess = new ODBCAccess(dataSource("dbtest_vcc_alpha"));
	private final JdbcTemplate database = new JdbcTemplate(dataSource("dbtest_vcc_alpha"));

	@Test
	void secretsAreAddedReadUpdatedAndDeleted() throws Exception {
		CustomerVault vault = new CustomerVault(1, odbcAccess);
		vault.ensureKeyExists("alpha-key");
		long id = vault.addNewSecret("p@ssw0rd");
		assertEquals("p@ssw0rd", vault.getSecret(id));
		vault.updateSecret(id, "changed");
		assertEquals("changed", vault.getSecret(id));
		vault.deleteSecret(id);
		assertNull(vault.getSecret(id));
	}

	@Test
	void keyIsMadeOncePerTenant() throws Exception {
		CustomerVault alpha = new CustomerVault(1, odbcAccess);
		alpha.ensureKeyExists("alpha-key");
		// The key id in tenant 1's domain_settings row must stay the same after a second
		// ensureKeyExists, so no new key replaces it.
		Long keyId = database.queryForObject("SELECT data_key_fk FROM domain_settings WHERE id = 1", Long.class);
		alpha.ensureKeyExists("alpha-key");
		assertEquals(keyId, database.queryForObject("SELECT data_key_fk FROM domain_settings WHERE id = 1", Long.class));

		new CustomerVault(2, odbcAccess).ensureKeyExists("beta-key");
		// Two distinct key values are expected, one for each tenant.
		assertEquals(2, database.queryForObject("SELECT COUNT(DISTINCT data_key) FROM vault_data_keys", Integer.class));
	}

	@Test
	void emptyAndUnknownSecrets() throws Exception {
		CustomerVault vault = new CustomerVault(1, odbcAccess);
		vault.ensureKeyExists("alpha-key");
		// Null and empty secrets are both refused with -1 rather than an id.
		assertEquals(-1L, vault.addNewSecret(null));
		assertEquals(-1L, vault.addNewSecret(""));
		assertNull(vault.getSecret(424242));
	}

	@Test
	void storedSecretIsNotItsText() throws Exception {
		CustomerVault vault = new CustomerVault(1, odbcAccess);
		vault.ensureKeyExists("alpha-key");
		long id = vault.addNewSecret("plain text secret");
		byte[] stored = database.queryForObject("SELECT secret FROM vault_secrets WHERE id = ?", byte[].class, id);
		// ISO-8859-1 turns every byte into one character without failing, so a plaintext copy
		// inside the stored bytes would show up as this substring.
		assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains("plain text secret"));
	}
}
