package com.selnenia.snmp;

/***
 * Interface to capture logs. 
 *
 */
 
 
public interface ILogger 
{
	/**
	 * Receives every progress and status message; implementations decide where it goes.
	 */
	void log(String message);
}
