/*
 * Turns a password into an AES key and builds ciphers from it for encryption or decryption.
 * Callers create the key, then a cipher in the wanted mode, and then pass data to crypt.
 */
package com.midavel.tools.crypto;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;

public class CryptoUtils {
	public enum CipherMode {
		ENCRYPT(Cipher.ENCRYPT_MODE),
		DECRYPT(Cipher.DECRYPT_MODE);

		/**
		 * The javax.crypto constant that Cipher.init takes.
		 */
		private final int mode;

		CipherMode(int mode) {
			this.mode = mode;
		}
	}

	/**
	 * A 256-bit AES key: the SHA-256 digest of the password's UTF-8 bytes.
	 */
	public static SecretKeySpec createSecretKeySpecAES256(String password) {
		// The digest is 32 bytes, so the AES key is 256 bits.
		return new SecretKeySpec(DigestUtils.sha256(password), "AES");
	}

	public static Cipher createCipherAES256(CipherMode mode, SecretKeySpec key)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(mode.mode, key);
		return cipher;
	}

	public static byte[] crypt(Cipher cipher, byte[] data) throws BadPaddingException, IllegalBlockSizeException {
		// doFinal handles the whole array in one call, so each call is a complete operation on the
		// cipher.
		return cipher.doFinal(data);
	}
}
