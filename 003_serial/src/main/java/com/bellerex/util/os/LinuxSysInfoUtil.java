/*
 * Runs commands and returns their trimmed standard output. The map holds shell command lines for
 * the system UUID and the baseboard serial number. run is shared with SysInfoUtil, which calls
 * programs directly without a shell.
 */
package com.bellerex.util.os;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Linux 主机信息：系统ID和主板序列号
 */
public class LinuxSysInfoUtil {
	/**
	 * Public, mutable static map. The entries are shell command lines, and the baseboard entry
	 * relies on a pipe into grep.
	 */
	public static final Map<String, String> linuxcmd = new HashMap<>();

	static {
		linuxcmd.put("sysID", "dmidecode -s system-uuid");
		linuxcmd.put("motherbordID", "dmidecode -t baseboard | grep 'Serial Number:'");
	}

	private LinuxSysInfoUtil() {
		throw new IllegalAccessError("Utility class");
	}

	/**
	 * 执行命令
	 * @return 命令的标准输出（去掉首尾空白）
	 */
	public static String threadProcess(String cmd) throws IOException, InterruptedException {
		// Going through sh -c lets the command use pipes, such as the grep in the baseboard entry.
		return run("sh", "-c", cmd);
	}

	// 执行命令（不经 shell），返回标准输出（去掉首尾空白）
	static String run(String... command) throws IOException, InterruptedException {
		// stderr is discarded, so a failing command returns its stdout, which may be empty, rather
		// than throwing.
		Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		try (InputStream in = process.getInputStream()) {
			// All output is read before waitFor, so a process with a lot of output cannot block on
			// a full pipe; the exit code is never checked.
			String output = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			process.waitFor();
			return output.trim();
		}
	}
}
