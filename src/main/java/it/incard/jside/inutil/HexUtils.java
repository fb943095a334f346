/*
 * Hex text conversions used by the address, CAP and DER code: byte arrays to upper-case hex and
 * back, single bytes, and the fixed-width renderings of a byte, a word and a double word.
 */
package it.incard.jside.inutil;

/**
 * Utility class for hex strings.
 */
public class HexUtils {

	private final static String HEX_DIGITS = "0123456789ABCDEFabcdef";

	/**
	 * Convert a byte array to its hex string, two upper-case digits a byte
	 * @param data the bytes (null gives null)
	 * @return the hex string
	 */
	public static String byteArrayToHexString(final byte[] data) {
		if (data == null)
			return null;
		final StringBuilder sb = new StringBuilder(data.length * 2);
		for (final byte b : data)
			sb.append(byte2String(b));
		return sb.toString();
	}

	/**
	 * Convert an even-length hex string to the bytes it encodes
	 * @param hex the hex string
	 * @return the byte array
	 * @throws RuntimeException if the string is not an even-length hex string
	 */
	public static byte[] hexStringToByteArray(final String hex) {
		if (!isHexString(hex))
			throw new RuntimeException("Wrong hex string: " + hex);
		final byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; ++i)
			data[i] = hexStringToByte(hex.substring(2 * i, 2 * i + 2));
		return data;
	}

	/**
	 * Convert two hex digits to a (signed) byte
	 * @param hex the two hex digits
	 * @return the byte
	 */
	public static byte hexStringToByte(final String hex) {
		return (byte)Integer.parseInt(hex, 16);
	}

	/**
	 * @param value the value
	 * @return two hex digits of the low byte of value
	 */
	public static String byte2String(final int value) {
		return String.format("%02X", value & 0xFF);
	}

	/**
	 * @param value the value
	 * @return four hex digits of the low word of value
	 */
	public static String word2String(final int value) {
		return String.format("%04X", value & 0xFFFF);
	}

	/**
	 * @param value the value
	 * @return eight hex digits of value
	 */
	public static String dword2String(final int value) {
		return String.format("%08X", value);
	}

	/**
	 * Check a hex string
	 * @param hex the string
	 * @return false for null, an odd length or a character that is not a hex digit
	 */
	public static boolean isHexString(final String hex) {
		if ((hex == null) || ((hex.length() % 2) != 0))
			return false;
		for (int i = 0; i < hex.length(); ++i)
			if (HEX_DIGITS.indexOf(hex.charAt(i)) < 0)
				return false;
		return true;
	}
}
