package draritor.notification.template;

import java.util.Locale;
import java.util.Map;

/**
 * The TemplateRenderer interface, represents entity that has ability to
 * render a notification template.
 * 
 */
public interface TemplateRenderer
{
  /**
   * Renders a notification template.
   * 
   * @param transactionTypeCode transaction type code.
   * @param mediaName media name.
   * @param context map or data to be rendered to the template.
   * @return containing the rendered message template. 
   */
  public RenderedMessage render(String transactionTypeCode, String mediaName,
                                Map<String, Object> context);
  
  /**
   * Renders a notification template of a specified locale.
   * 
   * @param transactionTypeCode transaction type code.
   * @param mediaName media name.
   * @param context map or data to be rendered to the template.
   * @param locale the desired template language, if the locale language template
   *        is not available the default will be rendered.
   * @return containing the rendered message template. 
   */
  public RenderedMessage render(String transactionTypeCode, String mediaName,
                                Map<String, Object> context, Locale locale);
}
