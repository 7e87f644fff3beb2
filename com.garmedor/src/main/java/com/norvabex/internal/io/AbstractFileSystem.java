package com.norvabex.internal.io;

import com.norvabex.io.IFileSystem;

import java.util.EnumSet;
import java.util.Set;

/**
 * A file system that knows which of the optional operations its platform supports. An operation
 * whose feature is not listed throws {@link UnsupportedOperationException}.
 */
public abstract class AbstractFileSystem implements IFileSystem {

    /**
     * The optional operations.
     */
    public enum Feature {
        COMPARE_BB,
        COPY,
        CREATE_SYM_LINK,
        DIR_LIST,
        GET_FILE_INFO,
        GET_GROUP,
        GET_USER,
        MOVE_TO_TRASH,
        READ_SYM_LINK,
        SET_FILE_INFO,
        URL_EX
    }

    private final Set<Feature> features;

    private final int permissionMask;

    /**
     * @param features the supported optional operations
     * @param permissionMask the bits of the attribute word that hold permissions on this platform
     */
    protected AbstractFileSystem(EnumSet<Feature> features, int permissionMask) {
        this.features = EnumSet.copyOf(features);
        this.permissionMask = permissionMask;
    }

    /**
     * @throws UnsupportedOperationException if the feature is not supported
     */
    protected final void checkSupported(Feature feature) {
        if (!isSupported(feature)) {
            throw new UnsupportedOperationException(feature + " is not supported by " + getClass().getName());
        }
    }

    @Override
    public boolean isMoveToTrashSupported() {
        return isSupported(Feature.MOVE_TO_TRASH);
    }

    @Override
    public boolean isReadSymbolicLinkSupported() {
        return isSupported(Feature.READ_SYM_LINK);
    }

    public final boolean isSupported(Feature feature) {
        return features.contains(feature);
    }

    /**
     * @return the bits of the attribute word that hold permissions
     */
    protected final int permissionMask() {
        return permissionMask;
    }
}
