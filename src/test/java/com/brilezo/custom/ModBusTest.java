/*
 * Unit tests of ModBus: the CRC and the order of its bytes, checking a received reply's CRC, hex
 * conversions in both directions, and bit tests.
 */
package com.brilezo.custom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The frame rules that every request and reply rests on. */
public class ModBusTest {

	@Test
	public void crcOfARequestIsSentLowByteFirst() {
		String crc = ModBus.CRC16int(ModBus.hexStringToIntArray("010300000001"));
		assertEquals("0A84", crc);
		assertEquals("840A", ModBus.invierte(crc));
	}

	@Test
	public void receivedCrcMatchesAsMainComparesIt() {
		byte[] reply = ModBus.hexStringToByteArray("010302002A399B");
		// Byte count 2, so the data ends at index 4 and the CRC sits at 5 and 6, low byte first;
		// reversing it gives the high-first order CRC16int returns.
		int numBytes = reply[2];
		byte[] received = {reply[numBytes + 4], reply[numBytes + 3]};
		int[] withoutCrc = ModBus.hexStringToIntArray(ModBus.bytesToHex(reply, numBytes + 3));
		assertArrayEquals(received, ModBus.hexStringToByteArray(ModBus.CRC16int(withoutCrc)));

		// One data byte changed, 2A to 2B, gives a CRC that no longer matches.
		int[] corrupted = ModBus.hexStringToIntArray("010302002B");
		assertEquals(false, java.util.Arrays.equals(received,
				ModBus.hexStringToByteArray(ModBus.CRC16int(corrupted))));
	}

	@Test
	public void hexConversionsTakeEitherCaseAndGiveUpperCase() {
		assertArrayEquals(new int[] {1, 163, 255}, ModBus.hexStringToIntArray("01a3FF"));
		assertArrayEquals(new byte[] {1, (byte) 0xFF}, ModBus.hexStringToByteArray("01ff"));
		assertEquals("01AB", ModBus.bytesToHex(new byte[] {0x01, (byte) 0xAB, 0x7F}, 2));
	}

	@Test
	public void getBitCountsFromTheLowestBit() {
		// 0x0E is 00001110: bits 1 to 3 are set, bits 0 and 4 are not.
		assertEquals(0, ModBus.getBit((byte) 0x0E, 0));
		assertEquals(1, ModBus.getBit((byte) 0x0E, 1));
		assertEquals(1, ModBus.getBit((byte) 0x0E, 3));
		assertEquals(0, ModBus.getBit((byte) 0x0E, 4));
		assertEquals(1, ModBus.getBit((byte) 0x80, 7));
	}
}
