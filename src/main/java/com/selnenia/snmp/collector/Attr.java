/*
 * Configured element name and OID, plus an optional map from raw values to labels.
 */
package com.selnenia.snmp.collector;

import java.util.HashMap;

public class Attr
{
	String name = "";
	String oid = "";
	HashMap enumMap = null;
	
	public Attr(String Name, String Oid)
	{
		name = Name.trim();
		oid = Oid.trim();
	}
	
}
