/*
 * Implementations turn an encoded string back into text, as Base64Util does.
 */
package com.bellerex.util.security;

/**
 * 加解密
 */
public interface ISecurity {
	String decryption(String str);
}
