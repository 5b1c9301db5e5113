/*
 * Decides whether this machine holds a usable product serial and reports the outcome as a
 * CheckResultType ordinal. The constructor looks up the serial once. It tries an environment
 * variable whose name is derived from this machine's registration code, then the YAML
 * configuration. checkResult passes that cached serial to LicenseUtil.checkSerialNum and maps the
 * integer code it returns onto a result. On every path other than success it logs Base64-decoded
 * messages and the registration code. dnCodeToUTF8 exposes the same Base64 decoding so CheckResult
 * can build its message table.
 */
package com.bellerex.strongbox.serial;

import com.bellerex.util.lang.StringUtil;
import com.bellerex.util.security.Base64Util;
import com.bellerex.util.security.ISecurity;
import com.bellerex.util.security.MD5Util;
import com.bellerex.util.yaml.YamlUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckProduct {
	private String productSerialNumber;
	private final Base64Util bs64 = new Base64Util();
	/**
	 * Uses a fixed logger name rather than the class name, so output goes wherever that named
	 * logger is configured.
	 */
	private final Logger logger = LoggerFactory.getLogger("MybatisLogger");

	public CheckProduct() {
		// 获取环境变量
		String crypt = MD5Util.getCrypt(new LicenseUtil().getZhuCeMa());
		// The variable name is "lic_" plus the MD5 of the AES registration code, so each machine
		// looks up its own variable; checkResult logs this same name when no serial is found.
		productSerialNumber = System.getenv("lic_" + crypt);
		// Blank counts as missing, so an empty or whitespace-only variable falls back to the
		// configuration value.
		if (StringUtil.isBlank(productSerialNumber)){
			//在配置文件获取
			productSerialNumber = YamlUtil.getValue("productSerialNumber");
		}
	}
	/**
	 * 获取序列号
	 * @return 环境变量或配置文件中的序列号
	 */
	private String getSerialInClasses() {
		return productSerialNumber;
	}

	/**
	 * 检查结果
	 *
	 * @return CheckResultType 的序号
	 */
	public Integer checkResult() {
		LicenseUtil sn = new LicenseUtil();
		String serial = getSerialInClasses();
		// Every message is stored Base64-encoded and is decoded again on each call.
		String sysTipSerialNotFind = bs64
				.decryption("5pyq5Y+R546w5bqP5YiX5Y+3");
		String sysTipSerialWrong = bs64.decryption("5peg5pWI5bqP5YiX5Y+3");
		String sysTipSerialTimeOut = bs64.decryption("6K+V55So5pyf5bey57uT5p2f");
		String sysTipSerialWhere = bs64.decryption(
				"6K+36K6/6Zeu57O757uf5rOo5YaM6aG16Z2iLOS+neeFp+ezu+e7n+aPkOekuui" +
				"/m+ihjOezu+e7n+azqOWGjOOAguS6jOasoeW8gOWPkeS6uuWRmOmcgOaJi+WKqOWwh" +
				"uS6p+WTgeW6j+WIl+WPt+Whq+WFpeW3peS9nOWMuumXtGJvb3RzdHJhcC55bWzmlofku" +
				"7bkuK0=");
		String sysTipNotRegest = bs64.decryption("57O757uf5pyq5rOo5YaM");
		String sysTipTimeWrong = bs64.decryption("57O757uf5pe25pWI5byC5bi4");
		String serialNum = bs64.decryption("5pys5py65rOo5YaM56CB5Li6");
		String serialEvn = bs64.decryption("546v5aKD5Y+Y6YeP5Lit6YWN572u");
		try {
			// With no serial, the method logs the registration code and the variable name an
			// operator must set, and returns NOTFIND.
			if (StringUtil.isEmpty(serial)) {
				logger.info(sysTipSerialNotFind);
				logger.info(sysTipSerialWhere);
				logger.info(serialNum + new LicenseUtil().getZhuCeMa());
				logger.info(serialEvn + ":lic_"+ MD5Util.getCrypt(new LicenseUtil().getZhuCeMa()));
				return CheckResultType.NOTFIND.getOrdinal();
			}
			 // checkSerialNum returns 0 for permanent, 1 for unreadable or belonging to another
			 // machine, 2 for an expired trial, a negative value when the registration date is
			 // ahead of today, and otherwise days used plus 3.
			 int checkResult = sn.checkSerialNum(serial);
			if (checkResult == 1) {
				logger.info(sysTipNotRegest);
				logger.info(sysTipSerialWhere);
				logger.info(serialNum + new LicenseUtil().getZhuCeMa());
				// Code 1 maps to MATCH, not SUCCESS: the serial failed the format check or was
				// issued for a different fingerprint.
				return CheckResultType.MATCH.getOrdinal();
			} else if (checkResult == 2) {
				logger.info(sysTipSerialTimeOut);
				logger.info(sysTipSerialWhere);
				logger.info(serialNum + new LicenseUtil().getZhuCeMa());
				return CheckResultType.TIMEOUT.getOrdinal();
			} else if (checkResult < 0) { // 未到注册时间异常
				logger.info(sysTipTimeWrong);
				logger.info(sysTipSerialWhere);
				logger.info(serialNum + new LicenseUtil().getZhuCeMa());
				return CheckResultType.TIMEEXCEPTION.getOrdinal();
			}
			// 0 为永久使用，其余为试用期内
			return CheckResultType.SUCCESS.getOrdinal();
		} catch (Exception e) {
			// An exception while decoding or parsing, such as a decoded serial too short for the
			// substring offsets, becomes EXCETPION instead of propagating.
			logger.error("", e);
			logger.info(sysTipSerialWrong);
			logger.info(sysTipSerialWhere);
			logger.info(serialNum + new LicenseUtil().getZhuCeMa());
			return CheckResultType.EXCETPION.getOrdinal();
		}

	}

	/**
	 * A second Base64 instance, typed as ISecurity and used only by dnCodeToUTF8.
	 */
	private ISecurity sec = new Base64Util();

	/**
	 * 解码
	 * @param oldStr Base64 字符串
	 * @return 解码后的字符串，失败返回 null
	 */
	public String dnCodeToUTF8(String oldStr) {
		try {
			return sec.decryption(oldStr);
		} catch (Exception e1) {
			logger.error("" ,e1);
		}
		// Returns null on failure, so CheckResult can end up storing null messages.
		return null;
	}

}
