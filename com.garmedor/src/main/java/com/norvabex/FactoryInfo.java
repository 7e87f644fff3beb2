/*
 * Describes one extension from a configuration element. The id, the name and an optional content
 * type regex are read at construction. The factory object is created from the class attribute only
 * on the first getFactory call and is then cached. factoryEquals compares two infos by class
 * attribute and contributor, so infos with different ids can still name the same factory.
 */
package com.norvabex;

import java.util.regex.Pattern;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.slf4j.LoggerFactory;

public class FactoryInfo {

    private final static String CLASS = "class";
    private final static String CONTENT_TYPE = "contentType";
    private static final String ID = "id";
    private static final String NAME = "name";

    private final Pattern ctPattern;
    private final IConfigurationElement configElement;
    private Object factory;
    private final String id;
    private final String name;


    public FactoryInfo(IConfigurationElement configElement) {
        this.configElement = configElement;
        id = this.configElement.getAttribute(ID);
        name = this.configElement.getAttribute(NAME);
        // Null when the element has no contentType attribute.
        ctPattern = createPattern(configElement.getAttribute(CONTENT_TYPE));
    }

    protected IConfigurationElement configElement() {
        return configElement;
    }

    public Pattern contentTypePattern() {
        return ctPattern;
    }

    protected Pattern createPattern(String strPattern) {
        // Matching ignores case, so the pattern "text/.*" also accepts "TEXT/XML".
        return strPattern == null ? null : Pattern.compile(strPattern,
                Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
    }

    public boolean factoryEquals(FactoryInfo other) {
        IConfigurationElement thisConfigElement = this.configElement();
        IConfigurationElement otherConfigElement = other.configElement();
        return thisConfigElement.getAttribute(CLASS)
                .equals(otherConfigElement.getAttribute(CLASS))
                && thisConfigElement.getContributor().equals(
                        otherConfigElement.getContributor());
    }

    public Object getFactory() {
        if (factory == null) {
            try {
                // If creation fails, factory stays null, so the next call tries to create it
                // again.
                factory = configElement.createExecutableExtension(CLASS);
            } catch (CoreException ex) {
                // With assertions enabled, this throws AssertionError before the error is logged.
                assert false;
                LoggerFactory.getLogger(FactoryInfo.class.getName()).error(
                        "Couldn't load factory", ex);
            }
        }
        return factory;
    }

    /**
     * @return the id
     */
    public String id() {
        return id;
    }

    @Override
    public String toString() {
        // Returns the name attribute, which is null when the element has none.
        return name;
    }
}
