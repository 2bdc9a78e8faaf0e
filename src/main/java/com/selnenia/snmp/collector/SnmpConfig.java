/*
 * Parses a device's config block text into three lists that SnmpCollector reads directly: loose
 * OIDs as Attr, GROUP blocks as SnmpOIDs and TABLE blocks as SnmpTable. Parsing is a single pass
 * over the lines in IsolateTables. GetAttr turns each 'name=oid' line into an Attr, and GetEnumMap
 * reads its ENUM braces. Order within each list follows the text.
 */
package com.selnenia.snmp.collector;

import java.util.ArrayList;
import java.util.HashMap;

public class SnmpConfig
{
    ArrayList oidList      = new ArrayList();
    ArrayList tableList    = new ArrayList();
    ArrayList groupList = new ArrayList();
    
    public SnmpConfig(String cfg)
    {
    	BuildConfig(cfg);
    }
    
    private void BuildConfig(String cfg)
    {
    	IsolateTables(cfg);		    	
    }
    
    /**
     * Lines look like "name=oid", optionally followed by "ENUM {raw=label,...}". "TABLE name {" or
     * "GROUP name {" opens a block that ends at a line that is exactly "}"; the "{" may also stand
     * alone on the next line. A WHERE clause follows the name, e.g. "TABLE Disks WHERE Status==3 {".
     */
    private void IsolateTables(String cfgText)
    {
    	String[] lines = null;
    	// Splits on LF or CRLF; DeviceConfig has already trimmed each line and dropped blank ones.
    	lines = cfgText.split("\\r?\\n");
    	for (int i=0; i<lines.length; i++)
		{
    		String tableStr = "";
    		String groupStr = "";
    		String whereClause = ""; 
    		String temp = lines[i];
    		
		    // Handle tables config
		    if (temp.startsWith("TABLE"))
		    {
		    	String tName = "";
		    	if (temp.contains("WHERE"))
		    	{
		    		int wid = temp.indexOf("WHERE");
		    		if (wid > 0)
		    		{
		    			// 5 is the length of 'TABLE'. For example, 'TABLE Disks WHERE Status==3 {'
		    			// gives the name 'Disks' and, from five past WHERE, the clause
		    			// 'Status==3'. Indices found before the trim stay valid because the line
		    			// is already trimmed.
		    			tName = temp.substring(5,wid).trim();
		    			temp = temp.trim();
		    			// Drops a trailing '{'.
		    			whereClause = temp.substring(wid+5, temp.endsWith("{") ? temp.length() - 1 : temp.length()).trim(); 
		    		}
		    	}
		    	else
		    	{
			    	int idx = temp.indexOf('{');
			    	// Without '{' on the line, the name runs to the end and the brace is expected
			    	// alone on the next line.
			    	if (idx < 0) { idx = temp.length(); }
			    	tName = temp.substring(5, idx);
			    	tName = tName.trim();
		    	}
		    	
		    	SnmpTable table = new SnmpTable();
		    	table.TableName = tName;

		    	if (whereClause.length() > 0) { table.whereClause = whereClause; }
		    	
		    	// The block body starts on the next line, after a lone "{" line if there is one, and
		    	// every block must end with a "}" line.
		    	i++;
		    	temp = lines[i];
		    	if (temp.equals("{")) { i++; temp = lines[i]; }
		    	while (!temp.equals("}"))
		    	{
		    		i++;
		    		tableStr += temp + "\n";
		    		
		    		// Body lines are read as 'name=oid'; for a line without '=', GetAttr returns
		    		// null and that null is what gets added.
		    		Attr att = GetAttr(temp);
		    		table.addOID(att);
		    		
		    		temp = lines[i];	
		    	}
		    	
		    	tableList.add(table);
		    }
		    else if (temp.startsWith("GROUP"))
		    {
		    	String gName = "";
		    	if (temp.contains("WHERE"))
		    	{
		    		int wid = temp.indexOf("WHERE");
		    		if (wid > 0)
		    		{
		    			// Same parsing as for tables; 'GROUP' is also five characters long.
		    			gName = temp.substring(5,wid).trim();
		    			temp = temp.trim();
		    			whereClause = temp.substring(wid+5, temp.endsWith("{") ? temp.length() - 1 : temp.length()).trim(); 
		    		}
		    	}
		    	else
		    	{
			    	int idx = temp.indexOf('{');
			    	if (idx < 0) { idx = temp.length(); }
			    	gName = temp.substring(5, idx);
			    	gName = gName.trim();
		    	}
		    	
		    	SnmpOIDs group = new SnmpOIDs();
		    	group.GroupName = gName;

		    	if (whereClause.length() > 0) { group.whereClause = whereClause; }
		    	
		    	i++;
		    	temp = lines[i];
		    	if (temp.equals("{")) { i++; temp = lines[i]; }
		    	while (!temp.equals("}"))
		    	{
		    		i++;
		    		groupStr += temp + "\n";
		    		
		    		Attr att = GetAttr(temp);
		    		group.addOID(att);
		    		
		    		temp = lines[i];	
		    	}
		    	
		    	groupList.add(group);
		    }
		    else if (!temp.startsWith("{") && !temp.startsWith("}") && !temp.startsWith("EndConfig"))
		    {
		    	// Every other line is a loose OID, except brace lines and the EndConfig line that
		    	// DeviceConfig leaves at the end of cfg.
		    	Attr attr = GetAttr(temp);
		    	oidList.add(attr);
		    }	
		}
    	
    }
    
    /**
     * Example: 'ifStatus=.1.3.6.1.2.1.2.2.1.8 ENUM {1=up,2=down}' gives the name 'ifStatus' and,
     * after Attr trims, OID '.1.3.6.1.2.1.2.2.1.8', with enum map 1 to up and 2 to down. A line
     * with no '=' after position 0 returns null.
     */
    private Attr GetAttr(String line)
    {
    	int idx = 0;

    	HashMap eMap = null;
    	if (line.contains("ENUM"))
    	{
    		int index = line.indexOf("ENUM");
    		// 'ENUM' at the very start of the line is not treated as an enum.
    		if (index > 0)
    		{
    			String nl = line.substring(index + 4);
    			nl = nl.trim();
    			eMap = GetEnumMap(nl);
    			line = line.substring(0,index);
    		}
    	}
    	
    	idx = line.indexOf('=');
    	if (idx > 0)
    	{
    		String name = line.substring(0,idx);
    		String oid = line.substring(idx+1);
    		Attr attr = new Attr(name, oid);
    		if (eMap != null) { attr.enumMap = eMap; }
    		return attr;
    	}
    	return null;
    }


     /**
      * Returns null unless the text starts with '{' and ends with '}'. Entries are split on ','
      * and each needs exactly one '=', so a malformed entry is skipped, and a repeated key keeps
      * its last value.
      */
     private HashMap GetEnumMap(String line)
    {
    	HashMap enumMap = new HashMap();
    	line = line.trim();
    	
    	if (line.isEmpty() || line.charAt(0) != '{' || line.charAt(line.length() -1) != '}') 
    	{ 
    		return null; 
    	}

    	line = line.substring(line.indexOf('{') + 1, line.indexOf('}'));
    	
    	line = line.trim();
    	
    	String[] tmp = line.split(",");
    	
    	for(int i=0; i<tmp.length; i++)
    	{
    		String s = tmp[i];
    		s = s.trim();
    		String[] st = s.split("=");
    		if (st.length == 2)
    		{
    			enumMap.put( st[0].trim(), st[1].trim());
    		}
    	}
    	return enumMap;
    }

}
