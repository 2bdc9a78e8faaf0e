/*
 * Device protocol kinds; any Protocol value other than 'SNMP' becomes Unknown.
 */
package com.selnenia.snmp.collector;

public enum Protocol 
{
	SNMP,
	Unknown
}
