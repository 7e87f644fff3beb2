package com.garmedor.resources;

import com.garmedor.UriInfo;
import com.garmedor.script.Role;
import com.garmedor.ui.dialogs.IResourceDialog;
import com.norvabex.io.FileType;
import com.norvabex.io.IFile;

import java.io.IOException;

import org.eclipse.jface.preference.IPreferenceStore;

public interface IResourceFactory {

    final static String LOCAL_RESOURCE_FACTORY_ID = "com.garmedor.localResourceFactory";
    /**
     * Extension point under which factories are contributed. The other constants are the ids of
     * specific factories.
     */
    final static String RESOURCE_FACTORY_EXTENSION_POINT_ID = "com.garmedor.resourceFactories";
    final static String SNAPSHOT_RESOURCE_FACTORY_ID = "com.garmedor.snapshotResourceFactory";
    final static String VFS_RESOURCE_FACTORY_ID = "com.garmedor.vfs.vfsResourceFactory";

    /**
     * Creates a resource based on the specified
     * {@link com.garmedor.UriInfo UriInfo} instance with the specified
     * property values of the {@link com.garmedor.UriInfo UriInfo}
     * instance.
     * 
     * @param uriInfo The URI information to use to create the resource.
     * @param fetch Boolean value indicating if to fetch the resource
     *            immediately and populate its properties with the resource's
     *            metadata.
     * @param cached Boolean value indicating that if the resource already
     *            exists that the cached resource may be returned. If set
     *            to <tt>false</tt> then a new resource will be created.
     * @return The same resource may be returned for two calls to this method
     *         if the resource has not been deleted.
     * @throws IOException if an I/O error occurs
     */
    IResource createResource(UriInfo uriInfo, boolean fetch, boolean cached) throws IOException;

    /**
     * No-op by default, so factories that keep no credentials need not override it.
     */
    default void clearStoredCredentials() {
    }

    IResourceDialog createResourceWindow(Role role, boolean type, boolean multiple, String caption, IPreferenceStore prefs, UriInfo uriInfo);

    /**
     * Gets the type of the specified resource denoted by the specified URI.
     * In contrast to {@linkplain IResource#getType()}, this method does not
     * create the actual resource in order to retrieve the type.
     * 
     * @param uriInfo An instance describing the specified resource
     * @return The resource's type
     * @throws IOException if an I/O error occurs
     */
    FileType getResourceType(UriInfo uriInfo) throws IOException;

    /**
     * Tells callers whether names that differ only in case refer to different resources.
     */
    boolean isCaseSensitive();

    boolean isLocal();

    /**
     * Resolves the specified resource to an {@link IFile IFile} object
     * useable for file I/O.
     * 
     * @param uriInfo An instance describing the specified resource.
     * @return a handle to the file
     * @throws NullPointerException if uriInfo is null
     * @throws IOException if an I/O error occurs
     */
    IFile resolveFile(UriInfo uriInfo) throws NullPointerException, IOException;

    boolean resourceExists(UriInfo uriInfo);
}
