/*
 * Declares a final file system type that adds no behaviour of its own and only hands its base
 * class a fixed set of supported features plus an integer constant.
 */
package com.norvabex.internal.io.linux;

import com.norvabex.internal.io.AbstractFileSystem;
import com.norvabex.internal.io.BaseFileSystem;

import java.util.EnumSet;

public final class FileSystem extends BaseFileSystem {
    
    public FileSystem() {
	// EnumSet.of builds a new set on every construction, listing eight features.
	super(
	    EnumSet.of(
		AbstractFileSystem.Feature.COMPARE_BB,
		AbstractFileSystem.Feature.GET_FILE_INFO,
		AbstractFileSystem.Feature.SET_FILE_INFO,
		AbstractFileSystem.Feature.CREATE_SYM_LINK,
		AbstractFileSystem.Feature.READ_SYM_LINK,
		AbstractFileSystem.Feature.DIR_LIST,
		AbstractFileSystem.Feature.GET_USER,
		AbstractFileSystem.Feature.GET_GROUP
	    ),
	    268369920
	);
    }
}
