/*
 * Declares a final Linux file system that hands its base class a fixed feature set and a numeric
 * argument at construction.
 */
package com.norvabex.internal.io.linux;

import com.norvabex.internal.io.AbstractFileSystem;
import com.norvabex.internal.io.BaseFileSystem;

import java.util.EnumSet;

/**
 * Linux specific file system.
 */
public final class FileSystem extends BaseFileSystem {

    /**
     * Initiates the {@code FileSystem}.
     */
    public FileSystem() {
        // The EnumSet holds exactly these six features, and 268369920 is passed to BaseFileSystem
        // as it stands.
        super(EnumSet.of(AbstractFileSystem.Feature.COMPARE_BB, AbstractFileSystem.Feature.GET_FILE_INFO,
                        AbstractFileSystem.Feature.SET_FILE_INFO, AbstractFileSystem.Feature.CREATE_SYM_LINK,
                        AbstractFileSystem.Feature.READ_SYM_LINK, AbstractFileSystem.Feature.DIR_LIST), 268369920);
    }
}
