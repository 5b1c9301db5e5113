/*
 * Static null-tolerant string checks and a whitespace remover.
 */
package com.bellerex.util.lang;

/**
 * 字符串工具
 */
public class StringUtil {
	private StringUtil() {
		throw new IllegalAccessError("Utility class");
	}

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	/**
	 * Unlike isEmpty, a string of only spaces counts as blank; trim drops characters up to U+0020
	 * from both ends.
	 */
	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}

	/**
	 * 去掉字符串中的全部空白字符
	 */
	public static String trimAll(String str) {
		// Also removes inner whitespace; for example, " a b " becomes "ab".
		return str == null ? null : str.replaceAll("\\s+", "");
	}
}
