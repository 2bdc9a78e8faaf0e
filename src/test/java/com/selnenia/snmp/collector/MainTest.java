package com.selnenia.snmp.collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs Main against the stand-in snmpd of stubs/snmpd.conf on 127.0.0.1:161.
 */
public class MainTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * One test makes several Main calls into this buffer, so out.reset clears earlier text before
	 * the next message is checked.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private PrintStream stdout;

	@Before
	public void captureOutput()
	{
		stdout = System.out;
		// Autoflush makes printed text reach out before the assertions read it.
		System.setOut(new PrintStream(out, true));
	}

	@After
	public void restoreOutput()
	{
		System.setOut(stdout);
	}

	@Test
	public void collectsDeviceToXml() throws Exception
	{
		File xml = new File(tmp.getRoot(), "out.xml");
		// Arguments are the device address, community, config path and output file, in that order.
		Main.main(new String[] { "127.0.0.1", "public", "config/device.cfg", xml.getPath() });

		String text = new String(Files.readAllBytes(xml.toPath()));
		assertTrue(text.contains("<DeviceIP>127.0.0.1</DeviceIP>"));
		assertTrue(text.contains("<sysName>snmpcollector-test</sysName>"));
		assertTrue(text.contains("<sysLocation>Test Lab</sysLocation>"));
		// This is an exact match that includes newlines and two-space indents, and it shows
		// sysServices written as its enum label.
		assertTrue(text.contains("<System>\n  <sysContact>admin@localhost</sysContact>\n"
				+ "  <sysServices>applications</sysServices>\n</System>"));
		assertTrue(text.contains("  <InterfaceList>\n    <Interface>\n      <Index>1</Index>\n"
				+ "      <ifDescr>lo</ifDescr>\n      <ifType>softwareLoopback</ifType>\n"));
		// Splitting on the opening tag gives one more piece than there are matches, so this
		// asserts exactly one Interface element.
		assertEquals(1, text.split("<Interface>").length - 1);
	}

	@Test
	public void errorPathsWriteNoFile() throws Exception
	{
		// With three arguments Main prints usage and returns instead of throwing.
		Main.main(new String[] { "127.0.0.1", "public", "config/device.cfg" });
		assertTrue(out.toString().startsWith("Usage: java -jar snmpcollector.jar"));

		File xml = new File(tmp.getRoot(), "out.xml");
		File other = tmp.newFile("other.cfg");
		Files.write(other.toPath(), "Protocol=WMI\nStartConfig\nsysName=.1.3.6.1.2.1.1.5.0\nEndConfig\n".getBytes());
		// A non-SNMP protocol leaves no SNMP config, and Main creates no output file.
		Main.main(new String[] { "127.0.0.1", "public", other.getPath(), xml.getPath() });
		assertFalse(xml.exists());

		out.reset();
		// A missing config file is reported on stdout as an exception message rather than thrown
		// to the test.
		Main.main(new String[] { "127.0.0.1", "public", new File(tmp.getRoot(), "missing.cfg").getPath(), xml.getPath() });
		assertTrue(out.toString().startsWith("Exception occurred: "));

		File empty = tmp.newFile("empty.cfg");
		Files.write(empty.toPath(), "Protocol=SNMP\nStartConfig\nEndConfig\n".getBytes());
		SnmpCollector sc = new SnmpCollector("127.0.0.1", "public", new DeviceConfig(empty.getPath()).snmpConfig);
		sc.setOutputFile(xml.getPath());
		// With no OIDs, groups or tables, doCollect returns an empty string and does not create
		// the file.
		assertEquals("", sc.doCollect());
		assertFalse(xml.exists());
	}
}
