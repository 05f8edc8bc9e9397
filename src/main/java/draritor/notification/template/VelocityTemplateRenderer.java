/*
 * Renders a notification's body and subject with Velocity for a transaction type and media name.
 * The template name comes from the Spring bean "notificationManager", reached through the
 * configuration manager. The body uses that name, and the subject uses the name plus "-subject".
 * Each file path joins the configured template directory, the name, an optional language suffix
 * and ".vm". A failed name lookup makes the whole render return null, while a failed load or merge
 * only blanks that one part.
 */
package draritor.notification.template;

import draritor.configuration.ConfigurationManager;
import draritor.configuration.ConfigurationManagerSupport;
import draritor.configuration.RootContextConfiguration;
import draritor.notification.configuration.NotificationContextConfiguration;
import draritor.notification.manager.NotificationManager;

import java.io.File;
import java.io.StringWriter;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.springframework.context.ApplicationContext;

/**
 * Renders a template with templating mechanism of Velocity templating engine.
 * 
 */
public class VelocityTemplateRenderer
    implements TemplateRenderer
{
  private static final Logger logger = Logger
      .getLogger(VelocityTemplateRenderer.class);
  private static final String SUBJECT_SUFFIX = "-subject";
  private static final String DEFAULT_TEMPLATE_DIRECTORY = "templates"
      + File.separator;
  private static final String TEMPLATE_FILE_EXTENSION = ".vm";

  /**
   * Built once from the constructor's properties and shared by every render call.
   */
  private final VelocityEngine velocity;

  public VelocityTemplateRenderer(Properties properties)
    throws Exception
  {
    this.velocity = new VelocityEngine(properties);
  }
  
  public RenderedMessage render(String transactionTypeCode, String mediaName,
                                Map<String, Object> context)
  {
    // Uses the JVM default locale, so the platform default decides which language-specific
    // template is tried.
    return render(transactionTypeCode, mediaName, context, Locale
                  .getDefault());
  }

  public RenderedMessage render(String transactionTypeCode, String mediaName,
                                Map<String, Object> context, Locale locale)
  {
    RenderedMessage message = new RenderedMessage();
    String templateName;
    try
    {
      templateName = getTemplateName(transactionTypeCode, mediaName);
    }
    catch (MessageRenderingFailedException e)
    {
      logger.error(e.getMessage(), e);
      // Callers get null instead of a RenderedMessage when the template name cannot be looked up.
      return null;
    }
    // Body and subject are rendered independently, so one can be empty while the other succeeds.
    // For example, name "welcome" renders "welcome" for the body and "welcome-subject" for the
    // subject.
    message.setMessage(processTemplate(templateName, context, locale));
    message
        .setSubject(processTemplate(templateName + SUBJECT_SUFFIX, context,
                                    locale));

    return message;
  }
  
  private String processTemplate(String templateName, Map<String, Object> context,
      Locale locale)
  {
    VelocityContext velocityContext = new VelocityContext(context);
    String templateFilename = getTemplateFilename(templateName, locale);
    try
    {
      return processTemplate(velocity.getTemplate(templateFilename),
                 velocityContext);
    }
    catch (Throwable t)
    {
      // Catching Throwable turns any failure, including a missing template file, into an empty
      // string for this part.
      logger.error(t.getMessage(), t);
      return "";
    }
  }

  private String getTemplateName(String transactionTypeCode, String mediaName)
    throws MessageRenderingFailedException
  {
    ConfigurationManager configMgr = ConfigurationManagerSupport
        .getConfigurationManager(30000L);
    RootContextConfiguration ctx = (RootContextConfiguration) configMgr
        .getContextConfiguration(".");
    ApplicationContext appCtx = ctx.getSpringContext();
    NotificationManager manager = appCtx.getBean("notificationManager",
        NotificationManager.class);
    String templateName;

    try
    {
      templateName = manager.getTemplateNameByTransactionTypeAndMediaName(
          transactionTypeCode, mediaName);
    }
    catch (Exception e)
    {
      // Wraps any lookup exception so that render can catch it, log it and return null.
      throw new MessageRenderingFailedException(
          "Cannot get Template name from database.", e);
    }
    return templateName;
  }

  private String getTemplateFilename(String templateName, Locale locale)
  {
    String language = locale.getLanguage();
    String templateFilename = "";

    String templateDirectory = getTemplateDirectory();

    // For example, name "welcome" with French locale and directory "templates/" first tries
    // "templates/welcome_fr.vm". The check uses java.io.File, so a relative path resolves against
    // the process working directory.
    if (!language.isEmpty())
    {
      templateFilename = templateDirectory + templateName + "_"
          + language + TEMPLATE_FILE_EXTENSION;
      if (logger.isDebugEnabled())
      {
        logger.debug("Language: [" + language + "], template file name: "
            + templateFilename);
      }

      File f = new File(templateFilename);
      if (!f.exists())
      {
        if (logger.isDebugEnabled())
        {
          logger.debug("Template " + templateFilename
              + " does not exist. Using the default if exist.");
        }
        // The fallback file is not checked. If it is missing too, the engine's getTemplate fails
        // and this part renders as "".
        templateFilename = templateDirectory + templateName
            + TEMPLATE_FILE_EXTENSION;
      }
    }
    else
    {
      templateFilename = templateDirectory + templateName
          + TEMPLATE_FILE_EXTENSION;
    }
    return templateFilename;
  }

  private String processTemplate(Template template, VelocityContext context)
    throws Exception
  {
    StringWriter writer = null;
    try
    {
      writer = new StringWriter();
      // A null template yields an empty string instead of a merge.
      if (template != null) {
        template.merge(context, writer);
      }
      return writer.toString();
    }
    finally
    {
      writer.close();
    }
  }
  
  private String getTemplateDirectory()
  {
    ConfigurationManager configMgr = ConfigurationManagerSupport
        .getConfigurationManager(30000L);
    // Without a configuration manager or a notification context, the default relative "templates"
    // directory is used.
    if (configMgr == null)
    {
      return DEFAULT_TEMPLATE_DIRECTORY;
    }
    NotificationContextConfiguration ctx = (NotificationContextConfiguration) configMgr
        .getContextConfiguration(NotificationContextConfiguration.CONTEXT);
    if (ctx == null)
    {
      return DEFAULT_TEMPLATE_DIRECTORY;
    }
    String dir = ctx.getTemplateDirectory();
    // Adds a trailing separator so that simple concatenation with the template name forms a path,
    // e.g. "/opt/tpl" becomes "/opt/tpl/" on Unix.
    if (!dir.endsWith(File.separator))
    {
      dir += File.separator;
    }

    return dir;
  }
}
