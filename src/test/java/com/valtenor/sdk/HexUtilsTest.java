/*
 * Checks that HexUtils.toHexString gives two upper-case digits per byte, 0xFF included, in order
 * or reversed when the flag is true.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HexUtilsTest {

	@Test
	public void givesTheBytesInOrderOrReversed() {
		byte[] data = { 0x0A, (byte) 0xFF, 0x12 };
		assertEquals("0AFF12", HexUtils.toHexString(data, false));
		assertEquals("12FF0A", HexUtils.toHexString(data, true));
	}
}
