package draritor.notification.template;

/**
 * The RenderedMessage class, the subject and the message body that a
 * TemplateRenderer rendered.
 * 
 */
public class RenderedMessage
{
  /**
   * A holder with no checks: either part stays null until it is set.
   */
  private String subject;
  private String message;

  public String getSubject()
  {
    return subject;
  }

  public void setSubject(String subject)
  {
    this.subject = subject;
  }

  public String getMessage()
  {
    return message;
  }

  public void setMessage(String message)
  {
    this.message = message;
  }
}
