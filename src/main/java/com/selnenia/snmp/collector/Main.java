/*
 * Command-line entry point taking agent address, community, config file and output file. It loads
 * the config and, only for an SNMP device, collects with two retries, a five-second timeout and
 * console logging; any other device does nothing.
 */
package com.selnenia.snmp.collector;

import com.selnenia.snmp.ILogger;

import java.io.IOException;

public class Main {

	public static void main(String[] args) 
	{
		if (args.length < 4)
		{
			System.out.println("Usage: java -jar snmpcollector.jar <IP Address> <Community String> <Config File> <Output File>.");
			return;
		}
		
		try 
		{
			DeviceConfig dc = new DeviceConfig(args[2]);
			
			if (dc.protocol.equals(Protocol.SNMP))
			{
				SnmpCollector sc = new SnmpCollector(args[0], args[1], dc.snmpConfig); 
				sc.setOutputFile(args[3]);
				sc.setLogger( new ILogger()
				{
					public void log(String message)
					{ 
						System.out.println(message); 
					}
				});
				
				sc.setRetries(2);
				sc.setTimeout(5000);
				sc.doCollect();
			}
		}
		catch(IOException e)
		{
			System.out.println("Exception occurred: " + e.getMessage());
		}
	}

}
