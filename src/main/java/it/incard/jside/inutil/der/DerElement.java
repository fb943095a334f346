/*
 * Parses a hex string holding a DER TLV into a tree of elements and serialises the tree back to
 * hex. The one-argument constructor is the entry point for a whole structure. It calls the
 * two-argument constructor, which reads tag and length through DerUtils, keeps primitive content
 * as a value and splits constructed content into children by building each child from the
 * remaining text. It then numbers the finished tree. Numbering uses a static counter shared by all
 * instances, so indexes follow depth-first preorder from 1 and each new root restarts it. encode
 * rebuilds the hex and also decides how far each parse step advances.
 */
package it.incard.jside.inutil.der;

import it.incard.jside.inutil.HexUtils;

import java.util.Vector;

/**
 * Provides a convenient method to represent each element of a serialised hex
 * string forming a DER structure.<br>
 * This class provides a recursive implementation able to hold between its
 * attributes a father, some children and some information about its own
 * content.<br>
 * At the moment this class is able to hold a Tag (as defined in the ASN.1
 * specification), the length octets and a value or some contained
 * DerElement.<br>
 * When the serialisation of this class is requested (encoding), its attributes
 * are used to reproduce the original hex string.
 *
 * @see    DerException
 * @see    DerUtils
 */
public class DerElement
{

/**
 * The parent DerElement containing the current element. Set to null if the
 * current DerElement is the root.
 */
protected DerElement parent;

/**
 * All the children of the current DerElement. Leaves require this attribute to
 * be empty.
 */
protected Vector<DerElement> children = new Vector<>();

/**
 * The DER Tag.
 */
protected String tag;

/**
 * The DER Value. Set to null in case of constructed DER elements
 * (with child).
 */
protected String value;

/**
 * The DER Length octets. It is supposed to contain the correct length
 * relative to the content (value or children)
 */
protected String length;

/**
 * An internal parameter used to assign an index to every DerElement
 */
protected static int count = 1;

/**
 * An index uniquely referred to the current DerElement. Considers also the
 * DerElement descending from each element. The root has index 1.
 */
protected Integer index = null;

  /**
   * Creates a DER element by recursive processing of the input hex string.
   *
   * @param der Hex string serializing the DER structure.
   */
  public DerElement(String der)
  {
    // Builds the whole tree first. Elements created through the two-argument constructor have no
    // index until the numbering below runs.
    this(null, der);
    // The counter is static and shared by every element, so it is reset here so that each root
    // numbers from 1 whatever was parsed before.
    resetCount();
    // The root takes index 1 and the counter moves on to 2.
    setIndex(count++);
    // Children are then numbered in preorder. A sequence holding a sequence of two leaves,
    // followed by one leaf, gets indexes 1, 2, 3, 4, 5.
    buildIndexes(this);
  }

  private void resetCount()
  {
    count = 1;
  }

  /**
   * Creates a DER element by recursive processing of the input hex string. Sets
   * also its father DER element.
   *
   * @param parent The father DerElement.
   * @param der    Hex string serializing the DER structure.
   */
  public DerElement(DerElement parent, String der)
  {
    this.parent = parent;
    // retrieveTag only returns a prefix that passes isValidTag, so setTag accepts it here.
    this.setTag(DerUtils.retrieveTag(der));
    // The length octets start right after the tag. For input 300A... the tag is 30 and the length
    // string is 0A.
    this.setLength(DerUtils.retrieveLength(der.substring(this.getTag().length())));
    // begin and end are positions in hex characters. With tag 30 and length 0A, begin is 4 and end
    // is 4 + 10 * 2 = 24, so the content is the next ten bytes. Any text after end is left for the
    // caller.
    int begin = this.getTag().length() + this.length.length();
    int end = begin + DerUtils.lenStringToInt(this.length) * 2;

    // If the input is shorter than the declared length, substring throws
    // StringIndexOutOfBoundsException.
    String data = der.substring(begin, end);

    // Only the first tag byte decides between primitive and constructed.
    if (DerUtils.isPrimitiveTag(getTag()))
    {
      // setValue also recomputes the length octets from the value through calcLengthField,
      // replacing the octets just read.
      this.setValue(data);
    }
    else
    {
      // For constructed content the value stays null and the length octets are kept as read.
      addChildren(this, data);
    }
  }

  /**
   * Builds the index attribute of all the children.
   *
   * @param derElement The parent DerElement.
   */
  public void buildIndexes(DerElement derElement)
  {
    // Numbering is preorder: each child takes its index before its own children are visited.
    for (DerElement child : derElement.getChildren())
    {
      setIndex(child);
      buildIndexes(child);
    }
  }

  /**
   * Takes the next value of the shared static counter.
   */
  private void setIndex(DerElement child)
  {
    child.setIndex(count++);
  }

  /**
   * Calculates the indentation string used for the pretty-print of the DER
   * Element. The string is made out of multiples of the <tt>indentation</tt>
   * seed. The length of the final string is directly proportional to the depth
   * of the DER structure.
   *
   * @param indentation A seed used to build the indentation string.
   *
   * @return The indentation string.
   */
  public String buildIndentation(String indentation)
  {
    int depth = calcDepth();

    String buffer = "";
    // Appends the seed once per ancestor. The root, at depth 0, gets an empty string.
    for(int i = 0; i < depth; i++)
    {
      buffer += indentation;
    }
    // With a two-character seed, the last indentation step is replaced by a
    // branch marker
    if (buffer.length() >= 2 && indentation.length() == 2)
    {
      // With seed "| " at depth 2, the buffer "| | " becomes "| |-". Seeds of any other length are
      // never rewritten.
      buffer = buffer.substring(0, buffer.length() - 2) + "|-";
    }
    return buffer;
  }

  /**
   * Calculates the level depth of the current DER Element in the DER structure.
   * The root is at level 0.
   *
   * @return The element depth.
   */
  protected int calcDepth()
  {
    // The depth is the number of ancestors, counted by walking up through the parent links.
    if (getParent() != null)
    {
      return 1 + getParent().calcDepth();
    }
    return 0;
  }

  /**
   * Recursively adds all the children to the DER Element by processing its
   * content.
   *
   * @param derElement The father DER Element.
   * @param der        The child hex string containing the encoded DER
   *                   structure.
   */
  protected void addChildren(DerElement derElement, String der)
  {
    // Each pass parses one TLV from the front of the remaining content. It then cuts off as many
    // characters as that child re-encodes to. Empty content yields no children.
    while (der.length() > 0)
    {
      // The child constructor recurses for nested constructed elements, so each child's whole
      // subtree is built before the loop advances.
      DerElement child = new DerElement(derElement, der);
      getChildren().add(child);
      // The step uses the re-encoded child, whose length octets may have been recomputed by
      // setValue.
      der = der.substring(child.encode().length());
    }
  }

  /**
   * Output the hex string encoding the DER structure strictly compliant with
   * the DER rules and the value and length attributes of each element.
   *
   * @return The hex string encoding the DER structure.
   */
  public String encode()
  {
    // An element may hold a value or children, never both. The two cases are checked here before
    // anything is written.
    if ((getValue() != null && getChildren().size() > 0))
    {
      throw new DerException("Bad Der Element");
    }

    // The stored length octets are used as they are. For constructed elements they are not
    // recomputed from the children here.
    String buffer = getTag() + getLength();

    if (getValue() != null)
    {
      buffer += getValue();
    }
    else
    {
      // A constructed element with no children encodes to tag and length only, e.g. 3000.
      for (DerElement child : getChildren())
      {
        buffer += child.encode();
      }
    }

    return buffer;
  }

  /**
   * Output the hex string encoding the value or the children of the DER
   * element. This method does not consider the tag and length octets of the
   * input element.
   *
   * @return The hex string encoding the DER content.
   */
  public String getContent()
  {
    // The same value-or-children rule as in encode applies.
    if ((getValue() != null && getChildren().size() > 0))
    {
      throw new DerException("Bad Der Element");
    }

    // Same walk as encode without the tag and length. Tag 04 with value ABCD gives ABCD here and
    // 0402ABCD from encode.
    String buffer = "";

    if (getValue() != null)
    {
      buffer += getValue();
    }
    else
    {
      for (DerElement child : getChildren())
      {
        buffer += child.encode();
      }
    }

    return buffer;
  }

  /**
   * Define if the current DerElement is the overall DER structure.
   *
   * @return true if the current element is the root.
   */
  public boolean isRoot()
  {
    return (getParent() == null);
  }

  /**
   * Defines if the current DerElement is a final DER object. A leaf cannot have
   * children.
   *
   * @return true if the current element is a leaf.
   */
  public boolean isLeaf()
  {
    // The null check covers children replaced by setChildren(null).
    return (getChildren() == null || getChildren().size() == 0);
  }

  /**
   * Output the parent of the current element or null if the element is the root
   * of the structure.
   *
   * @return The parent DER element of the current DER element.
   */
  public DerElement getParent()
  {
    return parent;
  }

  /**
   * Sets the parent DER element.
   *
   * @param parent The parent DER element.
   */
  public void setParent(DerElement parent)
  {
    this.parent = parent;
  }

  /**
   * Gets all the children DER Elements.
   *
   * @return All the DER children.
   */
  public Vector<DerElement> getChildren()
  {
    return children;
  }

  /**
   * Sets the children of the current element.
   *
   * @param children The children of the current element.
   */
  public void setChildren(Vector<DerElement> children)
  {
    this.children = children;
  }

  /**
   * Gets the Tag of the DER Element.
   *
   * @return The DER element Tag string.
   */
  public String getTag()
  {
    return tag;
  }

  /**
   * Sets the tag of the DER element after checking its validity.
   *
   * @param tag The DER element Tag string.
   */
  public void setTag(String tag)
  {
    // An invalid tag is ignored without error, and the previous tag is kept (null for a fresh
    // element).
    if (DerUtils.isValidTag(tag))
    {
      this.tag = tag;
    }
  }

  /**
   * Alters the first byte of the DerElement Tag.
   */
  public void alterFirstTagBit()
  {
    // Rewrites only the first tag byte and keeps the rest. If the result fails setTag's check, the
    // tag stays unchanged. For example 0F becomes 9F, which marks the high tag number form and is
    // rejected as a one-byte tag.
    String newTag = alterFirstBit(tag.substring(0, 2)) + tag.substring(2);
    setTag(newTag);
  }

  /**
   * Given a byte expressed in a two character hex string, this method flips
   * the bits 0x80 and 0x10 and returns its hex string.
   *
   * @param tag A two character hex string.
   *
   * @return The hex string of the altered byte.
   */
  public static String alterFirstBit(String tag)
  {
    // XOR with the low byte 0x90 flips bits 0x80 and 0x10, so 30 becomes A0.
    int bit = HexUtils.hexStringToByte(tag) ^ 0xFFFFFF90;
    return HexUtils.byte2String(bit);
  }

  /**
   * Gets the DER value of the DerElement. The method returns a value only if
   * the DerElement is a leaf. Constructed objects do not have any value.
   *
   * @return The value string.
   */
  public String getValue()
  {
    return value;
  }

  /**
   * Sets the value of the DerElement.
   *
   * @param value The value string.
   */
  public void setValue(String value)
  {
    this.value = value;
    // Keeps the length octets in step with the value. A value of ABCD gives length 02.
    updateLength();
  }

  /**
   * Automatically recalculates the length octets relative to the value of the
   * DerElement.
   */
  private void updateLength()
  {
    // The byte count is half the number of hex characters.
    setLength(DerUtils.calcLengthField(getValue().length() / 2));
  }

  /**
   * Gets the DER length of the current DerElement.
   *
   * @return The DER length octets string.
   */
  public String getLength()
  {
    return length;
  }

  /**
   * Sets the DER length of the current DerElement.
   *
   * @param length The DER length octets string.
   */
  private void setLength(String length)
  {
    this.length = length;
  }

  /**
   * Gets a list containing all the DerElement containing a selected Tag as
   * children of the current DerElement.
   *
   * @param siblingTag The selected Tag
   *
   * @return Filtered children
   */
  public Vector<DerElement> getChildren(String siblingTag)
  {
    Vector<DerElement> derElements = new Vector<DerElement>();
    for (DerElement element : getChildren())
    {
      // Matching is exact String equality, so the case of hex letters must agree.
      if (element.getTag().equals(siblingTag))
      {
        derElements.add(element);
      }
    }
    return derElements;
  }

  /**
   * Get the first child of the current element holding a certain tag.
   *
   * @param siblingTag The selected Tag
   *
   * @return The first child having that Tag. Null if no children contains it.
   */
  public DerElement getChild(String siblingTag)
  {
    Vector<DerElement> siblings = getChildren(siblingTag);
    if (siblings.size() > 0)
    {
      // The first match in child order, which is the order of parsing.
      return siblings.get(0);
    }
    return null;
  }

  /**
   * Gets the index of the DerElement.
   *
   * @return The index of the DerElement.
   */
  public Integer getIndex()
  {
    return index;
  }

  /**
   * Sets the index of the DerElement.
   *
   * @param index The new index.
   */
  public void setIndex(Integer index)
  {
    this.index = index;
  }

  /**
   * Taking a primitive int, this overload is the one chosen for setIndex(count++) in the
   * constructor.
   */
  public void setIndex(int index)
  {
    this.index = index;
  }

  /**
   * Gets the root DerElement
   *
   * @return Higher level DerElement
   */
  public DerElement getRoot()
  {
    if (getParent() == null)
    {
      return this;
    }
    // Climbs parent links until reaching the element with no parent.
    return getParent().getRoot();
  }


}
