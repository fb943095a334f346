/*
 * Byte helpers used by the CAP reader (component lengths) and the DER code (tag bits).
 */
package it.incard.jside.inutil;

/**
 * Utility class for bytes.
 */
public class ByteUtility {

	/**
	 * @param b the byte
	 * @return the unsigned value of b, 0 to 255
	 */
	public static int byteToInt(final byte b) {
		return b & 0xFF;
	}

	/**
	 * @param b the byte
	 * @param bit the bit number, 0 being the least significant
	 * @return the bit value, 0 or 1
	 */
	public static int getBit(final byte b, final int bit) {
		return (b >> bit) & 1;
	}
}
