/*
 * Tests SnmpCollector's table filtering, ordered OID reads and no-answer handling against an SNMP
 * agent on 127.0.0.1. The helper table builds a TABLE block over the same Name and Status columns
 * with a chosen WHERE clause. The helper rows builds the exact XML expected for a list, so each
 * assertion compares a whole list element. After collecting, assertSessionsClosed checks that the
 * UDP listener threads have ended, showing the session was closed even when doCollect throws.
 */
package com.selnenia.snmp.collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs against the stand-in snmpd of stubs/snmpd.conf, whose playpen table has rows
 * 1 alpha, 2 beta and 3 gamma.
 */
public class SnmpCollectorTest
{
	private static final String NAME = "Name=.1.3.6.1.4.1.8072.9999.9999.1.1.1\n";
	/**
	 * ENUM maps only 1 and 2, so a row whose status is 3 keeps its raw value in the output.
	 */
	private static final String STATUS = "Status=.1.3.6.1.4.1.8072.9999.9999.1.1.2 ENUM {1=up,2=down}\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String table(String name, String where)
	{
		return "TABLE " + name + " WHERE " + where + " {\n" + NAME + STATUS + "}\n";
	}

	// Each collection must close its session, whose listener thread then ends.
	private static void assertSessionsClosed() throws InterruptedException
	{
		// Each matching thread gets up to two seconds to stop, because a closed session may end
		// its listener in the background.
		for (Thread t : Thread.getAllStackTraces().keySet())
		{
			if (t.getName().startsWith("DefaultUDPTransportMapping"))
			{
				t.join(2000);
				assertFalse(t.getName(), t.isAlive());
			}
		}
	}

	private static String rows(String table, String... rows)
	{
		String xml = "  <" + table + "List>\n";
		for (String row : rows)
		{
			// Each row string holds index, name and status separated by spaces; for example, "3
			// gamma 3" gives Index 3, Name gamma and Status 3.
			String[] r = row.split(" ");
			xml += "    <" + table + ">\n      <Index>" + r[0] + "</Index>\n      <Name>" + r[1]
					+ "</Name>\n      <Status>" + r[2] + "</Status>\n    </" + table + ">\n";
		}
		return xml + "  </" + table + "List>\n";
	}

	@Test
	public void tablesKeepRowsPassingWhereAndApplyEnum() throws Exception
	{
		// WHERE compares raw values before ENUM mapping, and numbers compare numerically.
		// Status==3.0 keeps row 3, and Status<2 keeps row 1 even though row 1 is written as up.
		// Name==beta compares the string.
		SnmpConfig cfg = new SnmpConfig(table("Eq", "Status==3.0") + table("Ne", "Status!=2")
				+ table("Gt", "Status>1") + table("Lt", "Status<2") + table("Str", "Name==beta")
				+ table("NeStr", "Name!=beta") + table("None", "Status>5"));
		SnmpCollector sc = new SnmpCollector("127.0.0.1", "public", cfg);
		sc.setOutputFile(new File(tmp.getRoot(), "out.xml").getPath());
		String xml = sc.doCollect();

		assertTrue(xml, xml.contains(rows("Eq", "3 gamma 3")));
		assertTrue(xml, xml.contains(rows("Ne", "1 alpha up", "3 gamma 3")));
		assertTrue(xml, xml.contains(rows("Gt", "2 beta down", "3 gamma 3")));
		assertTrue(xml, xml.contains(rows("Lt", "1 alpha up")));
		assertTrue(xml, xml.contains(rows("Str", "2 beta down")));
		assertTrue(xml, xml.contains(rows("NeStr", "1 alpha up", "3 gamma 3")));
		// A table with no matching rows is still written, as a self-closing list element.
		assertTrue(xml, xml.contains("  <NoneList />\n"));
		assertSessionsClosed();
	}

	@Test
	public void readsOidValuesInOrder() throws Exception
	{
		// A null config is enough when only getOIDValues is called.
		SnmpCollector sc = new SnmpCollector("127.0.0.1", "public", null);
		// Values come back in request order, even though the second OID sorts before the first.
		assertEquals(Arrays.asList("Test Lab", "snmpcollector-test"),
				sc.getOIDValues(new ArrayList<>(Arrays.asList(".1.3.6.1.2.1.1.6.0", ".1.3.6.1.2.1.1.5.0"))));

		// A community the device ignores: any request would throw.
		SnmpCollector silent = new SnmpCollector("127.0.0.1", "wrong", null);
		// A short timeout with no retries keeps any unanswered request quick.
		silent.setTimeout(200);
		silent.setRetries(0);
		// An empty OID list returns an empty result without contacting the device.
		assertTrue(silent.getOIDValues(new ArrayList()).isEmpty());
	}

	@Test
	public void noAnswerThrows() throws Exception
	{
		SnmpCollector sc = new SnmpCollector("127.0.0.1", "wrong", new SnmpConfig("sysName=.1.3.6.1.2.1.1.5.0\n"));
		sc.setTimeout(200);
		sc.setRetries(0);
		try
		{
			// An unanswered request surfaces as a NullPointerException with a fixed message, so
			// that exact type is caught.
			sc.doCollect();
			fail();
		}
		catch (NullPointerException e)
		{
			assertEquals("Failed to get response from the device.", e.getMessage());
		}
		// The session must be closed even when doCollect ends in an exception.
		assertSessionsClosed();
	}
}
