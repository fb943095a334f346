/*
 * The unchecked exception thrown by the DER parsing, encoding and comparison code.
 */
package it.incard.jside.inutil.der;

/**
 * Signals a malformed DER structure or a failed DER operation.
 *
 * @see    DerElement
 * @see    DerUtils
 */
public class DerException extends RuntimeException
{

  private static final long serialVersionUID = 1L;

  /**
   * @param message The error description.
   */
  public DerException(String message)
  {
    super(message);
  }

  /**
   * @param cause The error that caused this one.
   */
  public DerException(Throwable cause)
  {
    super(cause);
  }
}
