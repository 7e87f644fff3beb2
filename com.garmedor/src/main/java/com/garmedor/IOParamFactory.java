package com.garmedor;

import com.norvabex.StringHelper;
import com.norvabex.io.FileType;
import com.norvabex.io.json.JsonObject;

import java.util.Locale;

public abstract class IOParamFactory {
  /**
   * Creates an IOParam of a proper instance from the supplied file type such
   * that if the type is folder, then a plain IOParam is created. Otherwise, the
   * FileIOParam is created instead.
   * 
   * @param aType
   * @return IOParam instance corresponding to proper parameter type.
   */
  static final public IOParams create(FileType aType) {
    // Folders get the plain holder, whose valid state reports FOLDER; every other type, including
    // MISSING, gets the file variant.
    return (aType == FileType.FOLDER) ? new IOParams() : new FileIOParams();
  }

  /**
   * Creates an IOParam of a proper instance from the supplied arguments such
   * that if the type is folder, then a plain IOParam is created. Otherwise, the
   * FileIOParam is created instead.
   * 
   * @param aType
   * @param theUri
   * @return IOParam instance corresponding to proper parameter type.
   */
  static final public IOParams create(FileType aType, String theUri) {
    return (aType == FileType.FOLDER) ? new IOParams(theUri)
           : new FileIOParams(theUri);
  }

  /**
   * Creates an IOParam of a proper instance from the supplied URI string such
   * that if the URI points to an existing folder, then a plain IOParam is
   * created. Otherwise, the FileIOParam is created instead.
   * 
   * @param aUri
   * @return IOParam instance corresponding to proper parameter type.
   */
  static final public IOParams create(String aUri) {
    // Empty line delimiter and codeset with a null locale mean "no text settings", so a missing
    // resource yields a plain IOParams.
    return create(aUri, "", null, "");
  }

  /**
   * Creates an IOParam of a proper instance from the supplied URI string such
   * that if the URI points to an existing folder, then a plain IOParam is
   * created. Otherwise, the FileIOParam is created instead.
   * 
   * @param aUri -
   *          URI in string representation.
   * @param aLnd -
   *          line dilimeter, or empty string if no lnd is set.
   * @param aLocale -
   *          locale for the triad, or <code>null</code> if no locale is set.
   * @param aCodeset -
   *          codeset identifier, or an empty string if no encoding is set.
   * @return IOParam instance corresponding to proper parameter type.
   */
  static final public IOParams create(String aUri,
                                      String aLnd,
                                      Locale aLocale,
                                      String aCodeset) {
    // This query may touch the disk. Its exception is handed on, so the new object does not probe
    // the URI again.
    IOParams.ResourceTypeResult result = IOParams.getResourceType(aUri);
    // A missing resource stays a plain IOParams only when no text setting is given. Any line
    // delimiter, locale or codeset forces a FileIOParams, even for a URI that does not exist yet.
    return (result.type == FileType.FOLDER ||
            (result.type == FileType.MISSING && StringHelper.isEmpty(aLnd) &&
             aLocale == null && StringHelper.isEmpty(aCodeset)))
           ? new IOParams(aUri, result.exception)
           : new FileIOParams(aUri, aLnd, aLocale, aCodeset, result.exception);
  }

  /**
   * Creates an IOParam element from the supplied arguments.
   * 
   * @param aRole -
   *          the IOParam element's role.
   * @param aType -
   *          the parameter's type flag.
   * @param aParamObject -
   *          JSON object containing the parameters.
   * @return instance of IOParam.
   */
  private static IOParams createFromJsonObject(Role aRole,
                                               FileType aType,
                                               JsonObject aParamObject) {
    // A role absent from the JSON arrives here as null and ends in the fallback branch with a null
    // URI.
    final String uri =
      (aParamObject != null) ? aParamObject.getString("uri") : null;
    IOParams param;
    // Text settings are read only for a non-empty URI of a non-folder triad. Everything else goes
    // through the type-only factory.
    if (aParamObject != null && uri.length() != 0 && aType != FileType.FOLDER) {
      String encoding = null;
      Locale locale = null;
      String lnd = aParamObject.has("lnd")
                   ? aParamObject.getString("lnd")
                   : null;
      // Locale and codeset are mutually exclusive here: when "lcl" is present, "cst" is never read
      // and encoding stays null.
      if (aParamObject.has("lcl"))
        locale = LocaleHelper.getLocale(aParamObject.getString("lcl"));
      else
        encoding = aParamObject.getString("cst");
      param = new FileIOParams(uri, encoding, locale, lnd);
    }
    else
      param = IOParamFactory.create(aType, uri);

    return param;
  }

  public static IOParams[] createTriadFromJson(JsonObject aTriadObject,
                                               FileType aType) {
    // The array has one slot per Role, filled by role.index(), so each slot is set exactly once.
    IOParams[] params = new IOParams[Role.count()];
    // The "io" object is used without a null check, so the triad JSON must contain it.
    JsonObject io = aTriadObject.getJsonObject("io");
    for (Role role : Role.values()) {
      JsonObject paramObject =
        io.has(role.toString()) ? io.getJsonObject(role.toString()) : null;
      params[role.index()] = createFromJsonObject(role, aType, paramObject);
    }
    return params;
  }

  /**
   * Returns a safe IOParams array. If aTriad contains null elements, then empty
   * IOPamras for the corresponding indices are returned. If the supplied array
   * is null, then an array with empty IOParams are returned.
   * <p>
   * The returned array will be of triad size. The method logic will try to
   * conform a triad setting by assuming the proper internal IOParams type.
   * <p>
   * The supplied argument <code>aType</code> is assumed to be a triad type.
   * 
   * @param aTriad
   * @param aType
   * @return IOParams array
   */
  public static IOParams[] getSafeTriad(IOParams[] aTriad, FileType aType) {
    // Only a null array is replaced with one of triad size. A supplied array keeps its own length
    // and is filled in place, so the caller's array is changed.
    if (aTriad == null) aTriad = new IOParams[Role.count()];
    for (int i = 0; i < aTriad.length; i++)
      if (aTriad[i] == null)
        aTriad[i] =
          (aType == FileType.FOLDER) ? new IOParams() : new FileIOParams();
    return aTriad;
  }

  /**
   * Infers and returns file type of the triad based on parameter's content.
   * 
   * @param aTriad
   * @return file type
   */
  public static FileType guessTriadType(IOParams[] aTriad) {
    return guessTriadType(aTriad, null);
  }

  /**
   * The first valid member decides the type. Until then, any FileIOParams member sets the fallback
   * to FILE, overriding the caller's hint; with neither, the result is MISSING.
   */
  public static FileType guessTriadType(IOParams[] aTriad, FileType aHint) {
    if (aTriad != null)
      for (IOParams param : aTriad)
        if (param != null) {
          // This is checked before validity, so an invalid file member still steers the fallback
          // towards FILE.
          if (param instanceof FileIOParams) {
            aHint = FileType.FILE;
          }
          if (param.isValid())
            return param.getType();
        }
    return (aHint != null) ? aHint : FileType.MISSING;
  }

}
