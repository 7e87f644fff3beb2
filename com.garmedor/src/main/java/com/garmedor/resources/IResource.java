/*
 * Contract for a file-system resource that is at once a scripting resource, a struct element, an
 * Eclipse scheduling rule compared by path, and comparable. AbstractResource.getValue maps struct
 * properties onto attributes, createdTime, getLastModifiedTime, lastOpenedTime, getGroup,
 * getOwner, getName, getSize and resourceForkSize, and getRoot follows getParent.
 * FileResource.save relies on isWritable, setWritable, isHidden, setHidden and updateFileInfo so
 * that it can write to read-only or hidden files.
 */
package com.garmedor.resources;

import com.garmedor.IStructElement;
import com.norvabex.interfaces.IPrincipal;
import com.norvabex.io.ContentType;
import com.norvabex.io.FileType;
import com.norvabex.io.IFile;
import com.norvabex.io.UriInfoKey;

import java.io.IOException;
import java.util.Map;

import org.eclipse.core.runtime.jobs.ISchedulingRule;

public interface IResource extends com.garmedor.script.Resource, IStructElement, ISchedulingRule, Comparable<IResource> {

    final static int UNIX_MODE_NOT_SUPPORTED = 0;

    int attributes();

    boolean canEverWrite() throws IOException;

    ContentType contentType() throws IOException;

    long createdTime();

    IResourceFactory factory();

    IFile file();

    String getDisplayUri();

    String getExtension();

    /**
     * Gets the group of this resource.
     */
    IPrincipal getGroup();

    @Override
    long getLastModifiedTime();

    IPrincipal getOwner();
    
    @Override
    IResource getParent();

    String getParentUri();

    IResource getRoot();

    /**
     * Gets the type of this resource.
     * 
     * @return the type of this resource
     */
    FileType getType();

    String getUri();

    boolean isDirectory();
    
    boolean isHidden();

    boolean isSymbolicLink();
    
    boolean isWritable();

    long lastOpenedTime();

    void renameTo(String name, Map<UriInfoKey, Object> uriProps, boolean move) throws IOException;
    
    long resourceForkSize();

    String rootlessPath();
    
    void setHidden(boolean hidden) throws IOException;
    
    void setLastModifiedTime(long time) throws IOException;

    void setSize(long size);
    
    /**
     * FileResource.save calls setWritable(false) afterwards only when this call returned true.
     */
    boolean setWritable(boolean value) throws IOException;

    void updateFileInfo();

}
