/*
 * Static helpers for building and checking Modbus RTU frames as hex text. Requests are written as
 * hex strings, turned into int values for the CRC and into bytes for sending, and received bytes
 * are turned back into hex.
 */
package com.brilezo.custom;

/**
 * Modbus RTU helpers: hex text to bytes and back, the frame CRC and bit tests.
 */
public class ModBus {

	/**
	 * The first n bytes as upper-case hex, two digits each. Example: {0x01, 0x03} gives "0103".
	 */
	public static String bytesToHex(byte[] b, int n) {
		StringBuilder sb = new StringBuilder(n * 2);
		for (int i = 0; i < n; i++) {
			// The & 0xFF keeps a negative byte such as 0xAB from being formatted as FFFFFFAB.
			sb.append(String.format("%02X", b[i] & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * One value (0 to 255) per pair of hex digits, either case. Example: "01a3" gives {1, 163}.
	 */
	public static int[] hexStringToIntArray(String s) {
		// An odd last digit is dropped; a pair that is not hex throws NumberFormatException.
		int[] values = new int[s.length() / 2];
		for (int i = 0; i < values.length; i++) {
			values[i] = Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
		}
		return values;
	}

	/**
	 * One byte per pair of hex digits, either case. Example: "01FF" gives {0x01, (byte) 0xFF}.
	 */
	public static byte[] hexStringToByteArray(String s) {
		int[] values = hexStringToIntArray(s);
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			bytes[i] = (byte) values[i];
		}
		return bytes;
	}

	/**
	 * The Modbus RTU CRC-16 (start 0xFFFF, reflected polynomial 0xA001) of the bytes, as four hex
	 * digits with the high byte first. The frame carries the low byte first: see invierte.
	 */
	public static String CRC16int(int[] bytes) {
		int crc = 0xFFFF;
		for (int b : bytes) {
			// Each byte is folded into the low eight bits, then shifted out one bit at a time.
			// Example: 01 03 00 00 00 01 ends at 0x0A84.
			crc ^= b & 0xFF;
			for (int i = 0; i < 8; i++) {
				if ((crc & 1) != 0) {
					crc = (crc >> 1) ^ 0xA001;
				} else {
					crc >>= 1;
				}
			}
		}
		return String.format("%04X", crc);
	}

	/**
	 * Swaps the two bytes of a four-digit hex value: "ABCD" gives "CDAB".
	 */
	public static String invierte(String s) {
		return s.substring(2, 4) + s.substring(0, 2);
	}

	/**
	 * Bit pos of b (0 is the lowest) as 0 or 1.
	 */
	public static int getBit(byte b, int pos) {
		// The byte is sign-extended before the shift, but the & 1 still gives the right bit for
		// pos 0 to 7: 0x80 at 7 gives 1.
		return (b >> pos) & 1;
	}
}
