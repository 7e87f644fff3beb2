package com.garmedor;

import com.norvabex.StringHelper;
import com.norvabex.io.FileType;

import java.util.Locale;

/**
 * IOParams of a file, which also carry the text settings of the file: line delimiter, locale and
 * codeset (encoding).
 */
public class FileIOParams extends IOParams {

  private final String lineDelimiter;
  private final Locale locale;
  private final String codeset;

  public FileIOParams() {
    this("");
  }

  public FileIOParams(String aUri) {
    this(aUri, null, null, null, getResourceType(aUri).exception);
  }

  /**
   * @param aUri the URI
   * @param aCodeset the codeset, or <code>null</code>
   * @param aLocale the locale, or <code>null</code>
   * @param aLnd the line delimiter, or <code>null</code>
   */
  public FileIOParams(String aUri, String aCodeset, Locale aLocale, String aLnd) {
    this(aUri, aLnd, aLocale, aCodeset, getResourceType(aUri).exception);
  }

  public FileIOParams(String aUri, String aLnd, Locale aLocale, String aCodeset,
                      Exception anException) {
    super(aUri, anException);
    lineDelimiter = StringHelper.getSafeString(aLnd);
    locale = aLocale;
    codeset = StringHelper.getSafeString(aCodeset);
  }

  @Override
  public IOParams copyWithUriUpdate(String theUri) {
    return new FileIOParams(theUri, lineDelimiter, locale, codeset,
                            getResourceType(theUri).exception);
  }

  /**
   * A file holder with an error-free URI reports FILE; any recorded exception reports MISSING.
   */
  @Override
  public FileType getType() {
    return isValid() ? FileType.FILE : FileType.MISSING;
  }
}
