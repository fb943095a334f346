/*
 * Round-trips address strings through the LV and TP encodings of AddressUtils against fixed hex
 * vectors, and checks the exact message of each rejection, including decoding at a nonzero offset.
 */
package it.incard.jside.inutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class AddressUtilsTest {

	private static byte[] hex(final String s) {
		return HexUtils.hexStringToByteArray(s);
	}

	/**
	 * fail throws an AssertionError, not a RuntimeException, so a call that does not throw escapes
	 * this catch and fails the test.
	 */
	private static void assertFails(final Runnable r, final String message) {
		try {
			r.run();
			fail("expected: " + message);
		} catch (final RuntimeException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void encodesEachKindInLVAndTPForm() {
		// Digits are packed in swapped semi-octets with an F filler, 12345 giving 21 43 F5; the LV
		// count 04 counts the bytes after it, the TP count 05 counts digits.
		assertArrayEquals(hex("04812143F5"), AddressUtils.string2LVAddress("12345"));
		assertArrayEquals(hex("05812143F5"), AddressUtils.string2TPAddress("12345"));
		assertArrayEquals(hex("039121F3"), AddressUtils.string2TPAddress("+123"));
		assertArrayEquals(hex("0481BADCFE"), AddressUtils.string2LVAddress("*#abc"));
		assertArrayEquals(hex("06D0C8329BFD06"), AddressUtils.string2LVAddress("\"Hello\""));
		assertArrayEquals(hex("0AD0C8329BFD06"), AddressUtils.string2TPAddress("\"Hello\""));
		// seven characters fill seven bytes: the TP count drops the unused semi-octet
		assertArrayEquals(hex("0DD041E19058341E01"), AddressUtils.string2TPAddress("\"ABCDEFG\""));
		// Raw hex is kept as given once its count checks: for LV 03 matches the three bytes after
		// it, for TP four digits fit in two bytes.
		assertArrayEquals(hex("03A12143"), AddressUtils.string2LVAddress("\\03A12143"));
		assertArrayEquals(hex("04A12143"), AddressUtils.string2TPAddress("\\04A12143"));
		assertArrayEquals(hex("00"), AddressUtils.string2LVAddress(""));
		assertArrayEquals(hex("0080"), AddressUtils.string2TPAddress(""));
		assertNull(AddressUtils.string2LVAddress(null));
	}

	@Test
	public void rejectsWrongAddressText() {
		assertFails(() -> AddressUtils.string2LVAddress("\\1"), "Wrong hex address.");
		assertFails(() -> AddressUtils.string2LVAddress("\\04A12143"), "Wrong hex address.");
		// Five TP digits would need three bytes after TON/NPI, but only two are given.
		assertFails(() -> AddressUtils.string2TPAddress("\\05A12143"), "Wrong hex address.");
		assertFails(() -> AddressUtils.string2LVAddress("12A"), "Wrong digit.");
		assertFails(() -> AddressUtils.string2LVAddress("+"), "Wrong data for TON/NPI/Digits.");
	}

	@Test
	public void decodesEachKindFromAnOffset() {
		for (final String address : new String[] { "12345", "+1234", "\"Hello\"", "\"ABCDEFG\"", "\\04A12143", "" }) {
			final byte[] tp = AddressUtils.string2TPAddress(address);
			// A spare byte on each side shows that decoding starts at the offset and that its size
			// stops at the encoded end, not at the array end.
			final byte[] data = new byte[tp.length + 2];
			System.arraycopy(tp, 0, data, 1, tp.length);
			final AddressUtils.Address read = AddressUtils.TPAddress2String(data, 1);
			assertEquals(address, read.getString());
			assertEquals(tp.length, read.getSize());
		}
		for (final String address : new String[] { "12345", "+1234", "\"Hello\"", "\\03A12143", "" }) {
			final byte[] lv = AddressUtils.string2LVAddress(address);
			final AddressUtils.Address read = AddressUtils.LVAddress2String(lv, 0);
			assertEquals(address, read.getString());
			assertEquals(lv.length, read.getSize());
		}
		// These bytes yield null instead of an exception.
		assertNull(AddressUtils.LVAddress2String(hex("FF"), 0));
		assertNull(AddressUtils.TPAddress2String(hex("FF00"), 0));
	}

	@Test
	public void rejectsWrongAddressBytes() {
		assertFails(() -> AddressUtils.TPAddress2String(hex("1581"), 0), "Wrong digit number.");
		// the digits must fit in the bytes after the offset
		assertFails(() -> AddressUtils.TPAddress2String(hex("0005812143"), 1), "Wrong digit number.");
		// 0C claims twelve bytes where only one follows.
		assertFails(() -> AddressUtils.LVAddress2String(hex("0C81"), 0), "Wrong address length.");
		assertFails(() -> AddressUtils.LVAddress2String(hex("0004812143"), 1), "Wrong address length.");
		assertFails(() -> AddressUtils.LVAddress2String(new byte[0], 0), "Wrong arguments.");
	}
}
