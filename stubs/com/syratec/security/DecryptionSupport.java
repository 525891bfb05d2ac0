/*
 * Stand-in for the maker's com.syratec.security.DecryptionSupport, which no registry serves.
 * Decrypts what `printf %s 'secret' | openssl enc -aes-128-ecb -K <hex key> -base64` makes:
 * Base64, then AES/ECB/PKCS5Padding with the 128-bit key given in hex by the system property
 * db.decryption.key or the environment variable DB_DECRYPTION_KEY.
 */
package com.syratec.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class DecryptionSupport {

	private DecryptionSupport() {}

	public static String decrypt(String encrypted) {
		String hexKey = System.getProperty("db.decryption.key", System.getenv("DB_DECRYPTION_KEY"));
		if (hexKey == null || hexKey.isEmpty()) {
			throw new IllegalStateException("No decryption key: set db.decryption.key or DB_DECRYPTION_KEY");
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(hexKey), "AES"));
			byte[] plain = cipher.doFinal(Base64.getMimeDecoder().decode(encrypted));
			return new String(plain, StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Failed to decrypt", e);
		}
	}
}
