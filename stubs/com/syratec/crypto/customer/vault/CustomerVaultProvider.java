/*
 * Stand-in for the maker's customer vault library, which no registry serves.
 * Keeps one random AES data key per tenant (vault_data_keys, pointed at by domain_settings.data_key_fk)
 * and the tenant's secrets encrypted with it by AES/GCM, a fresh IV each time (vault_secrets).
 * Its tables come from stubs/customer_vault.sql.
 */
package com.syratec.crypto.customer.vault;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.function.Supplier;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CustomerVaultProvider {

	private static final SecureRandom RANDOM = new SecureRandom();
	private static final String TENANT_KEYS = "SELECT id FROM vault_data_keys WHERE tenant_id = ?";

	private final long tenantId;
	private final Supplier<Connection> connectionSupplier;

	CustomerVaultProvider(long tenantId, Supplier<Connection> connectionSupplier) {
		this.tenantId = tenantId;
		this.connectionSupplier = connectionSupplier;
	}

	public void generateNewDataKey(String keyName) throws SQLException, GeneralSecurityException {
		KeyGenerator generator = KeyGenerator.getInstance("AES");
		generator.init(128, RANDOM);
		Connection connection = connectionSupplier.get();
		long keyId;
		try (PreparedStatement stmt = connection.prepareStatement(
				"INSERT INTO vault_data_keys(tenant_id, name, data_key) VALUES(?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
			stmt.setLong(1, tenantId);
			stmt.setString(2, keyName);
			stmt.setBytes(3, generator.generateKey().getEncoded());
			stmt.executeUpdate();
			keyId = generatedId(stmt);
		}
		try (PreparedStatement stmt = connection.prepareStatement("UPDATE domain_settings SET data_key_fk = ? WHERE id = ?")) {
			stmt.setLong(1, keyId);
			stmt.setLong(2, tenantId);
			stmt.executeUpdate();
		}
	}

	public long addNewSecret(byte[] secret, byte[] associatedData) throws SQLException, GeneralSecurityException {
		try (PreparedStatement stmt = connectionSupplier.get().prepareStatement(
				"INSERT INTO vault_secrets(data_key_fk, iv, secret) VALUES(?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
			bindEncrypted(stmt, secret, associatedData);
			stmt.executeUpdate();
			return generatedId(stmt);
		}
	}

	public byte[] getSecret(long id, byte[] associatedData) throws SQLException, GeneralSecurityException {
		try (PreparedStatement stmt = connectionSupplier.get().prepareStatement(
				"SELECT s.iv, s.secret, k.data_key FROM vault_secrets s JOIN vault_data_keys k ON k.id = s.data_key_fk"
						+ " WHERE s.id = ? AND k.tenant_id = ?")) {
			stmt.setLong(1, id);
			stmt.setLong(2, tenantId);
			try (ResultSet rs = stmt.executeQuery()) {
				if (!rs.next()) {
					return null;
				}
				Cipher cipher = cipher(Cipher.DECRYPT_MODE, rs.getBytes("data_key"), rs.getBytes("iv"), associatedData);
				return cipher.doFinal(rs.getBytes("secret"));
			}
		}
	}

	public void updateSecret(long id, byte[] secret, byte[] associatedData) throws SQLException, GeneralSecurityException {
		try (PreparedStatement stmt = connectionSupplier.get().prepareStatement(
				"UPDATE vault_secrets SET data_key_fk = ?, iv = ?, secret = ? WHERE id = ? AND data_key_fk IN (" + TENANT_KEYS + ")")) {
			bindEncrypted(stmt, secret, associatedData);
			stmt.setLong(4, id);
			stmt.setLong(5, tenantId);
			stmt.executeUpdate();
		}
	}

	public void deleteSecret(long id) throws SQLException {
		try (PreparedStatement stmt = connectionSupplier.get().prepareStatement(
				"DELETE FROM vault_secrets WHERE id = ? AND data_key_fk IN (" + TENANT_KEYS + ")")) {
			stmt.setLong(1, id);
			stmt.setLong(2, tenantId);
			stmt.executeUpdate();
		}
	}

	/** Binds the tenant's key id, a fresh IV and the encrypted secret as the first three parameters. */
	private void bindEncrypted(PreparedStatement stmt, byte[] secret, byte[] associatedData) throws SQLException, GeneralSecurityException {
		try (PreparedStatement keyStmt = connectionSupplier.get().prepareStatement(
				"SELECT k.id, k.data_key FROM domain_settings d JOIN vault_data_keys k ON k.id = d.data_key_fk WHERE d.id = ?")) {
			keyStmt.setLong(1, tenantId);
			try (ResultSet rs = keyStmt.executeQuery()) {
				if (!rs.next()) {
					throw new IllegalStateException("No data key for tenant " + tenantId);
				}
				byte[] iv = new byte[12];
				RANDOM.nextBytes(iv);
				stmt.setLong(1, rs.getLong("id"));
				stmt.setBytes(2, iv);
				stmt.setBytes(3, cipher(Cipher.ENCRYPT_MODE, rs.getBytes("data_key"), iv, associatedData).doFinal(secret));
			}
		}
	}

	private static Cipher cipher(int mode, byte[] key, byte[] iv, byte[] associatedData) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		if (associatedData != null) {
			cipher.updateAAD(associatedData);
		}
		return cipher;
	}

	private static long generatedId(Statement stmt) throws SQLException {
		try (ResultSet keys = stmt.getGeneratedKeys()) {
			keys.next();
			return keys.getLong(1);
		}
	}
}
