/*
 * Builds a map from each CheckResultType ordinal to a readable message, so the integer from
 * CheckProduct.checkResult can be turned into text. Each call constructs a CheckProduct only to
 * reach its decoder, and that also re-reads the environment and configuration. A message that
 * fails to decode is stored as null.
 */
package com.bellerex.strongbox.serial;

import java.util.HashMap;
import java.util.Map;

public class CheckResult {
	private CheckResult(){
		// Throwing here keeps the class usable only through its static method.
		throw new IllegalAccessError("Utility class");
	}
	public static Map<Integer, String> resultType() {
		CheckProduct check = new CheckProduct();
		Map<Integer, String> type = new HashMap<Integer, String>();
		type.put(CheckResultType.SUCCESS.getOrdinal(),
				check.dnCodeToUTF8("5rOo5YaM5oiQ5Yqf"));
		type.put(CheckResultType.NOTFIND.getOrdinal(),
				check.dnCodeToUTF8("5pyq5Y+R546w5bqP5YiX5Y+3"));
		type.put(CheckResultType.TIMEOUT.getOrdinal(),
				check.dnCodeToUTF8("6K+V55So5pyf5bey57uT5p2f"));
		type.put(CheckResultType.MATCH.getOrdinal(),
				check.dnCodeToUTF8("57O757uf5pyq5rOo5YaM"));
		type.put(CheckResultType.EXCETPION.getOrdinal(),
				check.dnCodeToUTF8("5peg5pWI55qE5bqP5YiX5Y+3"));
		type.put(CheckResultType.TIMEEXCEPTION.getOrdinal(),
				check.dnCodeToUTF8("57O757uf5pe25pWI5byC5bi4"));
		return type;
	}

}
