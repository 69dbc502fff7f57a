package valvirel.core.events;

/**
 * A security event logging property has a value that can't be used.
 */
public class InvalidLogPropertyException extends Exception
{
  private static final long serialVersionUID = 1L;

  public InvalidLogPropertyException(String message)
  {
    super(message);
  }
}
