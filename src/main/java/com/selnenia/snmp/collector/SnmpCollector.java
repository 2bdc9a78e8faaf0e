/*
 * Queries one SNMP v2c agent over UDP with a community string and renders the answers as a simple
 * XML document. doCollect drives a run: it opens a session, sends one GET for the loose OIDs and
 * one per group through GetVarXml, walks each table with SNMP4J TableUtils in GetTableXml, writes
 * the result with WriteToFile and closes the session. The session objects live in shared fields,
 * so each public entry point creates them before use and closes them afterwards. Response OIDs are
 * mapped back to configured names and, where an ENUM map exists, raw values are replaced by
 * labels.
 */
package com.selnenia.snmp.collector;

import com.selnenia.snmp.ILogger;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.TransportMapping;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MessageProcessingModel;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.PDUFactory;
import org.snmp4j.util.TableEvent;
import org.snmp4j.util.TableUtils;

/**
* This class performs the SNMP collection by reading the configured SNMP OIDs and tables in the configuration file and generate the output in xml file.
*
*/

public class SnmpCollector implements PDUFactory
{
    /**
     * Used for the target address, the DeviceIP element and the default output file name.
     */
    String      deviceIP              = "";

    String      readCommunityStr      = "public";

    private Address targetaddress;
    private TransportMapping transport;
    private CommunityTarget comtarget;
    private OctetString community;
    private Snmp snmp;

    private SnmpConfig snmpCfg = null;
    private SnmpTable tab = null;
    
    /**
     * Defaults in milliseconds and attempts. They are copied into the target only when a session
     * is created, so set them before doCollect.
     */
    private long timeout = 2000;
    private int retries = 2;
    
    CfgFile cfgFile = null;
    String  cfg     = null;

    private ILogger logger = null;
    
    private String      outputFile        = "";

	/**
	 * Stores settings only; no network traffic happens until doCollect or getOIDValues. doCollect
	 * needs a non-null config, and a null argument leaves snmpCfg unset.
	 */
	public SnmpCollector(String IpAddr, String readCommStr, SnmpConfig snmpconfig)
    {
        deviceIP = IpAddr;
        readCommunityStr = readCommStr;
        
        if (snmpconfig != null)
        {
        	snmpCfg = snmpconfig;
        }
    }
    
    public void setLogger(ILogger logger)
    {
    	this.logger = logger;
    }
    
    /**
     * An empty name makes WriteToFile fall back to the device address plus '.xml'.
     */
    public void setOutputFile(String fullyQualifiedFileName)
    {
    	this.outputFile = fullyQualifiedFileName;
    }
    
    public void setTimeout(long milliseconds)
    {
    	this.timeout = milliseconds;
    }
    
    public void setRetries(int noOfRetries)
    {
    	this.retries = noOfRetries;
    }

    /**
     * Collects plain OIDs, then groups, then tables, using one session that is closed at the end,
     * also when a request throws. The XML is written only if some section produced text; otherwise
     * this returns empty and writes no file. An empty config only logs and carries on.
     */
    public String doCollect() throws IOException
    {
    	if (snmpCfg.oidList.isEmpty() && snmpCfg.groupList.isEmpty() && snmpCfg.tableList.isEmpty())
    	{
    		log("No OIDs configured to collect.");
    	}
        
    	log("Creating SNMP session objects.");
    	
    	createSnmpSessionObjects();
        
        try
        {
	    	log("Reading configured OIDs.");
    	
	        // Loose OIDs go out in one GET and come back as bare element lines with no wrapper.
	        String oidsxml = GetVarXml(snmpCfg.oidList);
	        String groupXml = "";
        
	        for (int i=0; i<snmpCfg.groupList.size(); i++)
	        {
	        	SnmpOIDs oids = (SnmpOIDs)snmpCfg.groupList.get(i);
	        	groupXml += GetOIDsXml(oids);
	        }
	        String tableXml = "";
	        // An empty table still adds a self-closing List element, so tableXml is non-empty, and
	        // a file is written, whenever any table is configured.
	        for (int i=0; i<snmpCfg.tableList.size(); i++)
	        {
	        	SnmpTable table = (SnmpTable)snmpCfg.tableList.get(i);
	        	tableXml += GetTableXml(table);
	        }
        
	        if (oidsxml.isEmpty() && groupXml.isEmpty() && tableXml.isEmpty())
	        {	
	        	log("Failed to create XML from the configured OIDs.");
	        	return "";
	        }
        
	        log("Generating output XML.");
        
	        // Output order is <xml>, a DeviceIP element, the loose values, the group elements,
	        // then one <NameList> per table.
	        String xmlString = "<xml>\n";
	        xmlString += "<DeviceIP>" + deviceIP +"</DeviceIP>";
	        xmlString += oidsxml + "\n";
	        xmlString += groupXml + "\n";
	        xmlString += tableXml + "\n";      
	        xmlString += "</xml>\n";
	        WriteToFile(xmlString);
        
	        return xmlString;
        }
        finally
        {
        	closeSnmpSessionObjects();
        }
    }

    /**
     * Fetches raw values for dotted OID strings in one GET on a session of its own and returns
     * them in response order, with no enum mapping. Null or empty input returns an empty list
     * without touching the network. It replaces the shared session fields, so it must not run
     * while doCollect is in progress.
     */
    public ArrayList<String> getOIDValues(ArrayList oids) throws IOException
    {
        ArrayList<String> outputValues = new ArrayList<String>();
        
        if (oids == null || oids.isEmpty())
        {
        	return outputValues;
        }
	    
	    PDU req = new PDU();
	    req.setType(PDU.GET);
        for(int i=0; i<oids.size(); i++)
        {
            req.add(new VariableBinding(new OID((String)oids.get(i))));
        } 
        
        createSnmpSessionObjects();
        
        try
        {   
        	ResponseEvent response = snmp.get(req,comtarget);
        	// SNMP4J gives a null response after the timeout and retries run out; that case is
        	// reported as NullPointerException, and the finally block still closes the session.
        	if (response == null) { throw new NullPointerException("Failed to get response from the device."); }
            
        	PDU resppdu = response.getResponse();
        	
        	if (resppdu == null) { throw new NullPointerException("Failed to get response from the device."); }
        	
        	Vector bindings = resppdu.getVariableBindings();
        	
        	for(int varIdx=0; varIdx < bindings.size(); varIdx++)
        	{
        		
        		VariableBinding vb = (VariableBinding)bindings.get(varIdx);
        		if (vb != null && vb.getOid() != null)
        		{
        			log(vb.getOid().getClass().getName());
	        		String value = vb.getVariable().toString();
	        		outputValues.add(value);
        		}
        		else
        		{
        			// Keeps the output list one to one with the returned bindings.
        			outputValues.add("");
        		}
        	}
        }   
	    finally
        {	    
	        closeSnmpSessionObjects();
        }
        return outputValues;
    }
    
    /**
     * Wraps a group's lines in an element named after the group, e.g. GROUP System gives
     * <System>...</System>. A group that yields no lines is left out entirely rather than emitted
     * empty.
     */
    private String GetOIDsXml(SnmpOIDs oids) throws IOException
    {
    	String temp = GetVarXml(oids.oidList);
    	if (temp.isEmpty())
    	{
    		return "";
    	}
    	String xmlString = "<" + oids.GroupName + ">\n";
    	
        xmlString += temp;
        
        xmlString += "</" + oids.GroupName + ">\n";
        
    	return xmlString;
    }
    
	/**
	 * Sends all OIDs in one GET and turns each binding into '  <name>value</name>'. It uses snmp
	 * and comtarget directly, so createSnmpSessionObjects must have run first.
	 */
	private String GetVarXml(ArrayList oidList) throws IOException 
	{
		String xml = new String();

		PDU req = new PDU();
		req.setType( PDU.GET );

		HashMap nameMap = new HashMap();

		if (oidList == null || oidList.size() <= 0) { return xml; }

		log("Creating SNMP request.");

		for(int i=0; i < oidList.size(); i++ ) 
		{
			String name = ((Attr)oidList.get(i)).name;
			String oid = ((Attr)oidList.get(i)).oid;
			req.add( new VariableBinding( new OID( oid ) ) );
			// Keys are the OID text as written in the config; a repeated OID keeps the later name.
			nameMap.put(oid.trim(), name.trim());
		}

		log("Sending SNMP request.");
		
		ResponseEvent response = snmp.get( req, comtarget );
		if (response == null) { throw new NullPointerException("Failed to get response from the device."); }

		PDU resppdu = response.getResponse();

		if (resppdu == null) { throw new NullPointerException("Failed to get response from the device."); }

		log("Received SNMP response from the device.");
		
		Vector bindings = null;
		
		try 
		{
			bindings = resppdu.getVariableBindings();
		}
		catch (NullPointerException e)
		{
			throw new NullPointerException("Failed to get response from the device.");
		}
		for(int varIdx=0; varIdx < bindings.size(); varIdx++) 
		{
			VariableBinding vb = (VariableBinding)bindings.get(varIdx);
			// Skipped bindings add no line, so the output can have fewer lines than OIDs
			// requested.
			if (vb == null || vb.getOid() == null || vb.getVariable() == null)
			{
				log("Response variable or oid is null.");
				continue;
			}
			String oid = vb.getOid().toString();
			String value = vb.getVariable().toString();
			// SNMP4J prints OIDs without a leading dot, so one is added. Configured OIDs must
			// therefore be written with a leading dot, such as '.1.3.6.1.2.1.1.5.0', or the name
			// lookup returns null and the tag reads 'null'.
			oid = "." + oid;

			String name = (String)nameMap.get(oid);

			// look up enum map if available
			for (int i=0; i<oidList.size(); i++)
			{
				// Finds the first Attr with the same OID text. Its enum map, if any, turns a raw
				// value such as '2' into its label; values not in the map stay raw.
				String o = ((Attr)oidList.get(i)).oid;
				if (o.equals(oid))
				{
					HashMap eMap = ((Attr)oidList.get(i)).enumMap;
					if (eMap != null)
					{
						String tmp = (String)eMap.get(value);
						if (tmp != null) { value = tmp; }
					}
					break;
				}
			}

			xml += "  <" + name + ">" + value + "</" + name + ">\n";
		}

		return xml;
	}
    
    /**
     * Walks the configured columns with TableUtils.getTable and emits one element per row inside
     * '<NameList>', keeping a row only when its WHERE test holds. It returns '<NameList />' when
     * no column is configured or no row is kept.
     */
    private String GetTableXml(SnmpTable table)
    {
        String xmlString = "";
        
        xmlString += "  <"+ table.TableName + "List>" + "\n";
        
        // This object is passed as the PDU factory, so every walk request is a GETNEXT.
        TableUtils tableUtils = new TableUtils(snmp, this);
        String temp = "";

    	if (table.oidList.size() == 0) { return "  <" + table.TableName + "List />" + "\n"; }
    	log("Building SNMP Table (" + table.TableName + ") request.");
    	// Columns are requested in config order, and te.getColumns() returns them in that order;
    	// the enum lookup below relies on this by index.
    	OID[] oidArray = new OID[table.oidList.size()];
    	for(int i = 0; i < table.oidList.size(); i++) 
    	{
            oidArray[i] = new OID(((Attr)table.oidList.get(i)).oid);
    	}
    	
    	// Null lower and upper bounds walk the whole table.
    	List list = tableUtils.getTable(comtarget, oidArray, null, null);
    	Iterator tableIterator = list.iterator();    	

    	log("Reading SNMP Table (" + table.TableName + ") response.");
    	while (tableIterator.hasNext()) 
    	{
    		String xmlObj = "";
    		// A row stays kept unless a column named in the WHERE clause fails the test. With no
    		// clause, or no column named in it, every good row is kept.
    		Boolean condition = true;
    		xmlObj += "    <" + table.TableName + ">" + "\n";
    		
    		TableEvent te = (TableEvent)tableIterator.next();
    		if (te == null) { log("Table Event is null."); continue; }
    		// Error events and rows without an index are logged and dropped; the closing tag and
    		// the append below happen only in the else branch.
    		if(te.isError() || te.getIndex() == null) 
    		{
    			log("Error occurred - " + te.getErrorMessage());
    		} 
    		else 
    		{
    			if(te.getIndex() != null) 
    			{
    				String strIndex = te.getIndex().toString();
    				xmlObj += "      <Index>" + strIndex + "</Index>" + "\n";
    			}
    			else
    			{
    				log(te.getErrorMessage());
    				continue;
    			}

    			VariableBinding[] columns = te.getColumns();
    			if(columns == null) { continue; }
    			for( int i = 0; i < columns.length; i++ ) 
    			{
	                String oid = "";

    				// A column with no value for this row is simply left out of the row element.
    				if (columns[i] == null || columns[i].getOid() == null) { continue; }

    				String tmp = columns[i].getOid().toString();
    				int idxLen = te.getIndex().toString().length();
    				// Strips '.<index>' to recover the column OID. For example,
    				// '1.3.6.1.2.1.2.2.1.2.5' with index '5' keeps 21 - 1 - 1 = 19 characters,
    				// giving '1.3.6.1.2.1.2.2.1.2'; the '.' is then prepended to match the config
    				// keys.
    				oid = tmp.substring(0, tmp.length() - idxLen - 1);
    				oid = "." + oid;

    				String name = (String)table.nameMap.get(oid);
	        		if(columns[i].getVariable() != null) 
	        		{
	        			String varValue = columns[i].getVariable().toString();
	        			varValue = varValue.trim();

	        			// Check if we have the condition
	        			if (table.whereClause.contains(name))
	        			{
	        				// When several columns appear in the clause, the last one tested
	        				// decides the row.
	        				condition = CheckWhereClause(table.whereClause, varValue);
	        			}

	        			// look up enum map if available
			    		if (((Attr)table.oidList.get(i)).enumMap != null)
			    		{
	        				// Index i into table.oidList matches columns[i] because both follow
	        				// oidArray order.
	        				String tmp1 = (String)((Attr)table.oidList.get(i)).enumMap.get(varValue);
	        				if (tmp1 != null) { varValue = tmp1; }
			    		}

	        			xmlObj += "      <" + name + ">" + varValue + "</" + name + ">" + "\n";

	            	}
	        	}
	            
	        	xmlObj += "    </" + table.TableName + ">" + "\n";

	        	if (condition) {  temp += xmlObj; }
	        }
		}

		if (temp.isEmpty())
		{
			xmlString = "  <" + table.TableName + "List />" + "\n";
			return xmlString;
		}

		xmlString += temp;

		xmlString += "  </"+ table.TableName + "List>" + "\n";

    	return xmlString;

    }

    /**
     * Tests one column value against a clause such as 'Status==3'; the text to the left of the
     * operator is not read. Operators are tried in the order ==, !=, >, <. When both sides parse
     * as doubles they are compared numerically, otherwise as strings. Example: 'Status==3' against
     * '3.0' parses to 3.0 and 3.0, compareTo gives 0, so true; 'Name==eth0' against 'eth0' fails
     * to parse and equals gives true.
     */
    private Boolean CheckWhereClause(String whereClause, String value)
    {
    	// Clauses shorter than four characters, the empty clause included, let every row through.
    	if (whereClause.length() < 4) { return true; }

    	int symIdx = -1;
    	Double dLVal = null;
    	Double dRVal = null;

    	if (whereClause.contains("==")) 
    	{ 
    		symIdx = whereClause.indexOf("=="); 
    		if (symIdx > 0)
    		{
    			// The right side is everything after the operator, untrimmed. Double.parseDouble
    			// ignores surrounding spaces, but the string comparison does not.
    			String rVal = whereClause.substring(symIdx+2);
    			Boolean matched = false;

    			try 
    			{ 
    				dRVal = Double.parseDouble(rVal); 
    				dLVal = Double.parseDouble(value); 
    				if (dLVal != null && dLVal != null) { matched = true; }
    			}
    			catch (Exception e) { matched = false; }

    			if (matched)
    			{
    				if (dLVal.compareTo(dRVal) == 0) {return true;} 
    				else { return false; }
    			}
    			else
    			{
    				return rVal.equals(value);
    			}
    			
    		}
    	}
    	else if (whereClause.contains("!="))
    	{
    		symIdx = whereClause.indexOf("!=");
    		if (symIdx > 0)
    		{
    			String rVal = whereClause.substring(symIdx+2);
    			Boolean matched = false;
    			
    			try 
   			 	{ 
   			 		dRVal = Double.parseDouble(rVal); 
   			 		dLVal = Double.parseDouble(value); 
   			 		if (dLVal != null && dLVal != null) { matched = true; }
   			 	}
   			 	catch (Exception e) { matched = false; }
    			
    			if (matched)
    			{
    				if (dLVal.compareTo(dRVal) != 0) { return true; }
    				else { return false; }
    			}
    			else
    			{
    				return !rVal.equals(value);
    			}
    		}	
    	}
    	else if (whereClause.contains(">"))
    	{
    		symIdx = whereClause.indexOf(">");
    		if (symIdx > 0)
    		{
    			String rVal = whereClause.substring(symIdx+1);
    			Boolean matched = false;

    			try 
   			 	{ 
   			 		dRVal = Double.parseDouble(rVal); 
   			 		dLVal = Double.parseDouble(value); 
   			 		if (dLVal != null && dLVal != null) { matched = true; }
   			 	}
   			 	catch (Exception e) { matched = false; }
    			
    			if (matched)
    			{
    				if (dLVal.compareTo(dRVal) > 0) { return true; }
    				else { return false; }
    			}
    			else
    			{
    				return rVal.equals(value);
    			}
    		}
    	}
    	else if (whereClause.contains("<"))
    	{
    		symIdx = whereClause.indexOf("<");
    		if (symIdx > 0)
    		{
    			String rVal = whereClause.substring(symIdx+1);
    			Boolean matched = false;

    			try 
   			 	{ 
   			 		dRVal = Double.parseDouble(rVal); 
   			 		dLVal = Double.parseDouble(value); 
   			 		if (dLVal != null && dLVal != null) { matched = true; }
   			 	}
   			 	catch (Exception e) { matched = false; }
    			
    			if (matched)
    			{
    				if (dLVal.compareTo(dRVal) < 0) { return true; }
    				else { return false; }
    			}
    			else
    			{
    				return rVal.equals(value);
    			}
    		}
    	
    	}

    	// No recognised operator, or an operator at position 0, keeps the row.
    	return true;
    }
    
    
    /**
     * Builds a fresh v2c target on the standard agent port in 'host/port' form, using the current
     * community, retries and timeout. It starts listening so replies can arrive. Each call
     * replaces the shared fields, and callers pair it with closeSnmpSessionObjects.
     */
    private void createSnmpSessionObjects() throws IOException
    {
        targetaddress  = new UdpAddress(deviceIP + "/" + SnmpConstants.DEFAULT_COMMAND_RESPONDER_PORT);
        transport      = new DefaultUdpTransportMapping();
        transport.listen();
        comtarget = new CommunityTarget();
        community = new OctetString(this.readCommunityStr);
        comtarget.setCommunity(community);
        comtarget.setVersion(SnmpConstants.version2c);
        comtarget.setAddress(targetaddress);
        comtarget.setRetries(this.retries);
        comtarget.setTimeout(this.timeout);
        snmp = new Snmp(transport);

    }


    /**
     * Tolerates fields that were never set, and closes the transport only while it is still
     * listening.
     */
    private void closeSnmpSessionObjects() throws IOException
    {
        if(transport != null && transport.isListening())
        {
            transport.close();
        }
        if(snmp != null)
        {
            snmp.close();
        }
    }

    /**
     * Both factory methods return an empty GETNEXT PDU; TableUtils adds the column OIDs itself.
     */
    public PDU createPDU(Target target)
    {
        PDU request = new PDU();
        request.setType(PDU.GETNEXT);
        return request;
    }
    
    public PDU createPDU(MessageProcessingModel messageProcessingModel)
    {
        PDU request = new PDU();
        request.setType(PDU.GETNEXT);
        return request;
    }
    
    private boolean get(Snmp snmp, CommunityTarget comTarget, String oid) throws IOException
    {
        String respStr = "";
        String oidValueStr = "";

        // Issue an snmpget command and retrieve the SNMP response.
        PDU req = new PDU();
        req.setType(PDU.GET);
        req.add(new VariableBinding(new OID(oid)));
        ResponseEvent response = snmp.get(req, comTarget);
        if (response != null)
        {
            // Retrieve the response.
            PDU pduresponse = response.getResponse();
            if (pduresponse != null)
            {
                for (int i = 0; i < pduresponse.getVariableBindings().size(); i++)
                {
                    respStr = pduresponse.getVariableBindings().elementAt(i).toString();
                    if (respStr != null && (respStr.contains("=")))
                    {
                        int len = respStr.indexOf("=");
                        oidValueStr = respStr.substring(len + 1, respStr.length());
                    }

                }
            }
        }
        return false;
    }
    
    /**
     * Overwrites outputFile with the XML in the platform default encoding. The default name is
     * stored back into outputFile, so later writes reuse it.
     */
    private void WriteToFile(String content) throws IOException
    {
        BufferedWriter writer = null;
        
        if (outputFile.isEmpty()) { outputFile = deviceIP + ".xml"; }

        try
        {
            writer = new BufferedWriter(new FileWriter(outputFile));
            writer.write(content);
            log("Created output file in " + outputFile);
        }
        finally
        {
            if(writer != null)
            {
                writer.close();
            }
        }
    }
    
    /**
     * Messages are dropped when no logger was set.
     */
    private void log(String message)
    {
    	if (logger != null) { logger.log("SNMP Collector: " + message); }
    }
}
