package com.bellerex.util.os;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Windows 主机信息：CPU ID 和硬盘卷序列号
 */
public class SysInfoUtil {
	private SysInfoUtil() {
		throw new IllegalAccessError("Utility class");
	}

	public static String getCpuId() throws IOException {
		return lastLine("wmic", "cpu", "get", "ProcessorId");
	}

	/**
	 * @param drive 盘符，如 "C"
	 */
	public static String getHDId(String drive) throws IOException {
		return lastLine("cmd", "/c", "vol", drive + ":");
	}

	// 执行命令，返回输出的最后一行
	private static String lastLine(String... command) throws IOException {
		Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		try (InputStream in = process.getInputStream()) {
			String[] lines = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim().split("\\R");
			return lines[lines.length - 1].trim();
		}
	}
}
