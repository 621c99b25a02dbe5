/*
 * Runs ReadImpl twice, once through main with standard output captured and once through the
 * LicenseRead interface, and expects the sample licence to be refused while its stored fields
 * remain readable.
 */
package com.dalvario.license.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ReadImplTest {
	@Test
	public void mainPrintsNullUserAndExpiredForRefusedLicence() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush makes each println reach buf before the comparison below.
		System.setOut(new PrintStream(buf, true));
		try {
			ReadImpl.main(new String[0]);
		} finally {
			// Restoring in finally keeps a throwing main from leaving later tests writing into
			// buf.
			System.setOut(out);
		}
		// Using the platform separator lets the expected text match println output on any OS.
		String n = System.lineSeparator();
		assertEquals("null" + n + "true" + n, buf.toString());
	}

	@Test
	public void validateRefusesSampleWhileGetInfoDecryptsEveryEntry() throws Exception {
		LicenseRead read = new ReadImpl();
		// A refusal does not block getInfo. The map comparison below fails on any extra, missing
		// or differing key.
		assertFalse(read.validate());
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("user", "sample");
		expected.put("endtime", "20361231235959");
		expected.put("encodekey", "user,endtime");
		expected.put("encode", "00000000000000000000000000000000");
		expected.put("macflag", "1");
		expected.put("mac", "0a-0b-0c-0d-0e-0f");
		assertEquals(expected, read.getInfo());
	}
}
