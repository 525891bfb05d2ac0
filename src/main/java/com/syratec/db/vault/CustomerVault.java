/*
 * Stores, reads, updates and deletes one tenant's secrets, passing them as UTF-8 strings and
 * identifying them by numeric id. Each public method runs its work through odbcAccess.execute.
 * Inside that call it builds a new vault provider bound to the tenant and to the connection
 * execute supplied.
 */
package com.syratec.db.vault;

import com.syratec.crypto.customer.vault.CustomerVaultProvider;
import com.syratec.crypto.customer.vault.CustomerVaultProviderFactory;
import com.re.common.ODBCAccess;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class CustomerVault {

	private final long tenantId;
	private final ODBCAccess odbcAccess;

	public CustomerVault(long tenantId, ODBCAccess odbcAccess) {
		this.tenantId = tenantId;
		this.odbcAccess = odbcAccess;
	}

	private byte[] toBytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private String fromBytes(byte[] b) {
		return new String(b, StandardCharsets.UTF_8);
	}

	/**
	 * The supplier returns the same connection each time it is called, so the provider works on
	 * the connection of the current execute call.
	 */
	private CustomerVaultProvider createCustomerVault(Connection connection) {
		return CustomerVaultProviderFactory.create(tenantId, () -> connection);
	}

	public String getSecret(long id) throws Exception {
		return odbcAccess.execute(connection -> {
			// A null result from the provider becomes null here and is not decoded.
			byte[] bSecret = createCustomerVault(connection).getSecret(id, null);
			if (bSecret == null) {
				return null;
			}
			return fromBytes(bSecret);
		});

	}

	public void deleteSecret(long id) throws Exception {
		odbcAccess.execute(connection -> {
			createCustomerVault(connection).deleteSecret(id);
			return null;
		});
	}

	public void ensureKeyExists(String keyName) throws Exception {
		odbcAccess.execute(connection -> {
			// A row for this tenant with a non-null data_key_fk means a data key already exists,
			// so nothing more is done.
			try (PreparedStatement stmt = connection.prepareStatement("SELECT id FROM domain_settings WHERE id = ? AND data_key_fk IS NOT NULL")) {
				stmt.setLong(1, tenantId);
				try (ResultSet rs = stmt.executeQuery()) {
					if (rs.next()) {
						return null;
					}
				}
			}

			// Data keys don't exist yet: insert into domain settings and create a new data key.
			try (PreparedStatement stmt = connection.prepareStatement("INSERT INTO domain_settings(id) VALUES(?)")) {
				stmt.setLong(1, tenantId);
				// A new data key is generated only when the insert added a row.
				if (stmt.executeUpdate() > 0) {
					createCustomerVault(connection).generateNewDataKey(keyName);
				}
			}
			return null;
		});
	}

	public long addNewSecret(String secret) throws Exception {
		// Null or empty secrets are not stored, and -1 is returned instead of an id.
		if (secret == null || secret.isEmpty()) {
			return -1L;
		}
		return odbcAccess.execute(connection -> createCustomerVault(connection).addNewSecret(toBytes(secret), null));
	}

	public void updateSecret(long secretId, String newSecretValue) throws Exception {
		odbcAccess.execute(connection -> {
			// The new value is stored as its UTF-8 bytes under the existing secret id.
			createCustomerVault(connection).updateSecret(secretId, toBytes(newSecretValue), null);
			return null;
		});
	}
}
