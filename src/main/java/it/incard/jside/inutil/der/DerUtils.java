/*
 * Static helpers that parse and build DER tag and length octets on hex strings, print element
 * trees, and locate where an altered hex structure first differs from a base one. DerElement uses
 * retrieveTag, retrieveLength, lenStringToInt, isPrimitiveTag and calcLengthField while parsing.
 * buildDerElements splits a hex string into consecutive top-level elements.
 * calcDerTagOffsetAndAdditionalOffset combines these with derElementToMap and
 * calcAlterationPosition to report byte offsets. Logging is a static switch read by produceRemark.
 */
package it.incard.jside.inutil.der;

import it.incard.jside.inutil.ByteUtility;
import it.incard.jside.inutil.HexUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Provides a set of methods used for the elaboration of Der structures from
 * hex strings encoding any kind of data.<br>
 * It provides methods to process a hex string and obtain its components
 * encoded according to the Directory Information Trees described in the ASN.1
 * specification.<br>
 * By using the methods provided in this class, the encoded information can be
 * recovered, making the processing of tag, length octets and composed structure
 * very simple. Additionally, being a hierarchical structure, the class holding
 * the elements as will enable to browse the information contained in any Der
 * object.
 *
 * @see    DerException
 * @see    DerElement
 */
public class DerUtils
{

  /**
   * Determines if the operations on the class will produce log messages.
   */
  protected static boolean logEnable = false;

  /**
   * Extracts the DER tag directly from the input hex string. The tag string
   * contains the minimum quantity of Tag octets that is able to identify an
   * element in a Directory Information Tree.
   *
   * @param der The hex string serializing the DER structure.
   *
   * @return The hex string of the DER Tag.
   */
  public static String retrieveTag(String der)
  {
    try
    {
      String tag = "";
      boolean recognizedTag = false;

      int nBytes = 1;

      // Grows the candidate one byte at a time until checkTag accepts it. For 1F8101..., 1F and
      // 1F81 are rejected and 1F8101 is returned.
      while (recognizedTag == false)
      {
        tag = der.substring(0, nBytes * 2);
        if (isValidTag(tag))
        {
          recognizedTag = true;
        }
        else
        {
          nBytes++;
        }
      }
      return tag;
    }
    catch(Exception e)
    {
      // Running past the end of the input makes substring throw, which is reported here along with
      // the whole input.
      throw new DerException("Tag not detected: " + der);
    }
  }

  /**
   * Not implemented: always returns an empty string.
   *
   * @param der The hex string serializing the DER structure.
   *
   * @return An empty string.
   */
  public static String retrieveValue(String der)
  {
    return "";
  }

  /**
   * Tests if the hex string encodes a valid TAG according to the ASN.1
   * specification.
   *
   * @param tag The hex string containing the Tag.
   *
   * @return true if the String complies with the ASN.1 specifications.
   */
  public static boolean isValidTag(String tag)
  {
    try
    {
      // Any exception from checkTag, including DerException, turns into false.
      checkTag(tag);
    }
    catch(Exception e)
    {
      return false;
    }

    return true;
  }

  /**
   * Tests if the hex string encodes a valid TAG according to the ASN.1
   * specification and throws a RuntimeException if it is not compliant.
   *
   * @param tag The hex string containing the Tag.
   *
   * @throws RuntimeException In case the function is not compliant with the ASN.1 specification.
   */
  public static void checkTag(String tag) throws RuntimeException
  {
    try
    {
      // Input that HexUtils does not accept as hex is rejected before any byte is read.
      if ((!HexUtils.isHexString(tag) || tag == null))
      {
        throw new DerException("Bad tag: " + tag);
      }

      // The first byte is a signed Java byte, so a value of 0x80 or more is negative. The checks
      // below rely on this.
      byte first = HexUtils.hexStringToByte(tag.substring(0, 2));

      // 1F - masks the primitive/constructed and class identifier bits
      int profile = first & 0x1F;
      // High tag number form: the tag continues in the following bytes
      if (profile == 0x1F)
      {
        if (tag.length() <= 2)
        {
          throw new DerException("Bad tag length: " + tag);
        }

        // Middle bytes of a multi-byte tag must be negative, that is, have bit 0x80 set. For a
        // two-byte tag this loop runs zero times.
        for (int i = 1; i <= tag.length() / 2 - 2; i++)
        {
          if (HexUtils.hexStringToByte(tag.substring(i * 2, (i + 1) * 2)) >= 0)
          {
            throw new DerException("Bad tag: " + tag);
          }
        }

        // The last byte must have bit 0x80 clear to end the tag.
        if (HexUtils.hexStringToByte(tag.substring(tag.length() - 2)) < 0)
        {
          throw new DerException("Bad tag: " + tag);
        }
      }
      else
      {
        // In low tag number form the tag is exactly one byte, so two hex characters.
        if (tag.length() != 2)
        {
          throw new DerException("Bad tag length: " + tag);
        }
      }
    }
    catch(Exception e)
    {
      // Every failure, including the DerExceptions above, leaves as a new DerException wrapping
      // the cause.
      throw new DerException(e);
    }
  }

  /**
   * Creates a <tt>String</tt> object representing a tree like structure
   * reproducing the structure of an DER structure.<br> Starting from a
   * {@link DerElement} serialization, the string is built recursively.<br>
   * Each generated line contains: Tag, length and, in case the <tt>DerElement</tt>
   * is a leaf, the value.
   *
   * @param derElement a DER element.
   *
   * @return Pretty-print of the <tt>derElement</tt>.
   */
  public static String prettyPrint(DerElement derElement)
  {
    // Uses the two-character seed, so nested lines end in the "|-" branch marker.
    return prettyPrint(derElement, "| ");
  }

  /**
   * Creates a <tt>String</tt> object representing a tree like structure
   * reproducing the many different structures defined by a {@link
   * DerElement} list. For further details see {@link #prettyPrint(DerElement)}.
   *
   * @param derElements The input Vector containing many DER structures.
   *
   * @return Pretty-print of the DER structures list.
   */
  public static String prettyPrint(Vector<? extends DerElement> derElements)
  {
    String result = "";
    for (DerElement element : derElements)
    {
      result += prettyPrint(element);
      // Each structure's block is followed by an extra CRLF, leaving a blank line between
      // structures.
      result += "\r\n";
    }

    return result;
  }

  /**
   * Creates a <tt>String</tt> object representing a tree like structure reproducing the DER structure of a {@link
   * DerElement}. For further details see {@link #prettyPrint(DerElement)}.
   *
   * @param derElement  the DerElement to elaborate.
   * @param indentation the indentation string. Further details in {@link DerElement}.
   *
   * @return Pretty-print of the <tt>derElement</tt>.
   */
  public static String prettyPrint(DerElement derElement, String indentation)
  {
    String result = "";

    // Elements that were never numbered print with no index prefix.
    String indexString = formatIndex(derElement.getIndex());

    // The indentation grows with the element's depth in its tree, not with the recursion depth of
    // this call.
    result += indexString + derElement.buildIndentation(indentation) + "Tag: " + derElement.getTag() + " - Length: " + derElement.getLength();

    // Elements with no children show their value, which is null for constructed elements without
    // content.
    if (derElement.getChildren().size() == 0)
    {
      result += " - Value: " + derElement.getValue();
    }

    // encode throws DerException for an element holding both a value and children, so this print
    // fails on such an element.
    result += "     [" + derElement.encode() + "]\r\n";

    for(DerElement child : derElement.getChildren())
    {
      // Children are printed with the same indentation seed.
      result += prettyPrint(child, indentation);
    }

    return result;
  }

  /**
   * Adds to hex String an identification index
   *
   * @param index An Integer representing an index of a DerElement.
   *
   * @return The piece of string containing the index.
   */
  private static String formatIndex(Integer index)
  {
    String indexString = "";
    if (index != null)
    {
      indexString = Integer.toString(index, 10);

      // Add spaces before to obtain the same number of character in all the indexes
      int nBlanks = 6;
      int n = indexString.length();
  
      // Left-pads to six characters, so 12 becomes "    12 - ". Indexes of six or more digits are
      // not padded.
      for(int i = 0; i < nBlanks - n; i++)
      {
        indexString = " " + indexString;
      }
      indexString += " - ";
  
    }
    return indexString;
  }

  /**
   * Extract the DER length tag octets from the parameter der string. The return
   * length is between 1 and 4 bytes.
   *
   * @param der The hex string serializing the DER structure.
   *
   * @return The hex string of the DER length field.
   */
  public static String retrieveLength(String der)
  {
    // 0x81 = 1 length byte
    // 0x82 = 2 length bytes
    // 0x83 = 3 length bytes
    
    if(der.length()<2) throw new DerException("TLVParser: error retrieving TLV length");
    StringBuffer lenTemp = new StringBuffer(der.substring(0,2));
    // 81 takes one more byte, 82 two and 83 three. Any other first byte, or input too short for
    // the stated count, returns that first byte alone. So 8190... gives 8190 and 0A... gives 0A.
    if(lenTemp.toString().equals("81") && der.length()>=4)	lenTemp.append(der.substring(2,4));
    else if(lenTemp.toString().equals("82") && der.length()>=6)	lenTemp.append(der.substring(2,6));
    else if(lenTemp.toString().equals("83") && der.length()>=8)	lenTemp.append(der.substring(2,8));
    
    return lenTemp.toString();
  }

  /**
   * Converts a hex string containing length octets into its corresponding
   * integer value.
   *
   * @param lenString A DER length octets hex string.
   *
   * @return The corresponding length
   */
  public static int lenStringToInt(String lenString)
  {
    if (lenString.length() == 2)
    {
      // A single length byte is the length itself: 0A gives 10.
      return Integer.parseInt(lenString,16);
    }
    else
    {
      // Skips the leading count byte. 8190 gives 144 and 820102 gives 258.
      return Integer.parseInt(lenString.substring(2),16);
    }
  }

  /**
   * Determines if the input hex string belongs to a primitive DER tag (i.e. no
   * child can be identified in the DER Value) or constructed DER tag (i.e. the
   * DER Value may contain other children DER TLV).
   *
   * @param tag The hex string containing the DER tag
   *
   * @return true if the tag is primitive.
   */
  public static boolean isPrimitiveTag(String tag)
  {
    // Only the first tag byte is examined. The bit position follows ByteUtility.getBit's
    // numbering.
    return ByteUtility.getBit(HexUtils.hexStringToByte(tag.substring(0,2)),5)==0;
  }

  /**
   * Builds, if necessary, an <tt>int</tt> field needed from the length of a DER
   * value. For example, in case the length is above 127, the returned hex
   * string needs to have the <tt>0x81</tt> byte.
   *
   * @param length integer representing the length.
   *
   * @return The length encoded in the hex string according to DER rules.
   */
  public static String calcLengthField(int length)
  {
    if (length < 128)
    {
      // The short form is one byte, so 127 gives 7F.
      return HexUtils.byte2String(length);
    }
    else if (length < 256)
    {
      // 200 gives 81C8.
      return "81" + HexUtils.byte2String(length);
    }
    else if (length < 65536)
    {
      // 300 gives 82012C.
      return "82" + HexUtils.word2String(length);
    }
    else if (length < 16777216)
    {
      // Drops the first two hex characters so that three bytes follow 83. 70000 is 0x011170.
      return "83" + HexUtils.dword2String(length).substring(2);
    }
    else
    {
      throw new DerException("sizes above 0xFFFFFF bytes are unsupported: " + length);
    }
  }

  /**
   * Iterates to build a <tt>DerElement</tt> list of a root <tt>DerElement</tt>.
   *
   * @param root  the root or input hex string representing a DER structure.
   */
  public static Vector<DerElement> buildDerElements(String root)
  {
    Vector<DerElement> derElements = new Vector<DerElement>();

    // Each DerElement parses one top-level TLV from the front, and the loop cuts off what it
    // re-encodes to. An empty string yields an empty Vector.
    while (root.length() > 0)
    {
      // The public constructor resets the shared counter, so every top-level tree is numbered from
      // 1 on its own.
      DerElement derElement = new DerElement(root);
      derElements.add(derElement);
      root = root.substring(derElement.encode().length());
    }

    return derElements;
  }

  /**
   * Calculates the length of the offset of an alteration occured in an objHex
   * passed through the modify method. In addition the method returns also the
   * offset of the alteration inside the altered DER value.
   *
   * @param baseProfileHex input Apdu
   * @param alteredProfileHex apdu after the modify
   *
   * @return offset and tag offset difference.
   */
  public static String[] calcDerTagOffsetAndAdditionalOffset(String baseProfileHex, String alteredProfileHex)
  {
    String offset = null;
    String additionalOffset = null;

    boolean alterationFound = false;

    if (baseProfileHex.equals(alteredProfileHex))
    {
      // Identical inputs return null rather than an array.
      return null;
    }

    Vector<DerElement> atcPartBefore = buildDerElements(baseProfileHex);
    Vector<DerElement> atcPartAfter = buildDerElements(alteredProfileHex);

    String resultHex = "";

    for(int i = 0; i < atcPartBefore.size(); i++)
    {
      DerElement derElementBefore = atcPartBefore.get(i);
      // Uses the same position in the altered list, so the altered string must split into at least
      // as many top-level elements as the base.
      DerElement derElementAfter = atcPartAfter.get(i);

      String derTlvHexBefore = derElementBefore.encode();
      String derTlvHexAfter = derElementAfter.encode();

      // Only the first top-level element that differs is examined. Later ones are copied as
      // encoded.
      if (!alterationFound && !derTlvHexBefore.equals(derTlvHexAfter))
      {
        // Both trees are keyed by preorder index, so a key names the same position in each as long
        // as their shapes match.
        Map<Integer, DerElement> derBefore = derElementToMap(derElementBefore);
        Map<Integer, DerElement> derAfter = derElementToMap(derElementAfter);

        produceRemark("Base context:");
        produceRemark(prettyPrint(derElementBefore));
        produceRemark("Altered context:");
        produceRemark(prettyPrint(derElementAfter));

        for(Integer index : derBefore.keySet())
        {
          DerElement value = derBefore.get(index);
          DerElement newValue = derAfter.get(index);
          // Only leaves with a value are compared. Constructed elements without children have a
          // null value and are skipped.
          if (value.isLeaf())
          {
            if (value.getValue() != null && !value.getValue().equals(newValue.getValue()))
            {
              produceRemark(index + ": " + value.getValue() + " - " + newValue.getValue());

              if (!value.getValue().equals(newValue.getValue()))
              {
                // additionalOffset is the byte offset of the change inside the leaf value. With
                // values ABCD and ABEF it is 1. If several leaves differ, the last one visited in
                // map iteration order sets it.
                additionalOffset = Integer.toString(calcAlterationPosition(value.getValue(), newValue.getValue())/2);
                // Flips bits 0x80 and 0x10 of the altered leaf's first tag byte in the altered
                // tree, so the later comparison stops on that tag when setTag accepts the flip.
                newValue.alterFirstTagBit();
                alterationFound = true;
              }
            }
          }
        }

        // Re-encodes the altered element so the flipped tag is part of the result.
        resultHex += derElementAfter.encode();
      }
      else
      {
        resultHex += derTlvHexAfter;
      }
    }
    // The byte offset of the first difference between the base and the rebuilt string. It throws
    // if the two are equal or differ in length.
    offset = Integer.toString(calcAlterationPosition(baseProfileHex, resultHex) / 2);

    return new String[] {offset, additionalOffset};
  }
  /**
   * Calculates the length of the offset of an alteration occured
   *
   * @param objHex input Apdu
   * @param testHex apdu after the modify
   *
   * @return Offset. Length of the offset of the modify.
   */
  public static int calcAlterationPosition(String objHex, String testHex)
  {
    boolean objModified = false;
    int offset = 0;
    // Identical inputs are an error here, whereas the caller above returns null for them.
    if (objHex.equals(testHex))
    {
      throw new DerException("No difference found between base and altered profiles");
    }

    if (objHex.length() == testHex.length())
    {
      // Steps two hex characters at a time and compares the byte at each boundary. The returned
      // index is in characters, so callers halve it: 0401AB against 0401AC gives 4, which is byte 2.
      for(int i = 0; !objModified; i = 2 + i)
      {
        if (!objHex.substring(i, i + 2).equals(testHex.substring(i, i + 2)))
        {
          objModified = true;
          offset = i;
        }
      }
    }
    else
    {
      throw new DerException("Altered and base profiles differ in length");
    }

    return offset;
  }

  /**
   * Flattens a tree into index-to-element pairs by preorder recursion. Equal indexes overwrite one
   * another, and an element with no index is stored under the key null.
   */
  public static Map<Integer, DerElement> derElementToMap(DerElement derElement)
  {
    Map<Integer, DerElement> map = new HashMap<Integer, DerElement>();
    map.put(derElement.getIndex(), derElement);
    if (derElement.getChildren().size() != 0)
    {
      for(DerElement child : derElement.getChildren())
      {
        map.putAll(derElementToMap(child));
      }
    }
    return map;
  }

  public static boolean isLogEnable()
  {
    return logEnable;
  }

  public static void setLogEnable(boolean logEnable)
  {
    DerUtils.logEnable = logEnable;
  }

  /**
   * Text is written to standard output only while logging is enabled through setLogEnable.
   * Otherwise it is dropped.
   */
  public static void produceRemark(String text)
  {
    if (isLogEnable())
    {
      System.out.println(text);
    }
  }

}
