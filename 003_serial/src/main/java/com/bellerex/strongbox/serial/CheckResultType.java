/*
 * Serial check outcomes, passed around as ordinals, so constant order matters.
 */
package com.bellerex.strongbox.serial;

/**
 * 
 * 检查结果
 *
 */
public enum CheckResultType{
	SUCCESS,NOTFIND,TIMEOUT,MATCH,EXCETPION,TIMEEXCEPTION;
	public Integer getOrdinal(){
		return ordinal();
	}
}
