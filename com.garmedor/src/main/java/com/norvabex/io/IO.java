package com.norvabex.io;

import com.norvabex.util.OS;

/**
 * Entry point to the operating system's file system.
 */
public final class IO {

    private static IFileSystem fileSystem;

    /**
     * @return the file system of this platform, the class
     *         <code>com.norvabex.internal.io.&lt;os&gt;.FileSystem</code> of its fragment
     */
    public static synchronized IFileSystem fileSystem() {
        if (fileSystem == null) {
            String os = OS.WIN ? "win32" : OS.OSX ? "macosx" : "linux";
            String className = "com.norvabex.internal.io." + os + ".FileSystem";
            try {
                fileSystem = (IFileSystem) Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("No file system " + className, ex);
            }
        }
        return fileSystem;
    }

    private IO() {}
}
