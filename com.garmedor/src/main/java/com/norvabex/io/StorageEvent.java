package com.norvabex.io;

import java.io.File;
import java.util.EventObject;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * A change in storage. The type is 2 for changed content or attributes and 4 for a file that is
 * gone; the causes are the changed paths or resources.
 */
public class StorageEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Object[] causes;

    public final int type;

    public StorageEvent(Object source, int type, Object[] causes) {
        super(source);
        this.type = type;
        this.causes = causes != null ? causes : new Object[0];
    }

    public Object[] getCauses() {
        return causes;
    }

    /**
     * @return <code>true</code> if one of the causes is the given path; an empty path stands for
     *         the watched file itself
     */
    public boolean isForPath(IPath path) {
        for (Object cause : causes) {
            IPath causePath = null;
            if (cause instanceof IPath p) {
                causePath = p;
            } else if (cause instanceof File f) {
                causePath = Path.fromOSString(f.getPath());
            }
            if (causePath != null && (causePath.isEmpty() || causePath.equals(path))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "StorageEvent[type=" + type + ", causes=" + java.util.Arrays.toString(causes) + "]";
    }
}
