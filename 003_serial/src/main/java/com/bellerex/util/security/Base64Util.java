/*
 * Implements ISecurity by standard Base64 decoding; input that is not valid Base64 makes the
 * decoder throw IllegalArgumentException.
 */
package com.bellerex.util.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 解码，结果按 UTF-8 转为字符串
 */
public class Base64Util implements ISecurity {
	@Override
	public String decryption(String str) {
		return new String(Base64.getDecoder().decode(str), StandardCharsets.UTF_8);
	}
}
