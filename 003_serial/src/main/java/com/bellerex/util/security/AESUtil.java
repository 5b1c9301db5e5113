/*
 * The same seed must be used to encrypt and decrypt. Ciphertext is carried as hex text. Each call
 * builds its own Cipher over the immutable key, so one instance needs no shared cipher state.
 */
package com.bellerex.util.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 加解密：密钥取种子 SHA-256 的前 16 字节，密文为大写十六进制
 */
public class AESUtil {
	private final SecretKeySpec key;

	public AESUtil(String seed) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
			// 16 bytes make an AES-128 key; the remaining 16 bytes of the hash are dropped.
			key = new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public String encryption(String text) {
		// ECB with PKCS5 padding: the same text and seed always give the same hex. Output is a
		// multiple of 32 hex digits; for example, 5 bytes of text pad to one 16-byte block, which
		// is 32 digits.
		return HexFormat.of().withUpperCase().formatHex(run(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * @throws IllegalArgumentException 密文不是十六进制或无法用此密钥解密
	 */
	public String decryption(String hex) {
		// parseHex throws IllegalArgumentException on odd length or non-hex characters. A wrong
		// key typically fails the padding check, which run also reports as
		// IllegalArgumentException.
		return new String(run(Cipher.DECRYPT_MODE, HexFormat.of().parseHex(hex)), StandardCharsets.UTF_8);
	}

	private byte[] run(int mode, byte[] input) {
		try {
			// A new Cipher on each call, because Cipher objects hold per-operation state.
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, key);
			return cipher.doFinal(input);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
