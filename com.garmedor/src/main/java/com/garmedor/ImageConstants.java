/*
 * Holds the relative paths of image resources as string constants built once, when the class is
 * first initialized. Each path joins one of the folder prefixes below, a base name and a file
 * extension, and a few paths go through constructOSDependentPath, which puts an OS-specific suffix
 * before the extension. Constants with an initializer on their declaration are set first, in
 * textual order, and the blank finals are then assigned in the static block at the end. Any prefix
 * a constant uses must therefore be declared above it. Callers only read the static constants; no
 * instance state is involved.
 */
package com.garmedor;

import com.norvabex.util.OSHelper;

/**
 * Non-instantiable class that serves as repository for image resource paths.
 */

public class ImageConstants {
  /**
   * Root folder shared by every prefix below; it is read only while those prefixes are
   * initialized, so assigning it later would change no constant.
   */
  private static String          basePath = "icons/full/";                 //$NON-NLS-1$
  /**
   * Folder prefixes under basePath, each ending in a slash so a base name can be appended
   * directly; for example OBJ is icons/full/obj16/.
   */
  protected static final String  CTOOL    = basePath + "etool16/";         //$NON-NLS-1$
  protected static final String  DLCL     = basePath + "dlcl16/";          //$NON-NLS-1$
  protected static final String  DTOOL    = basePath + "dtool16/";         //$NON-NLS-1$
  protected static final String  ELCL     = basePath + "elcl16/";          //$NON-NLS-1$
  protected static final String  ELCL_24  = basePath + "elcl24/";          //$NON-NLS-1$
  protected static final String  EVIEW    = basePath + "eview16/";         //$NON-NLS-1$
  protected static final String  OBJ      = basePath + "obj16/";           //$NON-NLS-1$
  protected static final String  OVR      = basePath + "ovr16/";           //$NON-NLS-1$
  protected static final String  WIZBAN   = basePath + "wizban/";          //$NON-NLS-1$
  /**
   * File extensions with their leading dot, appended last to every icon path.
   */
  protected static final String  GIF      = ".gif";                        //$NON-NLS-1$
  protected static final String  PNG      = ".png";                        //$NON-NLS-1$

  /**
   * Blank finals assigned exactly once in the static block below; the compiler rejects the class
   * if one is left unassigned or is assigned twice.
   */
  public static final String     ATTRIBUTE;
  public static final String     BUSY_THROBBER;
  public static final String     CLOSE;
  public static final String     COPY;
  public static final String     COPY_DL;
  public static final String     CUT;
  public static final String     CUT_DL;
  public static final String     PRINT;
  public static final String     PRINT_DL;

  public static final String     CLOSE_DOWN;
  public static final String     CLOSE_HOVER;

  public static final String     COMPARE_24;
  public static final String     COMPARE_FILES;
  public static final String     COMPARE_FILES_24;
  public static final String     COMPARE_FOLDERS;
  public static final String     COMPARE_FOLDERS_24;
  public static final String     COMPARE_SELECTED_FOLDERS;
  public static final String     COPY_FROM_LEFT;
  public static final String     COPY_FROM_LEFT_24;
  public static final String     COPY_FROM_RIGHT;
  public static final String     COPY_FROM_RIGHT_24;

  /**
   * These sit directly under icons/ rather than basePath and get no OS suffix, so GARMEDOR_16
   * resolves to a PNG file directly inside the icons folder.
   */
  public static final String     GARMEDOR_16    = "icons/DeltaWalker16x16" + PNG; //$NON-NLS-1$
  public static final String     GARMEDOR_48    = "icons/DeltaWalker48x48" + GIF; //$NON-NLS-1$

  /**
   * Initialized on the declaration, before the static block runs; each joins ELCL, the base name,
   * the OS resource suffix and .png, e.g. icons/full/elcl16/DialogError followed by the suffix and
   * .png.
   */
  public static final String     DIALOG_ERROR      =
                                                     constructOSDependentPath(ELCL,
                                                                              "DialogError", PNG); //$NON-NLS-1$
  public static final String     DIALOG_INFO       =
                                                     constructOSDependentPath(ELCL,
                                                                              "DialogInfo", PNG); //$NON-NLS-1$
  public static final String     DIALOG_WARNING    =
                                                     constructOSDependentPath(ELCL,
                                                                              "DialogWarning", PNG); //$NON-NLS-1$

  public static final String     ELEMENT;
  public static final String     FAVORITE_ON;
  public static final String     FAVORITE_OFF;
  public static final String     FILE;
  public static final String     FOLDER;
  public static final String     HTML;

  public static final String     NEXT_DIFF_24;
  public static final String     NEXT_DIFF;
  public static final String     NEXT_DIFF_DL;
  public static final String     NEXT_DIFF_SMALL;
  public static final String     NEXT_DIFF_SMALL_DL;
  public static final String     NEXT_DIFF_SMALL_DOWN;
  public static final String     NEXT_DIFF_SMALL_HOVER;

  public static final String     OPEN;
  public static final String     OPEN_SELECTED;
  public static final String     OPEN_REMOTE;

  public static final String     PADLOCK;
  public static final String     PASTE;
  public static final String     PASTE_DL;
  public static final String     PREFERENCES;
  public static final String     PREFERENCES_24;
  public static final String     PLAIN_TEXT;
  public static final String     PREVIOUS_DIFF_24;
  public static final String     PREVIOUS_DIFF;
  public static final String     PREVIOUS_DIFF_DL;
  public static final String     PREVIOUS_DIFF_SMALL;
  public static final String     PREVIOUS_DIFF_SMALL_DL;
  public static final String     PREVIOUS_DIFF_SMALL_DOWN;
  public static final String     PREVIOUS_DIFF_SMALL_HOVER;

  public static final String     READ_ONLY;
  public static final String     RESTING_THROBBER;

  /**
   * The enabled and disabled variants share the base name ShowInExplorer and differ only in the
   * ELCL or DLCL prefix, as COPY and COPY_DL do.
   */
  public static final String     SHOW_IN_EXPLORER  =
                                                     constructOSDependentPath(ELCL,
                                                                              "ShowInExplorer", PNG); //$NON-NLS-1$
  public static final String     SHOW_IN_EXPLORER_DL =
                                                     constructOSDependentPath(DLCL,
                                                                              "ShowInExplorer", PNG); //$NON-NLS-1$
  public static final String     STOP;
  public static final String     STOP_DL;
  public static final String     SWITCH_2WAY_HORIZONTAL_24;
  public static final String     SWITCH_2WAY_VERTICAL_24;
  public static final String     SWITCH_3WAY_ANCESTOR_ON_TOP_24;
  public static final String     SWITCH_3WAY_HORIZONTAL_24;
  public static final String     SWITCH_3WAY_VERTICAL_24;
  public static final String     UNLOCK;
  public static final String     VERTICAL_RESIZE_HANDLE;

  public static final String     XML_STRUCTURE;

  /**
   * Builds a String path to an OS-dependent resource from supplied arguments.
   * 
   * Note that this utility does not perform validation of parsed input parameters. 
   */
  public static String constructOSDependentPath(String aBase, String aQualifier,
                                                String aSuffix) {
    // A fresh buffer per call, so calls share no state; a null argument is appended as the four
    // letters null.
    final StringBuffer sb = new StringBuffer();
    sb.append(aBase);
    sb.append(aQualifier);
    // The OSHelper suffix goes between the base name and the extension; each call reads it anew,
    // and the constants keep the value returned during class initialization.
    sb.append(OSHelper.getResourceSuffix());
    sb.append(aSuffix);
    return sb.toString();
  }

  static {
    // Only BUSY_THROBBER in this block goes through constructOSDependentPath; every other
    // assignment here is a plain join of prefix, name and extension with no OS suffix.
    BUSY_THROBBER = constructOSDependentPath(ELCL, "BusyThrobber", GIF); //$NON-NLS-1$
    // ELCL holds the enabled icons and DLCL their disabled counterparts, paired by base name, e.g.
    // COPY and COPY_DL both end in copy.png.
    ATTRIBUTE = ELCL + "Attribute" + GIF; //$NON-NLS-1$
    CLOSE = ELCL + "Close" + PNG; //$NON-NLS-1$
    COPY = ELCL + "copy" + PNG; //$NON-NLS-1$
    COPY_DL = DLCL + "copy" + PNG; //$NON-NLS-1$
    CUT = ELCL + "cut" + PNG; //$NON-NLS-1$
    CUT_DL = DLCL + "cut" + PNG; //$NON-NLS-1$
    PRINT = ELCL + "print" + PNG; //$NON-NLS-1$
    PRINT_DL = DLCL + "print" + PNG; //$NON-NLS-1$
    CLOSE_DOWN = ELCL + "CloseDown" + PNG; //$NON-NLS-1$
    CLOSE_HOVER = ELCL + "CloseHover" + PNG; //$NON-NLS-1$
    // The _24 constants use the ELCL_24 folder, so COMPARE_24 resolves to
    // icons/full/elcl24/Compare.png.
    COMPARE_24 = ELCL_24 + "Compare" + PNG; //$NON-NLS-1$
    COMPARE_FILES = ELCL + "CompareFiles" + PNG; //$NON-NLS-1$
    COMPARE_FILES_24 = ELCL_24 + "CompareFiles" + PNG; //$NON-NLS-1$
    COMPARE_FOLDERS = ELCL + "CompareFolders" + PNG; //$NON-NLS-1$
    COMPARE_FOLDERS_24 = ELCL_24 + "CompareFolders" + PNG; //$NON-NLS-1$
    COMPARE_SELECTED_FOLDERS = ELCL + "folder-bw" + PNG; //$NON-NLS-1$
    COPY_FROM_LEFT = ELCL + "copy-right" + PNG; //$NON-NLS-1$
    COPY_FROM_LEFT_24 = ELCL_24 + "copy-right" + PNG; //$NON-NLS-1$
    COPY_FROM_RIGHT = ELCL + "copy-left" + PNG; //$NON-NLS-1$
    COPY_FROM_RIGHT_24 = ELCL_24 + "copy-left" + PNG; //$NON-NLS-1$
    ELEMENT = ELCL + "Element" + GIF; //$NON-NLS-1$
    FAVORITE_ON = ELCL + "FavoriteOn" + PNG; //$NON-NLS-1$
    FAVORITE_OFF = ELCL + "FavoriteOff" + PNG; //$NON-NLS-1$
    FILE = ELCL + "file" + PNG; //$NON-NLS-1$
    FOLDER = ELCL + "folder" + PNG; //$NON-NLS-1$
    HTML = ELCL + "DesignHtml" + GIF; //$NON-NLS-1$
    NEXT_DIFF_24 = ELCL_24 + "next-diff" + PNG; //$NON-NLS-1$
    NEXT_DIFF = ELCL + "next-diff" + PNG; //$NON-NLS-1$
    NEXT_DIFF_DL = DLCL + "next-diff" + PNG; //$NON-NLS-1$
    // The small diff arrows come from OVR rather than ELCL or DLCL, including their _DL and hover
    // variants.
    NEXT_DIFF_SMALL = OVR + "next-diff-small" + PNG; //$NON-NLS-1$
    NEXT_DIFF_SMALL_DL = OVR + "next-diff-small-disabled" + PNG; //$NON-NLS-1$
    NEXT_DIFF_SMALL_DOWN = OVR + "next-diff-small" + PNG; //$NON-NLS-1$
    NEXT_DIFF_SMALL_HOVER = OVR + "next-diff-small-hot" + PNG; //$NON-NLS-1$
    OPEN = ELCL + "browse" + PNG; //$NON-NLS-1$
    OPEN_SELECTED = ELCL + "file" + PNG; //$NON-NLS-1$
    OPEN_REMOTE = ELCL + "browse-remote" + PNG; //$NON-NLS-1$
    PADLOCK = OVR + "Padlock" + GIF; //$NON-NLS-1$
    PASTE = ELCL + "paste" + PNG; //$NON-NLS-1$
    PASTE_DL = DLCL + "paste" + PNG; //$NON-NLS-1$
    PREFERENCES = ELCL + "preferences" + PNG; //$NON-NLS-1$
    PREFERENCES_24 = ELCL_24 + "Preferences" + PNG; //$NON-NLS-1$
    PLAIN_TEXT = ELCL + "PlainText" + GIF; //$NON-NLS-1$
    PREVIOUS_DIFF_24 = ELCL_24 + "previous-diff" + PNG; //$NON-NLS-1$
    PREVIOUS_DIFF = ELCL + "previous-diff" + PNG; //$NON-NLS-1$
    PREVIOUS_DIFF_DL = DLCL + "previous-diff" + PNG; //$NON-NLS-1$
    PREVIOUS_DIFF_SMALL = OVR + "previous-diff-small" + PNG; //$NON-NLS-1$
    PREVIOUS_DIFF_SMALL_DL = OVR + "previous-diff-small-disabled" + PNG; //$NON-NLS-1$
    PREVIOUS_DIFF_SMALL_DOWN = OVR + "previous-diff-small" + PNG; //$NON-NLS-1$
    PREVIOUS_DIFF_SMALL_HOVER = OVR + "previous-diff-small-hot" + PNG; //$NON-NLS-1$
    READ_ONLY = ELCL + "ReadOnly" + GIF; //$NON-NLS-1$
    RESTING_THROBBER = ELCL + "RestingThrobber" + GIF; //$NON-NLS-1$
    STOP = ELCL + "Stop" + GIF; //$NON-NLS-1$
    STOP_DL = DLCL + "Stop" + GIF; //$NON-NLS-1$
    SWITCH_2WAY_HORIZONTAL_24 =
      ELCL_24 + "select-2way-horizontal" + PNG; //$NON-NLS-1$
    SWITCH_2WAY_VERTICAL_24 =
      ELCL_24 + "select-2way-vertical" + PNG; //$NON-NLS-1$
    SWITCH_3WAY_ANCESTOR_ON_TOP_24 =
      ELCL_24 + "select-3way-ancestor-on-top" + PNG; //$NON-NLS-1$
    SWITCH_3WAY_HORIZONTAL_24 =
      ELCL_24 + "select-3way-horizontal" + PNG; //$NON-NLS-1$
    SWITCH_3WAY_VERTICAL_24 =
      ELCL_24 + "select-3way-vertical" + PNG; //$NON-NLS-1$
    UNLOCK = ELCL + "Unlock" + GIF; //$NON-NLS-1$
    VERTICAL_RESIZE_HANDLE = OVR + "VerticalResizeHandle" + PNG; //$NON-NLS-1$
    XML_STRUCTURE = ELCL + "XMLStructure" + GIF; //$NON-NLS-1$
  }

  /**
   * Protected, so only the package and subclasses can construct it, while subclasses can still
   * reach the protected prefixes and extensions to build further paths.
   */
  protected ImageConstants() {
    // not instantiatable
  }
}
