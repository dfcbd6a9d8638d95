package oracle.ias.cache.group;

/**
 * The GroupException class signals a failure of the group
 * communications package.
 */
public class GroupException extends Exception
{
  /**
   * Creates an exception with a message.
   *
   * @param msg the message
   */
  public GroupException(String msg)
  {
    super(msg);
  }

  /**
   * Creates an exception with a message and the cause.
   *
   * @param msg the message
   * @param cause the cause
   */
  public GroupException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
