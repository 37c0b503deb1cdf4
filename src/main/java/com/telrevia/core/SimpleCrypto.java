package com.telrevia.core;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128/CBC encryption of short strings under a key phrase. The same key and text always give the
 * same output, so an encrypted column can be matched in a WHERE clause, and the output is lower-case
 * hex, so it can go into a URL as it is. Null stays null.
 */
public class SimpleCrypto {

	public static String encrypt(String key, String clear) throws Exception {
		if (clear == null)
			return null;
		// The output has two hex digits per cipher byte. For example, a 5-byte text pads to one
		// 16-byte block and gives 32 characters.
		byte[] enc = cipher(key, Cipher.ENCRYPT_MODE).doFinal(clear.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder(enc.length * 2);
		for (byte b : enc)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	public static String decrypt(String key, String encrypted) throws Exception {
		if (encrypted == null)
			return null;
		// This expects even-length hex. An odd trailing digit is ignored, and a non-hex pair
		// throws NumberFormatException.
		byte[] enc = new byte[encrypted.length() / 2];
		for (int i = 0; i < enc.length; i++)
			enc[i] = (byte) Integer.parseInt(encrypted.substring(i * 2, i * 2 + 2), 16);
		return new String(cipher(key, Cipher.DECRYPT_MODE).doFinal(enc), "UTF-8");
	}

	// The key phrase's SHA-256 gives the AES key (first half) and the IV (second half).
	private static Cipher cipher(String key, int mode) throws Exception {
		// The key and the IV depend only on the phrase. That is what makes equal texts encrypt to
		// equal output.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(digest, 0, 16, "AES"), new IvParameterSpec(digest, 16, 16));
		return cipher;
	}
}
