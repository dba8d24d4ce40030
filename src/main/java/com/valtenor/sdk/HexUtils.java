/*
 * Turns byte arrays into uppercase hex text, either plain, reversed by byte, or with a dot between
 * digits.
 */
package com.valtenor.sdk;

final class HexUtils
{
	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * Gives two uppercase digits per byte, high nibble first: {0x0A, 0xFF} gives "0AFF", or "FF0A"
	 * reversed.
	 */
	public static String toHexString(byte[] data, boolean reverse)
	{
		char[] hexChars = new char[data.length * 2];
		if (!reverse) {
			for (int i = 0; i < data.length; i++) {
				int v = data[i] & 0xFF;
				hexChars[i * 2] = HEX_DIGITS[v >>> 4];
				hexChars[i * 2 + 1] = HEX_DIGITS[v & 0x0F];
			}
		} else {
			for (int i = data.length - 1; i >= 0; i--) {
				int v = data[i] & 0xFF;
				// j counts output bytes from the front, so the last input byte fills the first two
				// characters.
				int j = data.length - 1 - i;
				hexChars[j * 2] = HEX_DIGITS[v >>> 4];
				hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
			}
		}
		return new String(hexChars);
	}
	/**
	 * E.g. {0x01, 0x2A} gives "012A", then "12A", then "1.2.A". An empty array gives "".
	 */
	public static String toDottedHex(byte[] data)
	{
		String hex = toHexString(data, false);

		// strip leading 0
		if (hex.length() > 1 && hex.startsWith("0"))
			hex = hex.substring(1);

		StringBuilder s = new StringBuilder();
		for (int i = 0; i < hex.length(); i++) {
			// Every digit except the last is followed by a dot.
			if (i < hex.length() - 1)
				s.append(String.format("%c.", hex.charAt(i)));
			else
				s.append(String.format("%c", hex.charAt(i)));
		}
		return s.toString();
	}
}
