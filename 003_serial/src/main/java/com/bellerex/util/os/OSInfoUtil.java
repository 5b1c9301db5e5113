/*
 * Maps the JVM's os.name to an EPlatform value by prefix.
 */
package com.bellerex.util.os;

/**
 * 操作系统信息
 */
public class OSInfoUtil {
	private OSInfoUtil() {
		throw new IllegalAccessError("Utility class");
	}

	public static EPlatform getOSname() {
		// A missing os.name falls back to an empty string and ends as Others. Lower-casing lets
		// names such as "Windows 10" or "Mac OS X" match their prefix.
		String os = System.getProperty("os.name", "").toLowerCase();
		if (os.startsWith("windows")) {
			return EPlatform.Windows;
		} else if (os.startsWith("linux")) {
			return EPlatform.Linux;
		} else if (os.startsWith("mac")) {
			return EPlatform.Mac_OS_X;
		}
		return EPlatform.Others;
	}
}
