/*
 * Null-or-blank checks and an MD5 hex digest helper.
 */
package com.elveria.jzfenxiao.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtils {

	/**
	 * null、空串或只有空白时为空
	 */
	public static boolean isObjectEmpty(Object obj) {
		// Any object is judged by its trimmed toString, so a StringBuilder holding only spaces
		// counts as empty.
		return obj == null || "".equals(obj.toString().trim());
	}

	public static boolean isObjectNotEmpty(Object obj) {
		return !isObjectEmpty(obj);
	}

	/**
	 * MD5，32位小写十六进制
	 */
	public static String string2MD5(String inStr) {
		try {
			byte[] md5Bytes = MessageDigest.getInstance("MD5").digest(inStr.getBytes(StandardCharsets.UTF_8));
			StringBuilder hexValue = new StringBuilder();
			for (byte b : md5Bytes) {
				// Masking with 0xff stops negative bytes from sign-extending, and %02x pads to two
				// digits, so the 16 digest bytes always give 32 characters.
				hexValue.append(String.format("%02x", b & 0xff));
			}
			return hexValue.toString();
		} catch (NoSuchAlgorithmException e) {
			return "";
		}
	}
}
