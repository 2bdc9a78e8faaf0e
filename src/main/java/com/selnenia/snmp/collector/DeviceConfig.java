/*
 * Reads a device definition file line by line. 'Key=value' lines set the description, version,
 * protocol and device fields, and lines between StartConfig and EndConfig are collected into cfg.
 * After the whole file is read, an SNMP protocol causes cfg to be parsed into snmpConfig, which
 * otherwise stays null. All of this runs from the constructor.
 */
package com.selnenia.snmp.collector;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class DeviceConfig {
	public String configFile = "";
	public String description = "";
	public String version = "0.0";
	public Protocol protocol = Protocol.Unknown;
	public String device = "Unknown";
	public boolean cfgStart = false;
	
	public String cfg = "";

	public SnmpConfig snmpConfig = null;
	
	public DeviceConfig(String strFile) throws IOException
	{
		configFile = strFile;
		BuildConfig();
	}
	
	private void BuildConfig() throws IOException
	{
		String strLine = "";
		BufferedReader br = null;
		try 
		{
			br = new BufferedReader(new FileReader(configFile));
			while ((strLine = br.readLine()) != null)
			{
				ParseCfg(strLine);
			}
			
			// Checked only after the last line, since the Protocol line may appear anywhere and
			// the last one wins.
			if (protocol == Protocol.SNMP)
			{
				BuildSNMPConfig();
			}
		}
		finally
		{
			if (br != null) 
			{
				br.close();
			}
		}
	}
	
	private void ParseCfg(String strLine)
	{
		strLine = strLine.trim();
		// This test runs before the marker checks below, so the StartConfig line itself is left
		// out of cfg while the EndConfig line is kept.
		if (cfgStart && strLine.length() > 0)
		{
			cfg += strLine + "\n";
		}
				
		// Keyword checks run on every line, including lines inside the config block.
		if (strLine.startsWith("Description"))
		{
			description = GetValue(strLine);
		}
		if (strLine.startsWith("Version"))
		{
			version = GetValue(strLine);
		}
		if (strLine.startsWith("Protocol"))
		{
			String val = GetValue(strLine);
			// The match is exact and case-sensitive; any other value, or a line without '=', gives
			// Unknown.
			if (val.equals("SNMP"))
			{
				protocol = Protocol.SNMP;
			}
			else
			{
				protocol = Protocol.Unknown;
			}
		}
		if (strLine.startsWith("Device"))
		{
			device = GetValue(strLine);			
		}
		if (strLine.startsWith("StartConfig"))
		{
			cfgStart = true;
		}
		if (strLine.startsWith("EndConfig"))
		{
			cfgStart = false;
		}	
	}
	
	private void BuildSNMPConfig()
	{
		snmpConfig = new SnmpConfig(cfg);
	}
	
	/**
	 * Returns the trimmed text after the first '=', e.g. "Version= 1.2" gives "1.2". Returns empty
	 * when there is no '=' or it is the first character.
	 */
	private String GetValue(String line)
	{
		int idx = 0;
		idx = line.indexOf('=');
		if (idx > 0)
		{
			return line.substring(idx+1).trim();
		}
		return "";
	}
	
}
