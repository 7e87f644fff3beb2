/*
 * Describes one extension contribution read from an Eclipse configuration element. Its id, display
 * name and optional content-type regex are captured on construction. The factory object named by
 * its class attribute is instantiated only on the first getFactory call and then kept.
 * FactoryFinder builds these through the IConfigurationElement constructor and matches the pattern
 * against a content type's string form.
 */
package com.norvabex.eclipse.util;

import com.norvabex.util.logging.LoggerFactory;

import java.util.regex.Pattern;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

public class FactoryInfo {

    private static final String ID = "id", NAME = "name",
                                CONTENT_TYPE = "contentType",
                                CLASS = "class";

    private final   String id, name;
    private final   Pattern ctPattern;
    private final   IConfigurationElement configElement; 

    private Object factory;

    public FactoryInfo(IConfigurationElement configElement)
    {
        this.configElement = configElement;
        id                  = this.configElement.getAttribute(ID);
        name                = this.configElement.getAttribute(NAME);

        ctPattern           = createPattern(configElement.getAttribute(CONTENT_TYPE));
    }

    protected IConfigurationElement configElement()
    {
        return this.configElement;
    }

    public Pattern contentTypePattern()
    {
        return ctPattern;
    }

    protected Pattern createPattern(String regex)
    {
        // A missing contentType attribute yields null, which FactoryFinder's matching treats as
        // matching nothing; the compiled pattern ignores case, including non-ASCII letters.
        return  regex == null ? null : Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    public boolean factoryEquals(FactoryInfo other)
    {
        IConfigurationElement thisConfigElement  = configElement();
        IConfigurationElement otherConfigElement = other.configElement();

        // Two infos count as the same factory when they name the same class from the same
        // contributor, whatever their id or pattern.
        if (thisConfigElement.getAttribute(CLASS).equals(otherConfigElement.getAttribute(CLASS))
            && thisConfigElement.getContributor().equals(otherConfigElement.getContributor()))
        return true;

        return false;
    }

    public Object getFactory()
    {
        // On CoreException the field stays null, so with assertions disabled null is returned and
        // the next call tries to create the factory again.
        if (factory == null)
        {
            try {
                factory = configElement.createExecutableExtension(CLASS);
            }
            catch (CoreException ex) {
                assert(false);
                LoggerFactory.getLogger(FactoryInfo.class).error("Couldn't load factory", ex);
            }
        }

        return factory;
    }

    public String id()
    {
        return id;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
