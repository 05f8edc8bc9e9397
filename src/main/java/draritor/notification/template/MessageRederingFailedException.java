package draritor.notification.template;

import draritor.DraritorException;

/**
 * Uses the same error code, 1000005, as MessageRenderingFailedException, so callers cannot tell
 * the two apart by code.
 */
public class MessageRederingFailedException extends DraritorException
{
  private static final long serialVersionUID = 1L;
  private static final int ERROR_CODE = 1000005;

  public MessageRederingFailedException(String message, Throwable cause)
  {
    super(ERROR_CODE, message, cause);
  }

  public MessageRederingFailedException(String message)
  {
    super(ERROR_CODE, message);
  }
}
