/*
 * Operating-system families that OSInfoUtil reports; Others covers any os.name that does not
 * match.
 */
package com.bellerex.util.os;

/**
 * 操作系统类型
 */
public enum EPlatform {
	Windows, Linux, Mac_OS_X, Others
}
