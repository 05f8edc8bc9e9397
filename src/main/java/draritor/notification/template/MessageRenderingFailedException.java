package draritor.notification.template;

import draritor.DraritorException;

/**
 * The MessageRenderingFailedException class, exception that will be
 * thrown when the rendering process has failed. 
 * 
 */
public class MessageRenderingFailedException extends DraritorException
{
  private static final long serialVersionUID = 1L;
  private static final int ERROR_CODE = 1000005;

  /**
   * Constructs an exception that will be thrown when the
   * rendering process has failed.
   * 
   * @param message error message
   * @param cause source problem of the error
   */
  public MessageRenderingFailedException(String message, Throwable cause)
  {
    super(ERROR_CODE, message, cause);
  }

  /**
   * Constructs an exception that will be thrown when the
   * rendering process has failed.
   * 
   * @param message error message
   */
  public MessageRenderingFailedException(String message)
  {
    super(ERROR_CODE, message);
  }
}
