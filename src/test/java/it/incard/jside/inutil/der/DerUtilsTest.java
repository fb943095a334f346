/*
 * Checks the static DER helpers in DerUtils against fixed hex: pretty-printing, splitting a string
 * into top-level elements, locating where two encodings differ, and reading and writing tags and
 * lengths along with their error messages.
 */
package it.incard.jside.inutil.der;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Vector;

import org.junit.Test;

public class DerUtilsTest
{

  /**
   * Only DerException is caught, and the AssertionError from fail passes through, so any other
   * outcome fails the test.
   */
  private static void assertFails(Runnable r, String message)
  {
    try
    {
      r.run();
      fail("expected: " + message);
    }
    catch (DerException e)
    {
      assertEquals(message, e.getMessage());
    }
  }

  @Test
  public void prettyPrintsATree()
  {
    // Each row shows the preorder index right-aligned in six characters, |- before a child's tag,
    // the value only for the primitive element, the full encoding in brackets and a CRLF.
    assertEquals("     1 - Tag: 30 - Length: 03     [3003020101]\r\n"
        + "     2 - |-Tag: 02 - Length: 01 - Value: 01     [020101]\r\n",
        DerUtils.prettyPrint(new DerElement("3003020101")));
  }

  @Test
  public void buildsSeveralTopLevelElements()
  {
    Vector<DerElement> elements = DerUtils.buildDerElements("0201013003040100");
    assertEquals(2, elements.size());
    assertEquals("020101", elements.get(0).encode());
    assertEquals("3003040100", elements.get(1).encode());
    // Each top-level element is numbered from 1 on its own.
    assertEquals(Integer.valueOf(1), elements.get(1).getIndex());
  }

  @Test
  public void locatesAnAlteration()
  {
    // the value byte AB turns into AC: the tag of the altered leaf is at byte 8
    assertArrayEquals(new String[] {"8", "0"},
        DerUtils.calcDerTagOffsetAndAdditionalOffset("02010130060201010401AB", "02010130060201010401AC"));
    assertNull(DerUtils.calcDerTagOffsetAndAdditionalOffset("020101", "020101"));
    // The result counts hex characters, not bytes: 0401 is four characters before A differs from
    // C.
    assertEquals(4, DerUtils.calcAlterationPosition("0401AB", "0401CB"));
    assertFails(() -> DerUtils.calcAlterationPosition("0401AB", "0401AB"), "No difference found between base and altered profiles");
    assertFails(() -> DerUtils.calcAlterationPosition("0401AB", "0402ABCD"), "Altered and base profiles differ in length");
  }

  @Test
  public void readsAndWritesTagsAndLengths()
  {
    assertEquals("7F", DerUtils.calcLengthField(127));
    assertEquals("81C8", DerUtils.calcLengthField(200));
    assertEquals("82012C", DerUtils.calcLengthField(300));
    // 70000 is 0x011170, three bytes, so the prefix is 83.
    assertEquals("83011170", DerUtils.calcLengthField(70000));
    assertFails(() -> DerUtils.calcLengthField(0x1000000), "sizes above 0xFFFFFF bytes are unsupported: 16777216");
    assertTrue(DerUtils.isValidTag("30"));
    // 1F opens a multi-byte tag, 81 has its top bit set so another byte follows, and 01 ends it;
    // 1F81 stops on a continuation byte.
    assertTrue(DerUtils.isValidTag("1F8101"));
    assertFalse(DerUtils.isValidTag("1F81"));
    assertFalse(DerUtils.isValidTag("1F"));
    assertFalse(DerUtils.isValidTag("3030"));
    assertFalse(DerUtils.isValidTag("3G"));
    assertFalse(DerUtils.isValidTag(null));
    assertEquals("1F8101", DerUtils.retrieveTag("1F810100"));
    assertEquals("8190", DerUtils.retrieveLength("8190FF"));
    assertEquals("820102", DerUtils.retrieveLength("820102"));
    assertEquals("0A", DerUtils.retrieveLength("0A01"));
    assertEquals(10, DerUtils.lenStringToInt("0A"));
    // 82 says two length bytes follow, 0102 being 258.
    assertEquals(258, DerUtils.lenStringToInt("820102"));
    assertTrue(DerUtils.isPrimitiveTag("04"));
    assertFalse(DerUtils.isPrimitiveTag("30"));
    try
    {
      DerUtils.checkTag("3030");
      fail();
    }
    catch (DerException e)
    {
      assertTrue(e.getMessage().contains("Bad tag length: 3030"));
    }
  }
}
