/*
 * Picks which registered resource factories handle a URI, then runs resource creation and type
 * lookup through them. Factory descriptors are loaded once through FactoryFinder and kept in a
 * static array. getFactories builds an ordered set: the snapshot factory comes first when the URI
 * has a snapshot path, then either the vfs or the local factory. The static create and type
 * methods check the remote capability first. They then try each factory in order, return the first
 * result, and rethrow the last IOException if no factory returned.
 */
package com.garmedor.resources;

import com.garmedor.Capability;
import com.garmedor.UriInfo;
import com.garmedor.internal.resources.ResourceFactoryInfo;
import com.norvabex.eclipse.util.FactoryFinder;
import com.norvabex.io.FileType;
import com.norvabex.io.VfsUtil;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

public abstract class ResourceFactory implements IResourceFactory {

    private static final Logger LOG = LoggerFactory.getLogger(ResourceFactory.class);

    private static ResourceFactoryInfo[] rfInfoCache;

    private static Set<IResourceFactory> getFactories(UriInfo uriInfo) {
        ResourceFactoryInfo[] rfInfos = getInfos();
        // LinkedHashSet keeps insertion order, so the snapshot factory is tried before the vfs or
        // local one.
        Set<IResourceFactory> factories = new LinkedHashSet<IResourceFactory>(rfInfos.length);

        // A snapshot path is tried first with the snapshot factory, which builds the stored tree;
        // the vfs or local factory follows when the snapshot holds no tree for this URI.
        if (!uriInfo.snapshotPath().isEmpty()) {
            // Check snapshot, snapshot-in in archive
            IResourceFactory snapshotFactory = getFactory("com.garmedor.snapshotResourceFactory");
            if (snapshotFactory != null) {
                factories.add(snapshotFactory);
            }
        }

        String uri = uriInfo.uri();

        File file = new File(uri);
        // An existing directory always goes to the local factory, even when its URI is an archive
        // or vfs URI. For example, a non-directory path with a vfs scheme selects the vfs factory.
        boolean vfsUri = !file.isDirectory()
                && (uriInfo.hasArchiveUri() || VfsUtil.hasVfsScheme(uri));
        String factoryId;
        if (vfsUri) {
            factoryId = "com.garmedor.vfs.vfsResourceFactory";
        } else {
            factoryId = "com.garmedor.localResourceFactory";
        }

        IResourceFactory factory = getFactory(factoryId);
        if (factory != null) {
            factories.add(factory);
        }

        return factories;
    }

    public static IResourceFactory getFactory(String factoryId) {
        if (factoryId == null) {
            throw new NullPointerException("factoryId");
        }

        ResourceFactoryInfo rfInfos[] = getInfos();
        for (ResourceFactoryInfo rfInfo : rfInfos) {
            if (factoryId.equals(rfInfo.id())) {
                return rfInfo.getResourceFactory();
            }
        }

        // Reaching this point means no descriptor has the id. With assertions enabled this throws
        // AssertionError; otherwise the miss is logged and null is returned, and getFactories
        // skips null.
        assert false;
        LOG.error("Cannot load: " + factoryId);

        return null;
    }

    private static ResourceFactoryInfo[] getInfos() {
        if (rfInfoCache == null) {
            rfInfoCache = (ResourceFactoryInfo[]) FactoryFinder.loadInfos("com.garmedor.resourceFactories", ResourceFactoryInfo.class);
            // A null result from the finder becomes an empty array, so callers iterate without
            // null checks and the lookup is not repeated.
            if (rfInfoCache == null) {
                rfInfoCache = new ResourceFactoryInfo[0];
            }
        }

        return rfInfoCache;
    }

    public static IResource staticCreateResource(UriInfo uriInfo) throws IOException {
        return staticCreateResource(uriInfo, false, true);
    }

    public static IResource staticCreateResource(UriInfo uriInfo,
        boolean createNew,
        boolean followLinks) throws IOException {

        if (uriInfo.isEmpty()) {
            // No URI = No Resource
            return null;
        }

        checkRemoteAllowed(uriInfo);

        Set<IResourceFactory> factories = getFactories(uriInfo);
        IOException ioex = null;
        // The first factory that returns without an IOException wins, even if it returns null. A
        // later factory is tried only after an exception, and only the last exception is kept.
        for (IResourceFactory factory : factories) {
            try {
                return factory.createResource(uriInfo, createNew, followLinks);
            } catch (IOException ex) {
                ioex = ex;
            }
        }

        if (ioex != null) {
            throw ioex;
        }

        // Reached only when the set held no factory at all.
        return null;
    }

    public static FileType staticGetResourceType(UriInfo uriInfo) throws IOException {
        final String uri = uriInfo.uri();
        // Empty and hint URIs skip both the remote check and the factories, and report UNKNOWN.
        if (!uri.isEmpty() && !UriInfo.isHintUri(uri)) {
            checkRemoteAllowed(uriInfo);

            Set<IResourceFactory> factories = getFactories(uriInfo);
            IOException ioex = null;
            for (IResourceFactory factory : factories) {
                try {
                    return factory.getResourceType(uriInfo);
                } catch (IOException ex) {
                    ioex = ex;
                }
            }
            if (ioex != null) {
                throw ioex;
            }
        }

        return FileType.UNKNOWN;
    }

    /**
     * Runs before any factory is consulted. Only URIs with a remote scheme need the REMOTE
     * capability.
     */
    public static void checkRemoteAllowed(UriInfo uriInfo) throws IOException {
        if (VfsUtil.hasRemoteScheme(uriInfo.uri())) {
            Capability.REMOTE.checkExecutableIO();
        }
    }

    /**
     * ResourceByNameComparator reads this value to choose case-sensitive name comparison.
     */
    @Override
    public boolean isCaseSensitive() {
        return true;
    }
}
