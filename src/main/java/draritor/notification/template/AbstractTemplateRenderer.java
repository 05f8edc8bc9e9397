package draritor.notification.template;

/**
 * The AbstractTemplateRenderer abstract class, abstract implementation of 
 * a template renderer.
 * 
 */
public abstract class AbstractTemplateRenderer
    implements TemplateRenderer
{
  
}
