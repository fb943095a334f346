/*
 * Parses a small nested DER string into a DerElement tree, checks that encoding gives the same
 * string back, and checks navigation, preorder indices and how edits change tags, lengths and
 * encodability.
 */
package it.incard.jside.inutil.der;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

public class DerElementTest
{

  /**
   * Tag 30 of length 0A holds 020101 and A1 of length 05, which holds the leaf 0403ABCDEF.
   */
  private static final String DER = "300A020101A1050403ABCDEF";

  @Test
  public void parsesAndRebuildsATree()
  {
    DerElement root = new DerElement(DER);
    assertEquals(DER, root.encode());
    assertEquals("020101A1050403ABCDEF", root.getContent());
    assertEquals("01", root.getChild("02").getValue());
    // getChild searches direct children only: the 04 leaf sits under A1.
    assertNull(root.getChild("04"));
    DerElement leaf = root.getChild("A1").getChild("04");
    assertEquals("ABCDEF", leaf.getValue());
    assertSame(root, leaf.getRoot());
    // preorder numbering from 1
    assertEquals(Integer.valueOf(1), root.getIndex());
    assertEquals(Integer.valueOf(2), root.getChild("02").getIndex());
    assertEquals(Integer.valueOf(3), root.getChild("A1").getIndex());
    assertEquals(Integer.valueOf(4), leaf.getIndex());
  }

  @Test
  public void altersTagsAndValues()
  {
    DerElement root = new DerElement(DER);
    root.alterFirstTagBit();
    assertEquals("A0", root.getTag());
    DerElement leaf = root.getChild("A1").getChild("04");
    // 200 bytes exceed 127, so the length takes the long form 81 C8.
    leaf.setValue("00".repeat(200));
    assertEquals("81C8", leaf.getLength());
    // a value beside children cannot be encoded
    root.getChild("A1").setValue("01");
    try
    {
      root.encode();
      fail();
    }
    catch (DerException e)
    {
      assertEquals("Bad Der Element", e.getMessage());
    }
  }
}
