/*
 * Derives a machine fingerprint and validates a serial against it. getMacheSerial builds the
 * fingerprint from platform-specific hardware identifiers and falls back to network MAC addresses.
 * getZhuCeMa AES-encrypts the fingerprint into the registration code shown to users, and
 * getEnMacheSerial MD5-hashes it for comparison. checkSerialNum Base64-decodes a serial, takes a
 * four-character AES key from its ends and decrypts the middle. It then parses out the fingerprint
 * hash, a Y/N trial flag, an eight-digit registration date and a day limit. getDateDifference and
 * getCal count the days used.
 */
package com.bellerex.strongbox.serial;

import com.bellerex.util.lang.StringUtil;
import com.bellerex.util.os.EPlatform;
import com.bellerex.util.os.LinuxSysInfoUtil;
import com.bellerex.util.os.OSInfoUtil;
import com.bellerex.util.os.SysInfoUtil;
import com.bellerex.util.security.AESUtil;
import com.bellerex.util.security.Base64Util;
import com.bellerex.util.security.MD5Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseUtil {

	static Logger logger = LoggerFactory.getLogger(LicenseUtil.class);

	/**
	 * A fixed key, so the registration code stays the same for a given fingerprint.
	 */
	private static final String SEED = "AESSEED_PORPRO"; // AES key

	/**
	 * 返回加密后的机器码
	 *
	 * @return 机器码的 MD5
	 */
	protected String getEnMacheSerial() {
		return MD5Util.getCrypt(getMacheSerial());
	}

	/**
	 * 返回注册码
	 * @return AES 加密后的机器码
	 */
	protected String getZhuCeMa() {
		AESUtil aes = new AESUtil(SEED);
		return aes.encryption(getMacheSerial());
	}

	/**
	 * 返回机器码
	 * Windows 取 CpuID 和 C 盘硬盘ID，Linux 取系统ID和主板ID，
	 * Mac 系统取硬件 UUID；获取失败时使用网卡 MAC 地址
	 */

	private String getMacheSerial() {
		String serial = null;
		try {
			// Branches on the EPlatform constant name; any other platform leaves serial null and
			// takes the MAC fallback.
			EPlatform enumOSname = OSInfoUtil.getOSname();
			String osname = enumOSname.name();
			if ("Windows".equals(osname)) {
				String cpuID = SysInfoUtil.getCpuId();
				String hdid = SysInfoUtil.getHDId("C");
				serial = cpuID+ hdid;
			}else if("Linux".equals(osname)){
                String sysID = LinuxSysInfoUtil.threadProcess(LinuxSysInfoUtil.linuxcmd.get("sysID"));
                String motherbordID = LinuxSysInfoUtil.threadProcess(LinuxSysInfoUtil.linuxcmd.get("motherbordID"));
                // Whitespace is stripped only when the board output contains the label, which is
                // why the label is then removed in its space-free form; the system ID is trimmed
                // only in this branch.
                if(motherbordID!=null && motherbordID.indexOf("Serial Number:") >= 0){
                    motherbordID = StringUtil.trimAll(motherbordID);
                    motherbordID = motherbordID.replaceAll("SerialNumber:","");
                    sysID = StringUtil.trimAll(sysID);
                }
                // A null lookup result is concatenated as the text "null", which is not empty, so
                // the MAC fallback is not taken.
                serial = sysID + motherbordID;
            }else if ("Mac_OS_X".equals(osname)) {
				serial = DiskUtils();
			}
		} catch (Exception e) {
			// A failure in any platform lookup is logged and falls through to the MAC fallback.
			logger.error("获取主机唯一编号发生异常",e);
		}
		if(StringUtil.isEmpty(serial)){
			serial = getMacSerial();
		}
		return serial;
	}

	// 得到机器网卡的序列号
	private String getMacSerial() {
		// Joins, in enumeration order, the addresses of every interface that is up, not loopback,
		// not virtual and not point-to-point, and whose display name lacks "virtual"; the result
		// is empty if none qualify or enumeration fails.
		StringBuilder macheSerial = new StringBuilder();
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				NetworkInterface current = interfaces.nextElement();
				byte[] mac = current.getHardwareAddress();
				if (mac == null) {
					continue; // 如果为空 屏蔽 lo0
				}
				if (!current.isUp() || current.isLoopback() || current.isVirtual()) {
					continue;
				}
				// 按16进制格式拼接MAC地址
				if (!current.isPointToPoint()) {
					StringBuilder sb = new StringBuilder();
					for (int i = 0, length = mac.length; i < length; i++) {
						// Each byte becomes two uppercase hex digits, joined by dashes, e.g.
						// {0x0A, 0x1B} gives "0A-1B".
						sb.append(String.format("%02X%s", mac[i], (i < length - 1) ? "-" : ""));
					}
					String displayName = current.getDisplayName();
					if (displayName.toLowerCase().indexOf("virtual") >= 0) {
						continue;
					}
					String macStr = sb.toString();
					macheSerial.append(macStr);
				}
			}
		} catch (Exception e) {
			logger.error("取得本机mac和ip信息发成错误。", e);
		}
		return macheSerial.toString();
	}

	/**
	 * 校验序列号
	 *
	 * @param serialNum 序列号
	 * @return 0 永远使用；1 系统未注册；2 试用期已结束；
	 *         其余为已使用天数加 3（小于 0 表示未到注册时间）
	 */
	protected int checkSerialNum(String serialNum) {
		// Today as yyyyMMdd, the end point for counting days since registration.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		String updateTime = df.format(new Date());
		Base64Util bs64 = new Base64Util();
		String sn64 = bs64.decryption(serialNum);
		// The key is the first two plus the last two characters of the decoded text, and the
		// ciphertext is everything between them, e.g. "abXXXXcd" gives key "abcd" and ciphertext
		// "XXXX".
		String randamKey = sn64.substring(0, 2) + sn64.substring(sn64.length() - 2, sn64.length());
		AESUtil aes = new AESUtil(randamKey);
		sn64 = aes.decryption(sn64.substring(2, sn64.length() - 2));
		// Fields are located from the last 'L': with 'L' at index k, the flag is at k-9, the date
		// spans k-8 to k-1, the hash is everything before k-9, and the day limit follows 'L'.
		int longTime = sn64.lastIndexOf('L');
		Pattern nums = Pattern.compile("[0-9]+");
		Pattern strs = Pattern.compile("['Y','N']");
		// The day limit must be all digits and the flag must match the character class, otherwise
		// the result is 1.
		Matcher mRegTime = nums.matcher(sn64.substring(longTime + 1, sn64.length()));
		Matcher mFlag = strs.matcher(sn64.substring(longTime - 9, longTime - 8));
		boolean flgReg = mRegTime.matches();
		boolean flgFlag = mFlag.matches();
		if (flgReg && flgFlag) {
			int howLong = Integer.parseInt(sn64.substring(longTime + 1, sn64.length()));
			String regTime = sn64.substring(longTime - 8, longTime);
			String flag = sn64.substring(longTime - 9, longTime - 8);
			String macheSerial = sn64.substring(0, longTime - 9);
			// A serial issued for a different fingerprint also returns 1.
			if (macheSerial.equals(getEnMacheSerial())) {
				if ("N".equals(flag)){
					return 0;
				}else if ("Y".equals(flag)) {
					int dateDifference = getDateDifference(regTime, updateTime);
					// Past the limit the result is 2, otherwise days used plus 3, so registration
					// today gives 3 and a date five days ahead gives -2.
					return dateDifference > howLong ?2:dateDifference + 3;
				}
			}
		}
		return 1;
	}

	/**
	 * 计算两个日期之间相差的天数
	 *
	 * @param fromDate 起始日期 yyyyMMdd
	 * @param toDate 结束日期 yyyyMMdd
	 * @return toDate 与 fromDate 相差的天数
	 */
	private static int getDateDifference(String fromDate, String toDate) {
		Calendar c1 = getCal(fromDate);
		Calendar c2 = getCal(toDate);
		// Divides the millisecond gap by 86,400,000 and truncates toward zero, so dates ten days
		// apart give 10.
		int days =  (int) ((c2.getTimeInMillis() - c1.getTimeInMillis()) / (3600 * 24 * 1000));
		return days;
	}

	private static Calendar getCal(String date) {
		Calendar cal = Calendar.getInstance();
		// clear() zeroes the time fields so only the date counts; Calendar months are zero-based,
		// hence the -1.
		cal.clear();
		cal.set(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(4, 6)) - 1,
				Integer.parseInt(date.substring(6, 8)));
		return cal;
	}
	//获取Mac系统的硬件UUID
	public String DiskUtils() throws IOException, InterruptedException {
	    String command = "system_profiler SPHardwareDataType | awk '/UUID/ { print $3; }'";
		StringBuffer output = new StringBuffer();
		Process SerNumProcess = Runtime.getRuntime().exec(command);
		BufferedReader sNumReader = new BufferedReader(new InputStreamReader(SerNumProcess.getInputStream()));
		String line = "";
		while ((line = sNumReader.readLine())!= null){
			output.append(line);
		}

		String output1 = output.toString();
		// Keeps the text after the first "UUID: " label.
		String MachineID = output1.substring(output1.indexOf("UUID: "), output1.length()).replace("UUID: ","");
		// Output is read to the end before waitFor, so the child process cannot stall on a full
		// pipe.
		SerNumProcess.waitFor();
		sNumReader.close();
		return MachineID;
	}
}
