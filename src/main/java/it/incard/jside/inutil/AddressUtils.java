/*
 * Converts phone addresses between a text form and the byte encodings read by LVAddress2String and
 * TPAddress2String and written by string2address. The text is one of three things: dialling
 * characters from the 15-entry table, optionally led by '+' for the international TON/NPI value; a
 * quoted string packed with the default-alphabet helpers; or a backslash followed by the hex of
 * the raw bytes. Both byte formats are a count byte, a TON/NPI byte and packed content. They
 * differ only in the count: the LV count is the bytes after the count byte, while the TP count is
 * digits or semi-octets. The readers return an Address holding the text and the number of bytes
 * consumed.
 */
package it.incard.jside.inutil;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Library for the TP-Address / LV address type.
 * Allowed numbers: [0-9*#abc]
 * TON and NPI: supported for international and unknown numbers
 * Externally seen address representation: DTMF dialing string, e.g. 1234567890*#abc
 * Internal (byte[]) address representation: short form, no DTMF control, no reserved field or extension bit.
 */
public class AddressUtils {
	
	/**
	 * A character's position in this table is its nibble value, so the table covers 0 to 14.
	 * Nibble 0xF has no entry: decoding treats it as filler and encoding writes it as padding.
	 */
	private final static char[] diallingCharTable = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '#', 'a', 'b', 'c'};
	private final static int TON_NPI_UNKNOWN_UNKNOWN = 0x80;
	private final static int TON_NPI_UNKNOWN_NUMERIC = 0x81;
	private final static int TON_NPI_INTERNATIONAL_NUMERIC = 0x91;
	private final static int TON_NPI_ALPHANUMERIC = 0xD0;
	/**
	 * Reverse lookup of diallingCharTable, filled by the static block so that each character maps
	 * to its own table index. Encoding uses this map and decoding uses the table, so only
	 * lowercase a, b and c are accepted.
	 */
	private static final Map<Character, Integer> diallingCharMap = new LinkedHashMap<>();
	static {
		int i = 0;
		for (final char c : diallingCharTable) {
			diallingCharMap.put(c, i++);
		}
	}

	/**
	 * The class holding address string and address size read
	 */
	public static class Address {
		private String text;
		/**
		 * Number of input bytes consumed, counting the count byte, so a caller can add it to its
		 * offset to reach the next field.
		 */
		private int size;

		private Address(final String s, final int sz) {
			text = s;
			size = sz;
		}

		/**
		 * Getter for the address string read
		 * @return the address read
		 */
		public String getString() {
			return text;
		}

		/**
		 * Getter for the size read
		 * @return the size read
		 */
		public int getSize() {
			return size;
		}

		@Override
		public String toString() {
			return "Address: " + text + "\nSize: " + size;
		}
	}

	/**
	 * Get an address from byte array, starting to read it from a given offset
	 * @param data the byte array data (not null)
	 * @param offset offset to start the read from
	 * @return the {@link Address} read
	 * @throws RuntimeException any reading error
	 */
	public static Address LVAddress2String(final byte[] data, final int offset) {
		if ((data == null) || (offset < 0) || ((data.length - offset) < 1) )
			throw new RuntimeException("Wrong arguments.");
		// The count covers the bytes after itself: the TON/NPI byte plus the digit bytes. A count
		// of 0xFF marks an absent address and yields null instead of an Address.
		final int len = data[offset] & 0xFF;
		if (len == 0xFF)
			return null;
		if ((len > (data.length - offset - 1)) || (len > 11))
			throw new RuntimeException("Wrong address length.");
		// A count of zero consumes only the count byte. A count of one consumes the count byte and
		// the TON/NPI byte, so there are no digits in either case.
		if (len == 0)
			return new Address("", 1);
		if (len == 1)
			return new Address("", 2);
		// Passes the total length including the count byte. For example, a count of 3 gives len 4:
		// two digit bytes holding up to four digits.
		return new Address(address2String(data, offset, len + 1, true), len + 1);
	}

	/**
	 * Get an address from byte array, starting to read it from a given offset
	 * @param data the byte array data (not null)
	 * @param offset offset to start the read from
	 * @return the {@link Address} read
	 * @throws RuntimeException any reading error
	 */
	public static Address TPAddress2String(final byte[] data, final int offset) {
		if ((data == null) || (offset < 0) || ((data.length - offset) < 2) )
			throw new RuntimeException("Wrong arguments.");
		// In TP form the count is the number of digits (semi-octets), not bytes, so the byte
		// length is derived below.
		final int num = data[offset] & 0xFF;
		if (num == 0xFF)
			return null;
		if (num > 20)
			throw new RuntimeException("Wrong digit number.");
		if (num == 0)
			return new Address("", 2);
		// Two digits fit in each byte and an odd digit rounds up. For example, num 5 gives 2 + 2 +
		// 1 = 5 bytes, and the last byte's high nibble is filler.
		final int len = 2 + num / 2 + ((num % 2) != 0 ? 1 : 0);
		if (len > (data.length - offset))
			throw new RuntimeException("Wrong digit number.");
		return new Address(address2String(data, offset, len, false), len);
	}

	/**
	 * Decodes len bytes starting at the count byte, so content begins at offset + 2. lvFormat only
	 * matters in the alphanumeric branch, where the TP count is in semi-octets.
	 */
	private static String address2String(final byte[] data, final int offset, final int len, final boolean lvFormat) {
		final int ton = data[offset + 1] & 0xFF;
		// An unknown/unknown address with no content reads as empty, which is what string2address
		// writes for an empty TP address.
		if ((len == 2) && (ton == TON_NPI_UNKNOWN_UNKNOWN))
			return "";
		if (ton == TON_NPI_ALPHANUMERIC) {
			final byte[] chars = new byte[len - 2];
			System.arraycopy(data, offset + 2, chars, 0, len - 2);
			// Seven-bit characters fill bytes. For example, 7 bytes give 8 characters. In TP form,
			// a multiple of 7 bytes with an odd semi-octet count drops the last character: a count
			// of 13 over 7 bytes gives 7 characters, mirroring the reduction made in
			// string2address.
			int numChar = (chars.length * 8) / 7;
			if (!lvFormat) {
				final int num = data[offset] & 0xFF;
				if ((chars.length % 7 == 0) && (num % 2 != 0))
					--numChar;
			}
			final byte[] str = CharUtils.defAlphaUnpacking(chars, numChar);
			// The quotes make string2address take the alphanumeric branch again on the way back.
			return '\"' + CharUtils.defAlpha2String(str) + '\"';
		}
		// Any other TON/NPI value is kept as a backslash plus the hex of all len bytes, count byte
		// included, which string2address's hex branch returns unchanged.
		if ((ton != TON_NPI_UNKNOWN_NUMERIC) && (ton != TON_NPI_INTERNATIONAL_NUMERIC)) {
			// not something we know
			final byte[] value = new byte[len];
			System.arraycopy(data, offset, value, 0, len);
			return '\\' + HexUtils.byteArrayToHexString(value);
		}
		// Room for an optional '+' plus at most 20 digits from 10 bytes.
		final char[] digits = new char[21];
		int index = 0;
		if (ton == TON_NPI_INTERNATIONAL_NUMERIC) {
			digits[index++] = '+';
		}
		final int digitsToRead = (len - 2) < 10 ? (len - 2) : 10;
		for (int i = 0; i < digitsToRead; ++i) {
			// Each byte is read low nibble first, then high nibble. For example, 0x21 then 0xF3
			// gives "123", stopping at the filler nibble.
			final int octet = data[offset + 2 + i] & 0xFF;
			int value = octet & 0x0F;
			if (value == 0x0F) {
				// filler
				break;
			}
			digits[index++] = diallingCharTable[value];
			value = octet >> 4;
			if (value == 0x0F) {
				// filler
				break;
			}
			digits[index++] = diallingCharTable[value];
		}
		return (index != 0) ? new String(digits, 0, index) : "";
	}

	/**
	 * Convert the internal string address to byte array LV format
	 * @param address the string address
	 * @return the LV byte array
	 * @throws RuntimeException in the case of wrong information
	 */
	public static byte[] string2LVAddress(final String address) {
		return string2address(address, true);
	}

	/**
	 * Convert the internal string address to byte array TP format
	 * @param address the string address
	 * @return the TP byte array
	 * @throws RuntimeException in the case of wrong information
	 */
	public static byte[] string2TPAddress(final String address) {
		return string2address(address, false);
	}

	/**
	 * Null in gives null out. An empty string gives {0} for LV and {0, 0x80} for TP, which the
	 * readers turn back into "" consuming 1 and 2 bytes.
	 */
	public static byte[] string2address(final String addr, final boolean isLV) {
		if (addr == null)
			return null;
		if (addr.length() == 0) {
			if (isLV)
				return new byte[] { (byte)0 };
			return new byte[] { (byte)0, (byte)TON_NPI_UNKNOWN_UNKNOWN };
		}
		if ((addr.length() >= 2) && addr.startsWith("\"") && addr.endsWith("\"")) {
			// defAlpha address
			final byte[] str = CharUtils.string2DefAlpha(addr.substring(1, addr.length() - 1));
			final byte[] bytes = CharUtils.defAlphaPacking(str);
			final byte[] data = new byte[2 + bytes.length];
			// The LV count is the TON/NPI byte plus the packed bytes. The TP count is two
			// semi-octets per packed byte, minus one when the byte count is a multiple of 7 but
			// the character count is not a multiple of 8.
			int len = isLV ? 1 + bytes.length : 2 * bytes.length;
			if (!isLV && ((bytes.length % 7) == 0) && (str.length % 8 != 0)) 
				--len;
			data[0] = (byte)len;
			data[1] = (byte)TON_NPI_ALPHANUMERIC;
			System.arraycopy(bytes, 0, data, 2, bytes.length);
			return data;
		}
		if (addr.startsWith("\\")) {
			if (addr.length() < 3)
				throw new RuntimeException("Wrong hex address.");
			final byte[] bytes = HexUtils.hexStringToByteArray(addr.substring(1, addr.length()));
			final int len = bytes[0] & 0xFF;
			// The hex text must already be a complete encoding whose count fits the chosen format:
			// for LV the count is the byte total minus one, and for TP it is twice the content
			// bytes, or one less.
			if ((isLV && (len != (1 + bytes.length - 2))) ||
					(!isLV && ((len != (2 * (bytes.length - 2))) && (len != (2 * (bytes.length - 2) - 1)))))
				throw new RuntimeException("Wrong hex address.");
			return bytes;
		}
		int numberStartingIndex = 0; 
		int ton = TON_NPI_UNKNOWN_NUMERIC;
		if (addr.charAt(0) == '+') {
			if (addr.length() == 1)
				throw new RuntimeException("Wrong data for TON/NPI/Digits.");
			ton = TON_NPI_INTERNATIONAL_NUMERIC;
			++numberStartingIndex;
		}
		// Digits after any '+' become the TP count byte.
		int digits = addr.length() - numberStartingIndex;
		boolean highPart = true;
		int byteIndex = 0;
		int len = 0;
		final byte[] bytes = new byte[10];
		// Nibbles never written stay 0xF, so an odd digit count leaves filler in the last byte's
		// high nibble.
		Arrays.fill(bytes, (byte)0xFF); //fill with the EOH and Filler
		for (int i = numberStartingIndex; i < addr.length(); ++i) {
			final char c = addr.charAt(i);
			final Integer digitValue = diallingCharMap.get(Character.valueOf(c));
			if (digitValue == null)
				throw new RuntimeException("Wrong digit.");
			final int newVal = digitValue.intValue();
			int val = bytes[byteIndex];
			// A high-part step writes the low nibble and counts a new byte in len, then the next
			// step fills the high nibble and advances. "+123" gives 0x21, 0xF3 and len 2, so TP
			// output is {3, 0x91, 0x21, 0xF3} and LV output has count 3. The 10-byte buffer holds
			// 20 digits; more run past it and throw.
			if (highPart) {
				val = val & 0xF0;
				val = val | newVal;
				bytes[byteIndex] = (byte)val;
				++len;
			} else {
				val = val & 0x0F;
				val = val | (newVal << 4);
				bytes[byteIndex] = (byte)val;
				++byteIndex;
			}
			highPart = !highPart;
		}
		final int bytelen = isLV ? (1 + len) : digits;
		final byte[] data = new byte[2 + len];
		data[0] = (byte)bytelen;
		data[1] = (byte)ton;
		System.arraycopy(bytes, 0, data, 2, len);
		return data;
	}
	
}
