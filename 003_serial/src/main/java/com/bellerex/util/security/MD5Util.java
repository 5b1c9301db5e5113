/*
 * Hashes text to lowercase hex MD5. Every Java platform must provide MD5, so the catch only
 * satisfies the checked exception.
 */
package com.bellerex.util.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * MD5 摘要
 */
public class MD5Util {
	private MD5Util() {
		throw new IllegalAccessError("Utility class");
	}

	/**
	 * @return 字符串 UTF-8 字节的 MD5，32 位小写十六进制
	 */
	public static String getCrypt(String str) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
