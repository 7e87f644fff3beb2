/*
 * Builds the classpath-relative icon paths that ImageCache.getImage and related methods take as
 * registry keys. Most paths are put together from three pieces: a theme root chosen by iconRoot, a
 * folder picked by one of the protected folder helpers, and a base name plus the PNG extension.
 * Every themed path is recomputed on each call, so results follow the current theme, and the light
 * and dark versions of one icon land under different keys in the image registry. Only GARMEDOR_16
 * and GARMEDOR_48 are fixed strings that ignore the theme.
 */
package com.garmedor;

import com.garmedor.theme.ThemeBoss;
import com.norvabex.util.OS;

public class ImageConst {
	protected final static boolean OLD = false;
	protected final static String PNG = ".png";
	
	/**
	 * These constant paths lie outside the themed tree, so they stay the same whether a dark or a
	 * light theme is active.
	 */
	public final static String GARMEDOR_16 = "icons/GarmeDor16x16.png";
	public final static String GARMEDOR_48 = "icons/GarmeDor48x48.png";
	
	/**
	 * Asks ThemeBoss at call time instead of caching the answer, so a path fetched after a theme
	 * change points into the other tree; e.g. COPY() returns "icons/full/dark/elcl16/copy.png"
	 * under the effective dark theme and "icons/full/light/elcl16/copy.png" otherwise.
	 */
	private static String iconRoot() {
		if(ThemeBoss.INSTANCE.isEffectiveDarkTheme()) {
			return "icons/full/dark/";
		}
		return "icons/full/light/";
	}
	
	/**
	 * Each folder helper appends one subfolder with a trailing slash to the theme root, so callers
	 * add only the file name; the digits in a helper's name match the size in its callers' names,
	 * e.g. DLCL_32 serves the methods ending in _32_DL.
	 */
	protected static String DLCL() {
		return iconRoot() + "dlcl16/";
	}
	
	protected static String DLCL_32() {
		return iconRoot() + "dlcl32/";
	}
	
	protected static String DTOOL() {
		return iconRoot() + "dtool16/";
	}
	
	protected static String ELCL() {
		return iconRoot() + "elcl16/";
	}
	
	protected static String ELCL_24() {
		return iconRoot() + "elcl24/";
	}
	
	protected static String ELCL_32() {
		return iconRoot() + "elcl32/";
	}
	
	/**
	 * This is the folder for the images whose method names end in _OVR, including the two that
	 * ImageCache.getProcessedImage loads for its Type flags.
	 */
	protected static String OVR() {
		return iconRoot() + "ovr16/";
	}

	/**
	 * Each _HOT variant stays in the same folder as its plain twin and differs only by the "-hot"
	 * file name suffix.
	 */
	public static String ADD_LEFT_OVR() {
		return OVR() + "add-left" + PNG;
	}
	
	public static String ADD_LEFT_OVR_HOT() {
		return OVR() + "add-left-hot" + PNG;
	}
	
	public static String ADD_RIGHT_OVR() {
		return OVR() + "add-right" + PNG;
	}
	
	public static String ADD_RIGHT_OVR_HOT() {
		return OVR() + "add-right-hot" + PNG;
	}
	
	public static String ARROW_DROP_DOWN() {
		return OVR() + "arrow-dropdown" + PNG;
	}
	
	/**
	 * The drop-down arrow keeps its folder and marks the disabled state in the file name, unlike
	 * the _DL methods below, which swap ELCL for DLCL and keep the base name.
	 */
	public static String ARROW_DROP_DOWN_DL() {
		return OVR() + "arrow-dropdown-disabled" + PNG;
	}
	
	public static String ARROW_DROP_DOWN_HOT() {
		return OVR() + "arrow-dropdown-hot" + PNG;
	}
	
	public static String ATTRIBUTE() {
		return ELCL() + "attribute" + PNG;
	}
	
	public static String COPY() {
		return ELCL() + "copy" + PNG;
	}
	
	/**
	 * The _DL methods reuse the enabled icon's base name under the DLCL folder, so an enabled and
	 * disabled pair differs in one path segment only; e.g. COPY_DL() is ".../dlcl16/copy.png"
	 * beside COPY()'s ".../elcl16/copy.png".
	 */
	public static String COPY_DL() {
		return DLCL() + "copy" + PNG;
	}

	public static String COPY_LEFT() {
		return ELCL() + "copy-left" + PNG;
	}
	
	public static String COPY_LEFT_DL() {
		return DLCL() + "copy-left" + PNG;
	}
	
	/**
	 * Sizes 24 and 32 follow the same pattern: the base name stays, and ELCL_24, ELCL_32 or
	 * DLCL_32 picks the folder.
	 */
	public static String COPY_LEFT_32() {
		return ELCL_32() + "copy-left" + PNG;
	}
	
	public static String COPY_LEFT_32_DL() {
		return DLCL_32() + "copy-left" + PNG;
	}
	
	public static String COPY_RIGHT() {
		return ELCL() + "copy-right" + PNG;
	}
	
	public static String COPY_RIGHT_DL() {
		return DLCL() + "copy-right" + PNG;
	}
	
	public static String COPY_RIGHT_32() {
		return ELCL_32() + "copy-right" + PNG;
	}
	
	public static String COPY_RIGHT_32_DL() {
		return DLCL_32() + "copy-right" + PNG;
	}
	
	public static String CUT() {
		return ELCL() + "cut" + PNG;
	}
	
	public static String CUT_DL() {
		return DLCL() + "cut" + PNG;
	}
	
	public static String PRINT() {
		return ELCL() + "print" + PNG;
	}
	
	public static String PRINT_DL() {
		return DLCL() + "print" + PNG;
	}
	
	public static String COMPARE_32() {
		return ELCL_32() + "compare" + PNG;
	}
	
	public static String COMPARE_32_DL() {
		return DLCL_32() + "compare" + PNG;
	}
	 
	public static String COMPARE_FILES() {
		return ELCL() + "compare-files" + PNG;
	}
	
	public static String COMPARE_FILES_24() {
		return ELCL_24() + "compare-files" + PNG;
	}
	
	public static String COMPARE_FILES_32() {
		return ELCL_32() + "compare-files" + PNG;
	}
	
	public static String COMPARE_FILES_32_DL() {
		return DLCL_32() + "compare-files" + PNG;
	}

	public static String COMPARE_FOLDERS() {
		return ELCL() + "compare-folders" + PNG;
	}
	
	public static String COMPARE_FOLDERS_24() {
		return ELCL_24() + "compare-folders" + PNG;
	}
	
	public static String COMPARE_FOLDERS_32() {
		return ELCL_32() + "compare-folders" + PNG;
	}
	
	public static String COMPARE_FOLDERS_32_DL() {
		return DLCL_32() + "compare-folders" + PNG;
	}
	
	/**
	 * Uses the "folder-bw" image, not the "folder" image that FOLDER returns.
	 */
	public static String COMPARE_SELECTED_FOLDERS() {
		return ELCL() + "folder-bw" + PNG;
	}
	
	public static String DELETE_OVR() {
		return OVR() + "delete-small" + PNG;
	}
	
	public static String DELETE_LEFT_OVR() {
		return OVR() + "delete-left" + PNG;
	}
	
	public static String DELETE_LEFT_OVR_HOT() {
		return OVR() + "delete-left-hot" + PNG;
	}
	
	public static String DELETE_RIGHT_OVR() {
		return OVR() + "delete-right" + PNG;
	}
	
	public static String DELETE_RIGHT_OVR_HOT() {
		return OVR() + "delete-right-hot" + PNG;
	}
	
	public static String DIALOG_ERROR() {
		return ELCL() + "dialog-error" + PNG;
	}
	
	public static String DIALOG_INFO() {
		return ELCL() + "dialog-info" + PNG;
	}
	
	public static String DIALOG_HELP() {
		return ELCL() + "dialog-help" + PNG;
	}
	
	public static String DIALOG_WARNING() {
		return ELCL() + "dialog-warning" + PNG;
	}
	
	public static String EDIT() {
		return ELCL() + "edit" + PNG;
	}
	
	public static String EDIT_OVR() {
		return OVR() + "edit-small" + PNG;
	}
	
	public static String ELEMENT() {
		return ELCL() + "element" + PNG;
	}
	
	public static String FAVORITE_ON_OVR() {
		return OVR() + "favorite-on-small" + PNG;
	}
	
	public static String FAVORITE_OFF_OVR() {
		return OVR() + "favorite-off-small" + PNG;
	}
	
	public static String FILE() {
		return ELCL() + "file" + PNG;
	}
	
	public static String FOLDER() {
		return ELCL() + "folder" + PNG;
	}
	
	public static String HTML() {
		return ELCL() + "design-html" + PNG;
	}
	
	public static String IMAGE() {
		return ELCL() + "design-html" + PNG;
	}
	
	public static String IMAGE_ACTUAL_SIZE() {
		return ELCL() + "actual-size" + PNG;
	}
	
	public static String IMAGE_FIT_TO_VIEW() {
		return ELCL() + "fit-to-view" + PNG;
	}
	
	public static String PANNER_CURSOR() {
		// Spells out ".png" instead of using PNG; the resulting string is the same.
		return ELCL() + "panner-cursor.png";
	}
	
	/**
	 * Returns the same path as PANNER_CURSOR, so both resolve to one registry entry.
	 */
	public static String SHOW_PANNER() {
		return PANNER_CURSOR();
	}
	
	public static String MERGE_CONFLICTS_OVR() {
		return OVR() + "merge-conflicts" + PNG;
	}
	
	public static String MERGE_NON_CONFLICTS() {
		return ELCL() + "merge-non-conflicts" + PNG;
	}
	
	public static String MERGE_NON_CONFLICTS_32() {
		return ELCL_32() + "merge-non-conflicts" + PNG;
	}

	public static String MERGE_NON_CONFLICTS_32_DL() {
		return DLCL_32() + "merge-non-conflicts" + PNG;
	}
	
	public static String MERGE_NON_CONFLICTS_DL() {
		return DLCL() + "merge-non-conflicts" + PNG;
	}
	
	public static String MERGE_NON_CONFLICTS_OVR() {
		return OVR() + "merge-non-conflicts" + PNG;
	}
	
	public static String NEXT_CONFLICT() {
		return ELCL() + "next-conflict" + PNG;
	}
	
	public static String NEXT_CONFLICT_32() {
		return ELCL_32() + "next-conflict" + PNG;
	}
	
	public static String NEXT_CONFLICT_32_DL() {
		return DLCL_32() + "next-conflict" + PNG;
	}
	
	public static String NEXT_CONFLICT_DL() {
		return DLCL() + "next-conflict" + PNG;
	}
	
	public static String NEXT_DIFF() {
		return ELCL() + "next-diff" + PNG;
	}
	
	public static String NEXT_DIFF_32() {
		return ELCL_32() + "next-diff" + PNG;
	}
	
	public static String NEXT_DIFF_32_DL() {
		return DLCL_32() + "next-diff" + PNG;
	}
	
	public static String NEXT_DIFF_DL() {
		return DLCL() + "next-diff" + PNG;
	}
	
	public static String NEXT_DIFF_OVR() {
		return OVR() + "next-diff-small" + PNG;
	}
	
	public static String NEXT_DIFF_OVR_DL() {
		// Disabled overlay variants mark the state in the file name with "-disabled" and stay in
		// the OVR folder, unlike the DLCL-based _DL methods.
		return OVR() + "next-diff-small-disabled" + PNG;
	}
	
	/**
	 * Gives the same path as NEXT_DIFF_OVR, so the two share one cached image.
	 */
	public static String NEXT_DIFF_OVR_DOWN() {
		return OVR() + "next-diff-small" + PNG;
	}
	
	public static String NEXT_DIFF_OVR_HOT() {
		return OVR() + "next-diff-small-hot" + PNG;
	}
	
	/**
	 * ImageCache.getProcessedImage loads this path when its flags contain NO_PERMISSION.
	 */
	public static String NO_ACCESS_OVR() {
		return OVR() + "no-access" + PNG;
	}
	
	public static String OPEN() {
		return ELCL() + "open" + PNG;
	}
	
	public static String OPEN_MB() {
		return ELCL() + "open-mb" + PNG;
	}
	
	public static String OPEN_MB_DL() {
		return DLCL() + "open-mb" + PNG;
	}
	
	/**
	 * The _HOT variants of the "mb" icons stay in ELCL and differ only by the "-hot" suffix.
	 */
	public static String OPEN_MB_HOT() {
		return ELCL() + "open-mb-hot" + PNG;
	}
	
	/**
	 * Returns the "open-remote-mb" icon, like the disabled and hot variants.
	 */
	public static String OPEN_REMOTE_MB() {
		return ELCL() + "open-remote-mb" + PNG;
	}
	
	public static String OPEN_REMOTE_MB_DL() {
		return DLCL() + "open-remote-mb" + PNG;
	}
	
	public static String OPEN_REMOTE_MB_HOT() {
		return ELCL() + "open-remote-mb-hot" + PNG;
	}
	
	/**
	 * Returns the same file as FILE and PLAIN_TEXT, so all three share one registry entry.
	 */
	public static String OPEN_SELECTED() {
		return ELCL() + "file" + PNG;
	}
	
	public static String OPEN_REMOTE() {
		return ELCL() + "open-remote" + PNG;
	}
	
	public static String PADLOCK_OVR() {
		return OVR() + "padlock" + PNG;
	}
	
	public static String PASTE() {
		return ELCL() + "paste" + PNG;
	}
	
	public static String PASTE_DL() {
		return DLCL() + "paste" + PNG;
	}
	
	/**
	 * PLAY and PLAY_OUTLINE come from the 24-pixel folder even though their names carry no size;
	 * PLAY_OUTLINE_16 is the one in the ELCL folder.
	 */
	public static String PLAY() {
		return ELCL_24() + "play" + PNG;
	}
	
	public static String PLAY_OUTLINE() {
		return ELCL_24() + "play-outline" + PNG;
	}
	
	public static String PLAY_OUTLINE_32() {
		return ELCL_32() + "play-outline" + PNG;
	}
	
	public static String PLAY_OUTLINE_16() {
		return ELCL() + "play-outline" + PNG;
	}
	
	public static String PLAY_FILLED_ACCENT_32() {
		return ELCL_32() + "play-filled-accent" + PNG;
	}
	
	public static String SCRIPT_FILE() {
		return ELCL() + "script-file" + PNG;
	}
	
	/**
	 * VIDEO_16 and DOCUMENT_16 live in ELCL like the methods without a size; DOCUMENT_16 maps to
	 * the "book" file.
	 */
	public static String VIDEO_16() {
		return ELCL() + "video" + PNG;
	}
	
	public static String DOCUMENT_16() {
		return ELCL() + "book" + PNG;
	}
	
	public static String PREFS() {
		return ELCL() + "preferences" + PNG;
	}
	
	public static String PREFS_32() {
		return ELCL_32() + "preferences" + PNG;
	}
	
	public static String PREFS_32_DL() {
		return DLCL_32() + "preferences" + PNG;
	}
	
	/**
	 * Same path as FILE and OPEN_SELECTED.
	 */
	public static String PLAIN_TEXT() {
		return ELCL() + "file" + PNG;
	}
	
	public static String PREVIOUS_DIFF_32() {
		return ELCL_32() + "previous-diff" + PNG;
	}
	
	public static String PREVIOUS_DIFF_32_DL() {
		return DLCL_32() + "previous-diff" + PNG;
	}
	
	public static String PREVIOUS_CONFLICT() {
		return ELCL() + "previous-conflict" + PNG;
	}
	
	public static String PREVIOUS_CONFLICT_32() {
		return ELCL_32() + "previous-conflict" + PNG;
	}
	
	public static String PREVIOUS_CONFLICT_32_DL() {
		return DLCL_32() + "previous-conflict" + PNG;
	}
	
	public static String PREVIOUS_CONFLICT_DL() {
		return DLCL() + "previous-conflict" + PNG;
	}
	
	public static String PREVIOUS_DIFF() {
		return ELCL() + "previous-diff" + PNG;
	}
	
	public static String PREVIOUS_DIFF_DL() {
		return DLCL() + "previous-diff" + PNG;
	}
	
	public static String PREVIOUS_DIFF_OVR() {
		return OVR() + "previous-diff-small" + PNG;
	}
	
	public static String PREVIOUS_DIFF_OVR_DL() {
		return OVR() + "previous-diff-small-disabled" + PNG;
	}
	
	/**
	 * Same path as PREVIOUS_DIFF_OVR, so both share one cached image.
	 */
	public static String PREVIOUS_DIFF_OVR_DOWN() {
		return OVR() + "previous-diff-small" + PNG;
	}

	public static String PREVIOUS_DIFF_OVR_HOT() {
		return OVR() + "previous-diff-small-hot" + PNG;
	}
	
	public static String READ_ONLY() {
		return ELCL() + "read-only" + PNG;
	}
	
	public static String REPLACE_LEFT_OVR() {
		return OVR() + "replace-left" + PNG;
	}
	
	public static String REPLACE_LEFT_OVR_HOT() {
		return OVR() + "replace-left-hot" + PNG;
	}
	
	public static String REPLACE_RIGHT_OVR() {
		return OVR() + "replace-right" + PNG;
	}
	
	public static String REPLACE_RIGHT_OVR_HOT() {
		return OVR() + "replace-right-hot" + PNG;
	}

	public static String SAVE() {
		return ELCL() + "save" + PNG;
	}
	
	public static String SAVE_DL() {
		return DLCL() + "save" + PNG;
	}
	
	public static String SAVE_MB() {
		return ELCL() + "save-mb" + PNG;
	}
	
	public static String SAVE_MB_DL() {
		return DLCL() + "save-mb" + PNG;
	}
	
	public static String SAVE_MB_HOT() {
		return ELCL() + "save-mb-hot" + PNG;
	}
	
	public static String SAVE_AS() {
		return ELCL() + "save-as" + PNG;
	}
	
	public static String SAVE_AS_REMOTE() {
		return ELCL() + "save-as-remote" + PNG;
	}
	
	public static String SWAP() {
		return ELCL() + "swap" + PNG;
	}
	
	public static String SWAP_32() {
		return ELCL_32() + "swap" + PNG;
	}
	
	public static String SWAP_32_DL() {
		return DLCL_32() + "swap" + PNG;
	}
	
	public static String SHOW_IN() {
		return ELCL() + "show-in" + PNG;
	}
	
	public static String SHOW_IN_DL() {
		return DLCL() + "show-in" + PNG;
	}
	
	public static String STOP() {
		return ELCL() + "stop" + PNG;
	}
	
	public static String STOP_32() {
		return ELCL_32() + "stop" + PNG;
	}
	
	public static String STOP_32_DL() {
		return DLCL_32() + "stop" + PNG;
	}
 
	public static String STOP_DL() {
		return DLCL() + "stop" + PNG;
	}

	/**
	 * ImageCache.getProcessedImage loads this path when its flags contain SYM_LINK.
	 */
	public static String SYM_LINK() {
		return OVR() + "sym-link" + PNG;
	}
	
	/**
	 * The SWITCH_ methods use "select-" base names and come only as 32-pixel enabled and disabled
	 * pairs.
	 */
	public static String SWITCH_2WAY_HORIZONTAL_32() {
		return ELCL_32() + "select-2way-horizontal" + PNG;
	}
	
	public static String SWITCH_2WAY_HORIZONTAL_32_DL() {
		return DLCL_32() + "select-2way-horizontal" + PNG;
	}
	
	public static String SWITCH_2WAY_VERTICAL_32() {
		return ELCL_32() + "select-2way-vertical" + PNG;
	}
	
	public static String SWITCH_2WAY_VERTICAL_32_DL() {
		return DLCL_32() + "select-2way-vertical" + PNG;
	}
	
	public static String SWITCH_3WAY_MIXED_32() {
		return ELCL_32() + "select-3way-mixed" + PNG;
	}
	
	public static String SWITCH_3WAY_MIXED_32_DL() {
		return DLCL_32() + "select-3way-mixed" + PNG;
	}
	
	public static String SWITCH_3WAY_HORIZONTAL_32() {
		return ELCL_32() + "select-3way-horizontal" + PNG;
	}
	
	public static String SWITCH_3WAY_HORIZONTAL_32_DL() {
		return DLCL_32() + "select-3way-horizontal" + PNG;
	}
	
	public static String SWITCH_3WAY_VERTICAL_32() {
		return ELCL_32() + "select-3way-vertical" + PNG;
	}
	
	public static String SWITCH_3WAY_VERTICAL_32_DL() {
		return DLCL_32() + "select-3way-vertical" + PNG;
	}
	
	public static String UNLOCK() {
		return ELCL() + "unlock" + PNG;
	}
	
	public static String XML_STRUCTURE() {
		return ELCL() + "xml-structure" + PNG;
	}
	
	/**
	 * Takes a given file name and appends the underscore separated suffix for the 
	 * current OS, followed by the file extension<br>
	 * E.g.:
	 * <br>"myPicture", ".png" --> "myPicture_win.png"
	 * @param prefix The path prefix stays unchanged (can be empty or contain some paths inside of a
	 * file bundle)
	 * @param root The basename of some file without a file extension
	 * @param fileExtension The file extension with a leading dot
	 * @return The file name path of the file for the current OS
	 */
	public static String constructOSDependentPath(String prefix, String root, String fileExtension) {
		// No separator is added between prefix and root, so a folder prefix must end with its own
		// slash; e.g. ("icons/", "logo", ".png") gives "icons/logo_" plus the suffix plus ".png".
		// Unlike the other methods here, the result does not go through iconRoot, so it does not
		// depend on the theme.
		return prefix + root + "_" + OS.resourceSuffix() + fileExtension;
	}

	/**
	 * Protected, so no instance is made except from this package or a subclass, while subclasses
	 * can still reach the protected folder helpers to build their own paths.
	 */
	protected ImageConst() {}
}
