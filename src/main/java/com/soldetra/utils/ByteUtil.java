package com.soldetra.utils;

/**
 * Byte helpers for logging raw file data.
 */
public class ByteUtil {

	/**
	 * The first len bytes as upper-case hex pairs, e.g. {0x40, 0x1F} gives "401F".
	 */
	public static String bytearrayToHexString(byte[] data, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			sb.append(String.format("%02X", data[i] & 0xff));
		}
		return sb.toString();
	}
}
