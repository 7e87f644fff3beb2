package com.norvabex;

import com.garmedor.DocType;
import com.garmedor.UriInfo;
import com.garmedor.resources.IResource;
import com.garmedor.resources.ResourceFactory;
import com.garmedor.script.Role;
import com.norvabex.io.ContentType;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds factories for specified extension point and the resources identified
 * by the passed URIs
 * 
 */
public class FactoryFinder {

    /**
     * Cache extension point id to factory info mapping.
     */
    private static final Map<String, FactoryInfo[]> extPt2FacInfo = new HashMap<>();
    private static final Logger LOG = LoggerFactory
            .getLogger(FactoryFinder.class);


    /**
     * Determines the content type of each non-empty URI, updating the map
     * entries, and optionally stores the created resources by role.
     * 
     * @param extPtId
     *            the extension point id
     * @return an array containing the factory infos for the specified extension
     *         point that match the content types of the provided URIs.
     */
    public static FactoryInfo[] findInfos(String extPtId, Map<Role, UriInfo> uris,
            Object[] resources, boolean lazy) {
        for (Map.Entry<Role, UriInfo> entry : uris.entrySet()) {
            UriInfo uriInfo = entry.getValue();
            // Empty URIs are skipped and keep their content type, so they contribute no factory
            // match.
            if (!uriInfo.isEmpty()) {
                IResource resource = null;
                ContentType ct = uriInfo.contentType();
                try {
                    resource = ResourceFactory.staticCreateResource(uriInfo,
                            false, lazy);
                    // An unknown type is replaced with the resource's own, and the map entry is
                    // swapped for an updated copy.
                    if (ct.isUnknown()) {
                        ct = resource.contentType();
                        entry.setValue(uriInfo.cloneUpdateContentType(ct));
                    }
                    if (LOG.isInfoEnabled()) {
                        LOG.info("content type: " + ct + "     docType: "
                                + DocType.fromJson(ct.docTypeKey()));
                    }
                    // Archives are not stored; other resources go at the index of their role, so
                    // the array must be at least as long as the highest role index plus one.
                    if (resources != null && !ct.isArchive()) {
                        int roleIdx = entry.getKey().toInt();
                        resources[roleIdx] = resource;
                    }
                } catch (IOException ex) {
                    // A failed read is recorded on the entry instead of being thrown, so later
                    // URIs are still processed.
                    entry.setValue(uriInfo.cloneUpdateError(ex));
                }
            }
        }
        return getFactories(extPtId, uris);
    }

    /**
     * @param extPtId
     *            the extension point id
     * @return an array containing the factory infos for the specified extension
     *         point that match the known content types of the provided URIs.
     */
    public static FactoryInfo[] getFactories(String extPtId,
            Map<Role, UriInfo> uris) {
        FactoryInfo[] allInfos = getInfos(extPtId);

        // Keeps the extension-registry order and adds a factory only once even if it matches
        // several URIs.
        Set<FactoryInfo> matchingFactories = new LinkedHashSet<FactoryInfo>();
        for (FactoryInfo factoryInfo : allInfos) {
            if (factoryInfo == null) {
                continue;
            }
            // A factory is kept if any known content type among the URIs matches it.
            for (UriInfo uriInfo : uris.values()) {
                ContentType ct = uriInfo.contentType();
                if (!ct.isUnknown()) {
                    if (matches(factoryInfo, ct)) {
                        matchingFactories.add(factoryInfo);
                    }
                }
            }
        }

        return matchingFactories.toArray(new FactoryInfo[matchingFactories.size()]);
    }

    /**
     * @param extPtId
     *            the extension point id
     * @return an array containing the factories for the specified extension
     *         point. The factories match the provided URIs.
     */
    public static Object[] getFactories(String extPtId, Map<Role, UriInfo> uris,
            Object[] resources, boolean lazy) {
        FactoryInfo[] infos = findInfos(extPtId, uris, resources, lazy);
        Object[] factories = new Object[infos.length];
        for (int i = 0; i < factories.length; i++) {
            factories[i] = infos[i].getFactory();
        }
        return factories;
    }

    /**
     * @return the factory from the specified extension point with the requested
     *         id or null if an extension with that id and extension point id
     *         has not been found
     */
    public static Object getFactory(String extPtId, String facId) {
        FactoryInfo[] infos = getInfos(extPtId);
        FactoryInfo ffi = null;
        for (FactoryInfo fi : infos) {
            // facId must not be null; the first info with that id wins.
            if (fi != null && facId.equals(fi.id())) {
                ffi = fi;
                break;
            }
        }
        return ffi == null ? null : ffi.getFactory();
    }

    /**
     * @return a copy of the cached factory infos for the specified extension
     *         point, loading them first if not cached yet
     */
    public static FactoryInfo[] getInfos(String extPtId) {
        // The map is static and unsynchronized, so the cache is filled on first use per id.
        FactoryInfo[] infos = extPt2FacInfo.get(extPtId);
        if (infos == null) {
            infos = loadInfos(extPtId, FactoryInfo.class);
            // Empty results are not cached, so a point with no extensions is reloaded on every
            // call.
            if (infos.length > 0) {
                extPt2FacInfo.put(extPtId, infos);
            }
        }
        // A copy is returned so callers cannot change the cached array.
        return infos.clone();
    }

    /**
     * Creates an info of the given class for each config element of the
     * specified extension point.
     * 
     * @return an array containing the infos; an element is null if its info
     *         could not be created
     */
    public static FactoryInfo[] loadInfos(String extPtId, Class clazz) {
        IConfigurationElement[] cnfEls = Platform.getExtensionRegistry()
                .getConfigurationElementsFor(extPtId);
        // Every config element gets a slot, so the result is as long as the registry list even
        // when entries stay null.
        int size = cnfEls.length;
        Constructor c = null;
        try {
            c = clazz.getConstructor(IConfigurationElement.class);
        } catch (SecurityException | NoSuchMethodException ex) {
            // no usable constructor; all infos stay null
        }
        // The array has the runtime component type clazz; the final cast fails unless clazz is
        // FactoryInfo or a subclass.
        Object infos = Array.newInstance(clazz, size);
        for (int i = 0; i < size; i++) {
            Object info = null;
            try {
                if (c != null) {
                    info = c.newInstance(cnfEls[i]);
                }
            } catch (IllegalArgumentException | InstantiationException
                    | IllegalAccessException | InvocationTargetException ex) {
                // this info stays null
            }
            Array.set(infos, i, info);
        }
        return (FactoryInfo[]) infos;
    }

    /**
     * A factory without a contentType attribute never matches.
     */
    private static boolean matches(FactoryInfo info, ContentType contentType) {
        Pattern pattern = info.contentTypePattern();
        if (pattern != null) {
            // Matches the whole content type string, e.g. pattern "text/.*" matches "text/plain"
            // but not "xtext/plain".
            Matcher m = pattern.matcher(contentType.toString());
            if (m.matches()) { return true; }
        }
        return false;
    }
}
