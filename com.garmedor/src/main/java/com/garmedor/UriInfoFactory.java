/*
 * Static helpers for the array of UriInfo objects, with one slot per Role index, that describes
 * the inputs of a comparison. They build that array from a session's JSON, fill null slots with
 * empty entries, guess a content or file type from the first, ancestor and second slots in that
 * order, and replace entries with updated clones. Several methods write into the array they are
 * given and return that same array without copying it.
 */
package com.garmedor;

import com.norvabex.io.ContentType;
import com.norvabex.io.FileType;
import com.norvabex.io.UriInfoKey;
import com.norvabex.io.json.JsonException;
import com.norvabex.io.json.JsonObject;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class UriInfoFactory {

  /**
   * titles must be at least as long as uriInfos, because titles[i] goes to slot i. Each slot is
   * replaced by the clone that is returned, and a null slot throws NullPointerException.
   */
  public static void addTitles(UriInfo[] uriInfos, String[] titles) {
    for (int uriIx = 0; uriIx < uriInfos.length; ++uriIx) {
      UriInfo uriInfo = uriInfos[uriIx];
      // May replace the original uriInfos
      uriInfos[uriIx] = uriInfo.cloneUpdateTitle(titles[uriIx]);
    }
  }

  /**
   * A missing role object gives a UriInfo with a null uri and no properties. Keys under "ps" are
   * converted with UriInfoKey.fromJson and their values are stored unchanged, and the content type
   * always starts as UNKNOWN.
   */
  private static UriInfo createFromJson(Role role, FileType type, JsonObject jsRole) throws JsonException {
    String uri = null;
    Map<UriInfoKey, Object> props = null;
    if (jsRole != null) {
      uri = jsRole.getString("uri"); //$NON-NLS-1$
      if (jsRole.has("ps")) { //$NON-NLS-1$
        props = new HashMap<UriInfoKey, Object>(2);
        JsonObject jsProps = jsRole.getJsonObject("ps"); //$NON-NLS-1$
        for (Enumeration<String> prefIt = jsProps.keys(); prefIt.hasMoreElements();) {
          String strKey = prefIt.nextElement();
          props.put(UriInfoKey.fromJson(strKey), jsProps.get(strKey));
        }
      }
    }
    return new UriInfo(uri, type, ContentType.UNKNOWN, null, props);
  }

  /**
   * Reads the "io" object and looks up each role by its toString key, such as "ancestor", storing
   * the result at the role's index. Every slot is filled even when a key is absent.
   */
  public static UriInfo[] createTriadFromJson(JsonObject jsSession, FileType type) throws JsonException {
    UriInfo[] params = new UriInfo[Role.count()];
    JsonObject jsParams = jsSession.getJsonObject("io"); //$NON-NLS-1$
    for (Role role : Role.values()) {
      JsonObject jsRole = jsParams.has(role.toString()) ? jsParams.getJsonObject(role.toString()) : null;
      params[role.index()] = createFromJson(role, type, jsRole);
    }
    return params;
  }

  public static ContentType guessContentType(UriInfo[] uriInfos) {
    if ((uriInfos != null) && (uriInfos.length > 0)) {
      assert uriInfos.length == 3;
      // Check first, then ancestor, then second.
      final Set<Role> roles = Role.roles(true);
      // Null slots are skipped, and the first known content type wins. For example, if first is
      // unknown and ancestor is known, ancestor's type is returned whatever second holds. A null
      // or empty array yields UNKNOWN.
      for (Role role : roles) {
        UriInfo uriInfo = uriInfos[role.index()];
        if (uriInfo != null) {
          ContentType cType = uriInfo.contentType();
          if (!cType.isUnknown())
            return cType;
        }
      }
    }
    return ContentType.UNKNOWN;
  }

  public static FileType guessFileType(UriInfo[] uriInfos) {
    return guessFileType(uriInfos, null);
  }

  /**
   * Uses the same lookup order with isMissing as the test. When no slot has a type, it returns
   * fallbackType, or MISSING if fallbackType is null.
   */
  public static FileType guessFileType(UriInfo[] uriInfos, FileType fallbackType) {
    if ((uriInfos != null) && (uriInfos.length > 0)) {
      assert uriInfos.length == 3;
      // Check first, then ancestor, then second.
      final Set<Role> roles = Role.roles(true);
      for (Role role : roles) {
        UriInfo uriInfo = uriInfos[role.index()];
        if (uriInfo != null) {
          FileType fileType = uriInfo.fileType();
          if (!fileType.isMissing())
            return fileType;
        }
      }
    }
    return fallbackType != null ? fallbackType : FileType.MISSING;
  }

  /**
   * Returns true once any entry is non-empty. An empty array gives false, and a null entry throws
   * NullPointerException.
   */
  public static boolean isValid(UriInfo[] uriInfos) {
    boolean valid = false;
    for (UriInfo uriInfo : uriInfos) {
      if (!uriInfo.isEmpty()) {
        valid = true;
        break;
      }
    }
    return valid;
  }

  /**
   * Replaces a null or empty array with a new one of Role.count() slots, then fills null slots in
   * place with empty-URI entries of the given type, so a caller's array is changed.
   */
  public static UriInfo[] makeUriInfosSafe(UriInfo[] uriInfos, FileType type) {
    if (uriInfos == null || uriInfos.length == 0)
      uriInfos = new UriInfo[Role.count()];
    for (int uriIx = 0; uriIx < uriInfos.length; ++uriIx) {
      UriInfo uriInfo = uriInfos[uriIx];
      if (uriInfo == null)
        uriInfos[uriIx] = new UriInfo("", type); //$NON-NLS-1$
    }
    return uriInfos;
  }

  /**
   * Entries with a hint URI are replaced in place by clones with an empty URI, and other entries
   * stay as they are; a null entry throws NullPointerException.
   */
  public static UriInfo[] replaceDisplayWithEmptyUris(UriInfo[] uriInfos) {
    for (int uriIx = 0; uriIx < uriInfos.length; ++uriIx) {
      UriInfo uriInfo = uriInfos[uriIx];
      if (uriInfo.hasHintUri())
        // May replace the original uriInfos
        uriInfos[uriIx] = uriInfo.cloneUpdateUri("", false); //$NON-NLS-1$
    }
    return uriInfos;
  }

}
