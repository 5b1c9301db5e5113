/*
 * Windows hardware ids, taken as the last line of the trimmed output of wmic and of vol.
 */
package com.bellerex.util.os;

import java.io.IOException;

/**
 * Windows 主机信息：CPU ID 和硬盘卷序列号
 */
public class SysInfoUtil {
	private SysInfoUtil() {
		throw new IllegalAccessError("Utility class");
	}

	public static String getCpuId() throws IOException, InterruptedException {
		// wmic prints a ProcessorId header line and then the value; after trimming, the value is
		// the last line.
		return lastLine(LinuxSysInfoUtil.run("wmic", "cpu", "get", "ProcessorId"));
	}

	/**
	 * @param drive 盘符，如 "C"
	 */
	public static String getHDId(String drive) throws IOException, InterruptedException {
		return lastLine(LinuxSysInfoUtil.run("cmd", "/c", "vol", drive + ":"));
	}

	// 命令输出的最后一行
	private static String lastLine(String output) {
		// \R splits on any line break, including CRLF. The output is already trimmed, so trailing
		// blank lines cannot hide the last value. For vol, the whole last line is returned, not
		// just the number.
		String[] lines = output.split("\\R");
		return lines[lines.length - 1].trim();
	}
}
