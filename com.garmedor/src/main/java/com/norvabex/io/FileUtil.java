package com.norvabex.io;

import java.io.File;
import java.net.URI;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

/**
 * File and path methods; the ones also in {@link FileHelper} are answered there.
 */
public final class FileUtil {

    /**
     * The icon and name of the program that opens files of some extension.
     */
    public static class ProgramInfo extends FileHelper.ProgramImage {

        /** The name of the program. */
        public final String name;

        public ProgramInfo(Image image, String programName) {
            super(image, programName);
            this.name = programName;
        }
    }

    public static boolean absolutelyExists(String path) {
        return FileHelper.absolutelyExists(path);
    }

    public static boolean absolutelyExists(File path) {
        return FileHelper.absolutelyExists(path);
    }

    public static String defaultSlashes(String path) {
        return FileHelper.defaultSlashes(path);
    }

    public static String getExtension(String path) {
        return FileHelper.getExtension(path);
    }

    public static String getFileName(String path) {
        return FileHelper.getFileName(path);
    }

    public static String getFileName(String path, boolean withExtension) {
        return FileHelper.getFileName(path, withExtension);
    }

    /**
     * @return the icon and name of the program for the extension, or <code>null</code> if none
     */
    public static ProgramInfo getImageFromExtension(String extension, Point sizeInPixels) {
        FileHelper.ProgramImage pi = FileHelper.getImageFromExtension(extension, sizeInPixels);
        return pi == null ? null : new ProgramInfo(pi.image, pi.programName);
    }

    public static String getPathStem(String path) {
        return FileHelper.getPathStem(path);
    }

    /**
     * Makes a local path absolute, resolving a relative one against <code>baseDir</code> (the
     * working folder if <code>null</code>); <code>file:</code> URLs become paths, other URIs and
     * empty strings are returned as they are.
     */
    public static String resolvePath(String path, String baseDir) {
        if (path == null || path.isEmpty() || VfsUtil.hasVfsScheme(path)) {
            return path;
        }
        File file;
        if (path.startsWith("file:")) {
            file = new File(URI.create(path.replace(" ", "%20")));
        } else {
            file = new File(path);
        }
        if (!file.isAbsolute()) {
            file = new File(baseDir != null ? baseDir : System.getProperty("user.dir"), path);
        }
        return file.toPath().normalize().toString();
    }

    private FileUtil() {}
}
