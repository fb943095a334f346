/*
 * The GSM 03.38 default alphabet used by alphanumeric addresses: text to 7-bit codes and back,
 * and the packing of those codes into octets, eight characters into seven bytes, least
 * significant bits first.
 */
package it.incard.jside.inutil;

/**
 * Utility class for the default alphabet.
 */
public class CharUtils {

	/**
	 * A character's position in this table is its default alphabet code. Code 0x1B is the escape
	 * to the extension table, which is not supported, so it has no character here.
	 */
	private final static String defAlphaTable =
			"@£$¥èéùìòÇ\nØø\rÅåΔ_ΦΓΛΩΠΨΣΘΞ\uFFFFÆæßÉ !\"#¤%&'()*+,-./0123456789:;<=>?"
			+ "¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ§¿abcdefghijklmnopqrstuvwxyzäöñüà";

	/**
	 * Convert a string to default alphabet codes, one byte a character
	 * @param s the string
	 * @return the codes
	 * @throws RuntimeException for a character outside the default alphabet
	 */
	public static byte[] string2DefAlpha(final String s) {
		final byte[] codes = new byte[s.length()];
		for (int i = 0; i < codes.length; ++i) {
			final int code = defAlphaTable.indexOf(s.charAt(i));
			if ((code < 0) || (code == 0x1B))
				throw new RuntimeException("Wrong character.");
			codes[i] = (byte)code;
		}
		return codes;
	}

	/**
	 * Convert default alphabet codes to a string
	 * @param codes the codes
	 * @return the string
	 */
	public static String defAlpha2String(final byte[] codes) {
		final char[] chars = new char[codes.length];
		for (int i = 0; i < codes.length; ++i)
			chars[i] = defAlphaTable.charAt(codes[i] & 0x7F);
		return new String(chars);
	}

	/**
	 * Pack 7-bit codes into octets
	 * @param codes the codes
	 * @return the packed bytes, (7 * codes.length + 7) / 8 of them
	 */
	public static byte[] defAlphaPacking(final byte[] codes) {
		final byte[] packed = new byte[(codes.length * 7 + 7) / 8];
		for (int i = 0; i < codes.length; ++i) {
			final int code = codes[i] & 0x7F;
			final int index = (i * 7) / 8;
			final int shift = (i * 7) % 8;
			packed[index] |= (byte)(code << shift);
			// A code starting above bit 1 spills its high bits into the next byte.
			if (shift > 1)
				packed[index + 1] |= (byte)(code >> (8 - shift));
		}
		return packed;
	}

	/**
	 * Unpack 7-bit codes from octets
	 * @param packed the packed bytes
	 * @param numChar the number of codes to read
	 * @return the codes
	 */
	public static byte[] defAlphaUnpacking(final byte[] packed, final int numChar) {
		final byte[] codes = new byte[numChar];
		for (int i = 0; i < numChar; ++i) {
			final int index = (i * 7) / 8;
			final int shift = (i * 7) % 8;
			int code = (packed[index] & 0xFF) >> shift;
			if (shift > 1)
				code |= (packed[index + 1] & 0xFF) << (8 - shift);
			codes[i] = (byte)(code & 0x7F);
		}
		return codes;
	}
}
