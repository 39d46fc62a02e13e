/*
 * Converts between text, bytes and upper-case hex, and decrypts hex strings with AES. decrypt
 * chains the steps: the key string is hashed with MD5 into an AES key, the hex input becomes
 * bytes, and the decrypted bytes become a String in the platform default charset.
 */
package com.calteto.laradiola;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {
	/**
	 * The text is encoded with the platform default charset before being turned into hex.
	 */
	public static String toHexString(String text) {
		return bytesToHex(text.getBytes());
	}

	public static String decrypt(String key, String encrypted) throws InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		byte[] aesKey = deriveAesKey(key.getBytes());
		byte[] encryptedBytes = hexToBytes(encrypted);
		byte[] dec = aesDecrypt(aesKey, encryptedBytes);
		return new String(dec);
	}

	private static final String hexStr = "0123456789ABCDEF";

	private static byte[] aesDecrypt(byte[] key, byte[] message) throws InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		SecretKeySpec theKey = new SecretKeySpec(key, "AES");
		Cipher aes = Cipher.getInstance("AES");
		aes.init(Cipher.DECRYPT_MODE, theKey);
		return aes.doFinal(message);
	}

	public static String hexToText(String data) {
		byte[] bytes = hexToBytes(data);
		return new String(bytes);
	}

	/**
	 * MD5 always produces 16 bytes, so the result is a 128-bit AES key no matter how long the key
	 * string is.
	 */
	private static byte[] deriveAesKey(byte[] key) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		byte[] digest = md.digest(key);
		return new SecretKeySpec(digest, "AES").getEncoded();
	}

	/**
	 * Reads two characters per byte, and a trailing odd character is ignored. A pair that is not
	 * hex throws NumberFormatException. For "0AFF", "0A" gives 10 and "FF" gives 255, which is
	 * stored as byte -1.
	 */
	public static byte[] hexToBytes(String data) {
		int bytes = data.length() / 2;
		byte[] b = new byte[bytes];
		for (int i = 0; i < bytes; i++) {
			String ss = data.substring(2 * i, 2 * i + 2);
			int decimalValue = Integer.valueOf(ss, 16);
			b[i] = (byte) decimalValue;
		}
		return b;
	}

	public static String bytesToHex(byte[] buf) {
		if (buf == null)
			return "";
		StringBuffer result = new StringBuffer(2 * buf.length);

		for (int i = 0; i < buf.length; i++) {
			appendHexByte(result, buf[i]);
		}

		return result.toString();
	}

	/**
	 * Masking with 15 after the shift handles negative bytes: for -1, both (b >> 4) & 15 and b &
	 * 15 are 15, giving "FF".
	 */
	private static void appendHexByte(StringBuffer sb, byte b) {
		sb.append(hexStr.charAt((b >> 4) & 15)).append(hexStr.charAt(b & 15));
	}
}
