/*
 * Checks that DeviceConfig reads the header keys of a device file and passes the text between
 * StartConfig and EndConfig to SnmpConfig. SnmpConfig splits that text into loose OIDs, GROUP
 * blocks and TABLE blocks, each with optional WHERE clauses and ENUM maps. Every input goes
 * through write into a JUnit temporary folder, which is deleted after each test. A second test
 * checks that CfgFile returns a long file unchanged.
 */
package com.selnenia.snmp.collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DeviceConfigTest
{
	/**
	 * Holds one loose OID, one GROUP with an ENUM and one TABLE with a WHERE clause; the blank
	 * line after sysName must not become an entry.
	 */
	private static final String CFG = "Description=Test host\nVersion=1.2\nProtocol=SNMP\nDevice=Linux\n"
			+ "StartConfig\n  sysName=.1.3.6.1.2.1.1.5.0\n\n"
			+ "GROUP System {\nsysServices=.1.3.6.1.2.1.1.7.0 ENUM {72=applications}\n}\n"
			+ "TABLE Interface WHERE ifType==24 {\nifDescr=.1.3.6.1.2.1.2.2.1.2\n"
			+ "ifType=.1.3.6.1.2.1.2.2.1.3 ENUM {6=ethernet, 24=loopback}\n}\nEndConfig\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(String text) throws Exception
	{
		File f = tmp.newFile();
		// getBytes uses the platform charset, which does not matter here because all inputs are
		// plain ASCII.
		Files.write(f.toPath(), text.getBytes());
		return f;
	}

	@Test
	public void readsDeviceConfig() throws Exception
	{
		DeviceConfig dc = new DeviceConfig(write(CFG).getPath());
		assertEquals("Test host", dc.description);
		assertEquals("1.2", dc.version);
		assertEquals(Protocol.SNMP, dc.protocol);
		assertEquals("Linux", dc.device);

		SnmpConfig sc = dc.snmpConfig;
		// OIDs inside GROUP and TABLE blocks go to their own lists, so only sysName counts here.
		assertEquals(1, sc.oidList.size());
		assertEquals(".1.3.6.1.2.1.1.5.0", ((Attr) sc.oidList.get(0)).oid);
		SnmpOIDs group = (SnmpOIDs) sc.groupList.get(0);
		assertEquals("System", group.GroupName);
		// A group's getName maps an OID back to its attribute name, while a table's getName takes
		// a column position.
		assertEquals("sysServices", group.getName(".1.3.6.1.2.1.1.7.0"));
		// ENUM keys are stored as strings, so the lookup uses "72" rather than an int.
		assertEquals("applications", ((Attr) group.oidList.get(0)).enumMap.get("72"));
		SnmpTable table = (SnmpTable) sc.tableList.get(0);
		assertEquals(1, sc.tableList.size());
		assertEquals("Interface", table.TableName);
		assertEquals("ifType==24", table.whereClause);
		// Position 1 is the second column, since ifDescr is column 0.
		assertEquals("ifType", table.getName(1));
		assertEquals("loopback", ((Attr) table.oidList.get(1)).enumMap.get("24"));

		// Any protocol other than SNMP gives Protocol.Unknown and leaves snmpConfig null.
		dc = new DeviceConfig(write(CFG.replace("Protocol=SNMP", "Protocol=WMI")).getPath());
		assertEquals(Protocol.Unknown, dc.protocol);
		assertNull(dc.snmpConfig);

		// The "{" may stand on its own line, and lines may end in CRLF.
		sc = new SnmpConfig("GROUP G\n{\nx=.1\n}\nTABLE T\n{\nx=.1\n}\nTABLE W WHERE x==1\n{\nx=.1\n}\n"
				+ "GROUP C {\r\nx=.1\r\n}\r\n");
		assertEquals("G", ((SnmpOIDs) sc.groupList.get(0)).GroupName);
		assertEquals("T", ((SnmpTable) sc.tableList.get(0)).TableName);
		assertEquals("x==1", ((SnmpTable) sc.tableList.get(1)).whereClause);
		// The OID equals ".1", so the carriage return of the CRLF line was not kept in the value.
		assertEquals(".1", ((SnmpOIDs) sc.groupList.get(1)).getOid(0));
	}

	@Test
	public void readsWholeFile() throws Exception
	{
		// Longer than the reader's buffer, so it takes several reads.
		String text = CFG + new String(new char[100000]).replace('\0', 'x');
		// An exact match shows that no chunk was dropped or repeated between reads.
		assertEquals(text, new CfgFile().getFile(write(text).getPath()));
	}
}
