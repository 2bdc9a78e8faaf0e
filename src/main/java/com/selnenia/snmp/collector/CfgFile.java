/*
 * Reads a whole file into one String. It fills a buffer in chunks, decodes each chunk with the
 * platform default charset and appends it. The stream is closed in the finally block even when a
 * read throws.
 */
package com.selnenia.snmp.collector;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class CfgFile {

	public String getFile(String fileName) throws IOException 
	{
		File file = new File(fileName);
		BufferedInputStream bin = null;
		String strFile = "";
		try 
		{
			FileInputStream fin = new FileInputStream(file);
			bin = new BufferedInputStream(fin);
			byte[] contents = new byte[94096];
			int bytesRead = 0;
			String strFileContents = "";
			while( (bytesRead = bin.read(contents)) != -1)
			{
				// Only the first bytesRead bytes of the buffer hold data from this read.
				strFileContents = new String(contents, 0, bytesRead);
				strFile += strFileContents;
			}
		} finally {
			if (bin!= null)
			{
				bin.close();
			}	
		}
		return strFile;
	}
	
	
}
