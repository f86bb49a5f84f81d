/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the digest as 32 lowercase hex characters.
 */
package com.vellaza.activity.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5加密，登录时密码以MD5提交
 */
public class MD5Util {

	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	/**
	 * 得到字符串（UTF-8）的MD5值，32位小写十六进制
	 */
	public String GetMD5Code(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(str.getBytes("UTF-8"));
			char[] result = new char[digest.length * 2];
			for (int i = 0; i < digest.length; i++) {
				// Each byte gives two characters, high nibble first. Masking with 0x0f drops sign
				// extension, so byte 0xA5 (-91) gives "a" then "5".
				result[i * 2] = HEX_DIGITS[(digest[i] >> 4) & 0x0f];
				result[i * 2 + 1] = HEX_DIGITS[digest[i] & 0x0f];
			}
			return new String(result);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
