/*
 * Describes a resource factory contributed through an extension configuration element. The
 * protocol attribute is compiled into a Pattern once at construction, and the factory the
 * superclass provides is cast to IResourceFactory.
 */
package com.garmedor.internal.resources;

import com.garmedor.resources.IResourceFactory;
import com.norvabex.eclipse.util.FactoryInfo;

import java.util.regex.Pattern;

import org.eclipse.core.runtime.IConfigurationElement;

public final class ResourceFactoryInfo extends FactoryInfo {

    private static final String PROTOCOL = "protocol";

    private final Pattern ptnProtocol;

    public ResourceFactoryInfo(IConfigurationElement configElement) {
        super(configElement);
        // Built once, with the inherited createPattern, from the element's "protocol" attribute.
        ptnProtocol = createPattern(configElement.getAttribute(PROTOCOL));
    }

    public Pattern getProtocol() {
        return ptnProtocol;
    }

    public IResourceFactory getResourceFactory() {
        return (IResourceFactory) getFactory();
    }
}
