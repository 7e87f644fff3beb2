package com.norvabex.io;

import com.norvabex.StringHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;

/**
 * Generic FileHelper that contains common file and path methods.
 */
@SuppressWarnings("unchecked")
public final class FileHelper {
	/**
	 * Caches by extension string, so "TXT" and "txt" are stored separately; misses are stored as
	 * null too, so a lookup without a program is not repeated. Not thread-safe.
	 */
	private static Map cache = new HashMap();

	/**
	 * Test, if file is absolute and exists.
	 * @param path the path to test.
	 * @return boolean true, if file was absolute and exists.
	 */
	public static boolean absolutelyExists(final String path) {

		final File file = new File(path);
		if (file.isAbsolute() && file.exists()) {
			return true;
		}

		return false;
	}


	/**
	 * Test, if file is absolute and exists.
	 * @param path the file to test.
	 * @return boolean true, if file was absolute and exists.
	 */
	public static boolean absolutelyExists(final File path) {

		if (path.isAbsolute() && path.exists()) {
			return true;
		}

		return false;
	}

	/**
	 * Replaces all slashes with <code>File.separatorChar</code>
	 *
	 * @param path
	 * @return fixed path
	 */
	public static String defaultSlashes(final String path) {
		// Both separator styles end up as the platform separator, e.g. "a/b\c" becomes "a\b\c" on
		// Windows.
		String result = path.replace('/', File.separatorChar);

		result = result.replace('\\', File.separatorChar);

		return result;
	}

	/**
	 * Extracts the extension part of the given filepath.
	 *
	 * @param path the filepath to search for the extension part.
	 * @return the extension part without the leading dot character. <code>null</code>
	 * if no extension part is present.
	 */
	public static String getExtension(final String path) {
		// Uses the last dot in the whole path, not just in the file name; "archive.tar.gz" gives
		// "gz".
		final int dotIdx = path.lastIndexOf('.');

		if (dotIdx > -1) {
			final String result = path.substring(dotIdx + 1);

			// Deal with funny things like: "/my/sons/1.0/archive" or "/hello\world"
			if (result.indexOf('/') == -1 && result.indexOf('\\') == -1) {
				return result;
			}
		}

		return null;
	}

	/**
	 * Replaces the extension part of the given filepath.
	 *
	 * @param path the filepath whose extension is replaced.
	 * @param newExtension the new extension without the leading dot character.
	 * @return the filepath with the new extension, or the given path if it has no
	 * extension part.
	 */
	public static String replaceExtension(final String path, final String newExtension) {
		final String extension = getExtension(path);

		if (extension != null) {
			// lastIndexOf(extension) finds the extension after the final dot, so "a.txt" with "md"
			// becomes "a.md"; the dot is kept.
			return path.substring(0, path.lastIndexOf(extension)) + newExtension;
		}

		return path;
	}

	/**
	 * Extracts the file name part of the given filepath. <code>defaultSlashes()</code> must
	 * have been called on the string. Calls <code>getFileName(path, true)</code>.
	 *
	 * @param path the filepath to search for the file name part.
	 * @return the file name part if a file name part is present, otherwise the parameter
	 * <code>path</code>.
	 */
	public static String getFileName(final String path) {
		return getFileName(path, true);
	}

	/**
	 * Extracts the file name part of the given filepath. <code>defaultSlashes()</code> must
	 * have been called on the string.
	 *
	 * @param path the filepath to search for the file name part.
	 * @param withExtension <code>true</code> if the file extension should be included.
	 * @return the file name part if a file name part is present, otherwise the parameter
	 * <code>path</code>.
	 */
	public static String getFileName(String path, final boolean withExtension) {
		if (path != null) {
			// To begin with, let's make sure, we don't work with a parent
			path = stripTrailingPathSeparators(path);

			// Checks both separators, so the path does not have to be normalized first.
			final int filenameIdx = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));

			// Strip the leading folders
			if (filenameIdx >= 0 && filenameIdx < path.length()) {
				path = path.substring(filenameIdx + 1);
			}

			if (!withExtension) {
				// Strip extension
				final int period = path.lastIndexOf('.');

				// A leading dot counts too: ".profile" without extension becomes an empty string.
				if (-1 < period) {
					path = path.substring(0, period);
				}
			}
		}

		return path;
	}

	/**
	 * Finds out, what kind of program handles the given file extension and returns that
	 * program's image and name.
	 *
	 * @param fileExtension the file extension whose handling program you are looking for.
	 * No leading dot, no trailing asterisk.
	 * @param sizeInPixels the size to scale the image to, if the Program's image does not
	 * have this exact size.
	 *
	 * @return the image for the program as well as the program's name or <code>
	 * null</code>, if there is no program for the given extension.
	 */
	public static ProgramImage getImageFromExtension(final String fileExtension,
			final Point sizeInPixels) {
		if (StringHelper.isEmpty(fileExtension)) {
			return null;
		}

		// Checked before the program lookup; a cached null is also returned without a new search.
		ProgramImage result = (ProgramImage)cache.get(fileExtension);

		if (result == null) {
			final Program internalProgram = Program.findProgram(fileExtension);

			if (internalProgram != null) {
				ImageData imageData = internalProgram.getImageData();

				if (imageData != null) {
					// Width is compared with x and height with y, matching the scale call, which
					// uses x as width and y as height.
					if ((imageData.width != sizeInPixels.x) || (imageData.height != sizeInPixels.y)) {
						imageData = imageData.scaledTo(sizeInPixels.x, sizeInPixels.y);
					}

					// Needs a current Display, so this must run on the UI thread. Cached images
					// stay alive with the cache and are never disposed here.
					result = new ProgramImage(new Image(Display.getCurrent(), imageData),
						internalProgram.getName());
				}
			}

			// Remember the result for this extension
			cache.put(fileExtension, result);
		}

		return result;
	}

	/**
	 * Remove the last segment of a path. If there are no path separators the
	 * given path is returned.
	 *
	 * @param path
	 *            to strip the last segment of
	 * @return String
	 */
	public static String getPathStem(String path) {
		if (path != null) {
			final int filenameIdx = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));

			// Strip the last segment
			if (filenameIdx >= 0 && filenameIdx < path.length()) {
				// "/file" becomes an empty string, and a path with a trailing separator loses only
				// that separator.
				path = path.substring(0, filenameIdx);
			}
		}

		return path;
	}

	/**
	 * Strips any trailing separators (/ or \).
	 * @param path the path to strip trailing path separators from.
	 * @return the given path, stripped from trailing path separators.
	 */
	public static String stripTrailingPathSeparators(final String path) {
		// Start from the end
		int offset = path.length();

		// Walks back over every trailing separator, so "a//" gives "a" and "///" gives an empty
		// string.
		for (int i = offset - 1; i >= 0; i--) {
			final char ch = path.charAt(i);

			if (ch == '/' || ch == '\\') {
				offset = i;
			}
			else {
				break;
			}
		}
		return path.substring(0, offset);
	}

	private FileHelper() {
		super();
	}

	/**
	 * Container class to hold an image as well as a program name.
	 */
	public static class ProgramImage {

		/** The image assigned to the program. */
		public final Image image;

		/** The name of the program. */
		public final String programName;

		/**
		 * Creates a new instance of ProgramImage.
		 * @param image the image assigned to the program.
		 * @param programName the name of the program.
		 */
		public ProgramImage(final Image image, final String programName) {
			super();
			this.image = image;
			this.programName = programName;
		}
	}
}
