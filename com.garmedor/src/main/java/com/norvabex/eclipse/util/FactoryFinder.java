package com.norvabex.eclipse.util;

import com.garmedor.DocType;
import com.garmedor.UriInfo;
import com.garmedor.resources.IResource;
import com.garmedor.resources.ResourceFactory;
import com.garmedor.script.Role;
import com.norvabex.io.ContentType;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

public class FactoryFinder
{
    /**
     * Unsynchronized cache shared by all callers; only non-empty results are stored, so empty
     * extension points are looked up again each time.
     */
    private final static Map<String, FactoryInfo[]> extPt2FacInfo = new HashMap<String, FactoryInfo[]>();
    private final static Logger LOG = LoggerFactory.getLogger(FactoryFinder.class);


    /**
     * Rewrites entries of uriInfos in place with resolved URIs, content types or errors, so the
     * caller's map changes.
     */
    public static FactoryInfo[] findInfos(String extPointId, Map<Role, UriInfo> uriInfos, Object[] outputs, boolean followLinks)
    {
        ContentType cType = ContentType.UNKNOWN;
        Iterator<Map.Entry<Role, UriInfo>> uiIt = uriInfos.entrySet().iterator();

        // update the content types of the uris
        while (uiIt.hasNext()) {
            Map.Entry<Role, UriInfo> entry = uiIt.next();
            UriInfo uriInfo = entry.getValue();

            if ( ! uriInfo.isEmpty()) {
                IResource resource = null;

                // cType is overwritten per entry; a later empty entry leaves the previous entry's
                // type in place.
                cType = uriInfo.contentType();

                try {
                    resource = ResourceFactory.staticCreateResource(
                                    uriInfo, false, followLinks);

                    // Stores the resolved URI first so the content type update below builds on
                    // that clone.
                    if ( ! uriInfo.uri().equals(resource.getUri())) {
                        entry.setValue(uriInfo.cloneUpdateUri(resource.getUri(), false));
                    }

                    if (cType.isUnknown()) {
                        cType = resource.contentType();
                        entry.setValue(entry.getValue().cloneUpdateContentType(cType));
                    }

                    if (LOG.isInfoEnabled()) {
                        LOG.info("content type: " + cType + "     docType: " + DocType.fromJson(cType.docTypeKey()));
                    }

                    // Archives are not stored in outputs; outputs must be sized to cover every
                    // Role.toInt() in the map.
                    if (outputs != null && ! cType.isArchive()) {
                        outputs[entry.getKey().toInt()] = resource;
                    }
                }
                catch (Throwable t) {
                    LOG.warn("Find infos failed:", t);
                    entry.setValue(entry.getValue().cloneUpdateError(t));
                }
            }
        }

        return getFactories(extPointId, uriInfos);
    }

    /**
     * Given a content type we'll return a factory that can handle it
     *
     * @param     extPointId The extension point to check for
     * @param     cType content type for verif
     *
     * @return    one or more factories that can handle the content type
     */

    public static FactoryInfo[] getFactories(String extPointId, ContentType cType)
    {
        if (extPointId == null)   throw new NullPointerException("extPointId");
        if (extPointId.isEmpty()) throw new IllegalArgumentException("extPointId is empty");
        if (cType == null)        throw new NullPointerException("cType");

        FactoryInfo[] facInfos = getInfos(extPointId);
        // LinkedHashSet keeps the registry order of factories and drops duplicates.
        Set<FactoryInfo> matched = new LinkedHashSet<FactoryInfo>();

        // An unknown content type matches nothing and yields an empty array.
        if ( ! cType.isUnknown())
            for (FactoryInfo facInfo: facInfos)
                if (matches(facInfo, cType))
                    matched.add(facInfo);

        return matched.toArray(new FactoryInfo[matched.size()]);
    }

    /**
     * Given a map of UriInfo, return all factories that can handle one of the
     * uriInfos in the map
     *
     * @param     extPointId The extension point to check for
     * @param     uriInfos  contains all addressable source locations
     *
     * @return    factories that can handle one or more content type 
     */

    public static FactoryInfo[] getFactories(String extPointId, Map<Role, UriInfo> uriInfos)
    {
        FactoryInfo[] facInfos = getInfos(extPointId);
        Set<FactoryInfo> matched = new LinkedHashSet<FactoryInfo>();

        // loop over factories
        for (FactoryInfo facInfo: facInfos) {
            // loop over input sources
            for (UriInfo uriInfo: uriInfos.values()) {
                ContentType cType = uriInfo.contentType();
                if ( ! cType.isUnknown() && matches(facInfo, cType)) {
                    matched.add(facInfo);
                }
            }
        }

        return matched.toArray(new FactoryInfo[matched.size()]);
    }

    /**
     * Given a map of UriInfo, returns an array with all the matching factory
     * instances
     *
     * @param     uriInfos  a map of resource locations, can be partially processed
     * @param     outputs   the instantion root resources are cached here
     * @param     followLinks should symbolic links be followed
     *
     * @return    array of matching factories
     */

    public static Object[] getFactories(String extPointId, Map<Role, UriInfo> uriInfos, Object[] outputs, boolean followLinks)
    {
        FactoryInfo[] facInfos = findInfos(extPointId, uriInfos, outputs, followLinks);
        int infoCount = facInfos.length;
        Object[] factories = new Object[infoCount];

        for (int facInfoIx = 0; facInfoIx < infoCount; facInfoIx++)
            factories[facInfoIx] = facInfos[facInfoIx].getFactory();

        return factories;
    }

    public static Object getFactory(String extPointId, String factoryId)
    {
        FactoryInfo[] facInfos = getInfos(extPointId);

        for (FactoryInfo facInfo: facInfos)
            if (factoryId.equals(facInfo.id()))
                return facInfo.getFactory();

        return null;
    }

    public static FactoryInfo[] getInfos(String extPointId)
    {
        FactoryInfo[] facInfos = extPt2FacInfo.get(extPointId);

        if (facInfos == null) {
            facInfos = loadInfos(extPointId, FactoryInfo.class);

            if (facInfos.length > 0)
                extPt2FacInfo.put(extPointId, facInfos);
        }

        // Returns a copy so callers cannot alter the cached array; the elements themselves are
        // shared.
        return facInfos.clone();
    }

    /**
     * Elements whose construction fails, or all of them when the class lacks an
     * IConfigurationElement constructor, are left out of the array.
     */
    public static FactoryInfo[] loadInfos(String extPointId, Class classInfo)
    {
        IConfigurationElement[] configElements =
            Platform.getExtensionRegistry().getConfigurationElementsFor(extPointId);

        int elementCount = configElements.length;
        Constructor<FactoryInfo> constructor = null;

        try {
            constructor = classInfo.getConstructor(IConfigurationElement.class);
        }
        catch (SecurityException e) {/* ignore*/}
        catch (NoSuchMethodException e) {/* ignore*/}

        List<Object> facInfos = new ArrayList<Object>();

        for (int elementIx = 0; elementIx < elementCount; elementIx++) {
            Object descriptor = null;

            try {
                    if (constructor != null) {
                        descriptor = constructor.newInstance(configElements[elementIx]);
                    }
            }
            catch (IllegalArgumentException e) {/* ignore */}
            catch (InstantiationException e)   {/* ignore */}
            catch (IllegalAccessException e)   {/* ignore */}
            catch (InvocationTargetException e){ LOG.warn("Factory info creation failed:", e.getCause()); }

            if (descriptor != null)
                facInfos.add(descriptor);
        }

        return facInfos.toArray((FactoryInfo[])Array.newInstance(classInfo, facInfos.size()));
    }

    private static boolean matches(FactoryInfo facInfo, ContentType cType)
    {
        Pattern ctPattern = facInfo.contentTypePattern();

        // The whole content type string must match, case-insensitively.
        if (ctPattern != null && ctPattern.matcher(cType.toString()).matches())
            return true;

        return false;
    }
}
