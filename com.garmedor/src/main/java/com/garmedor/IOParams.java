package com.garmedor;

import com.garmedor.resources.ResourceFactory;
import com.norvabex.ObjectHelper;
import com.norvabex.StringHelper;
import com.norvabex.io.FileType;
import com.norvabex.io.UriHelper;

import java.io.IOException;

/**
 * A "anonymous" or "empty" parameter holder for a resource,i.e. the owner of
 * IOParams can choose to focus on a single such resource if so desired.
 * <p>
 * The aim of this class is to host a URI to the resource being handled. Note
 * that the aim of this class is not to exhaustively preform full URI parsing
 * and processing --- merely as a little support in that direction to
 * facilitates said operation on a higher level.
 */
public class IOParams {
  /**
   * The core value associated with this parameter holder is its full URI:
   * note that the URI is immutable as part of a typical value object.
   */
  private final String uri;
  /**
   * Parameter holder may optionally store information about a possible error
   * associated with the URI. If <code>null</code>, then the URI was proven to
   * be usable at some cost invoked when the value was initially created.
   */
  private transient Exception        exception;
  /**
   * Dummy exception to mark capturing of consistent non-existing filesystem
   * resource.
   */
  private static final Exception     NOT_FOUND = new Exception();
  /**
   * Predefined properties.
   */
  public static final String         MRU_URI   = "MRU_URI";

  /**
   * Returns the MRU_URI definition for a Triad member with a supplied Role.
   * 
   * @param aRole
   * @return String MRU_URI for a supplied Triad Role.
   */
  public static String constructMruName(String aRole) {
    return MRU_URI + "." + aRole;
  }

  /**
   * Declared as a public static method but should be regarded as package
   * protected.
   * 
   * @param uri
   * @return ResourceTypeResult
   */
  public static ResourceTypeResult getResourceType(String uri) {
    // MISSING is the default result for empty, hint and unreadable URIs alike.
    FileType ftype = FileType.MISSING;
    Exception exception = null;
    try {
      /*
       * Executing this query involves hard disk access. Note that if exception
       * is set to anything but NOT_FOUND, then the URI was unparseable to some
       * extent. Otherwise, the parameter has failed to contain a valid URI,
       * which will result in the missing ftype being returned by default.
       */
      if (StringHelper.isEmpty(uri) || isHintUri(uri) ||
          (ftype = ResourceFactory.staticGetResourceType(new UriInfo(uri, FileType.MISSING))) ==
          FileType.MISSING) exception = NOT_FOUND;
    }
    catch (IOException ioe) {
      // A real IOException rather than NOT_FOUND means the URI could not be processed at all.
      exception = ioe;
    }
    return new ResourceTypeResult(ftype, exception);
  }

  /**
   * Returns whether the supplied URI string is an artificial hint URI rather
   * than a real resource.
   * 
   * @return <code>true</code> if artificial hint URI.
   */
  public static boolean isHintUri(String aUriString) {
    // The untitled prefix followed only by digits is a hint, so the prefix alone also counts. Any
    // other trailing character means the URI is not a hint.
    if (aUriString.startsWith(Messages.Input_untitled)) {
      int count = aUriString.length();
      for (int i = Messages.Input_untitled.length(); i < count; i++)
        if (!Character.isDigit(aUriString.charAt(i)))
          return false;
      return true;
    }
    // The other hint form is the bare type name, or a role display name followed by a space and
    // the lower-case type name.
    return matchesTypeName(aUriString, FileType.FILE) ||
           matchesTypeName(aUriString, FileType.FOLDER);
  }

  private static boolean matchesTypeName(String aUri, FileType aType) {
    String typeString = aType.toString();
    // An exact match uses the type name as is, while the role-prefixed form below must use lower
    // case.
    if (aUri.equals(typeString)) return true;
    if (aUri.endsWith(typeString.toLowerCase())) {
      int position = aUri.length() - typeString.length();
      // position <= 0 rejects a URI that is only the lower-case name. The character before it must
      // be a single space separating it from the role name.
      if (position <= 0 || aUri.charAt(position - 1) != ' ') return false;
      String rolename = aUri.substring(0, position - 1);
      for (Role role : Role.values())
        if (role.displayName().equals(rolename)) return true;
    }
    return false;
  }

  public IOParams() {
    this("");
  }

  public IOParams(String aUri) {
    // The one-argument constructor probes the resource type immediately, which may touch the disk.
    this(aUri, getResourceType(aUri).exception);
  }

  public IOParams(String aUri, Exception anException) {
    uri = StringHelper.getSafeString(aUri);
    exception = anException;
  }

  /**
   * Constructs an identical IOParam object with theUri string.
   * 
   * @param theUri
   * @return a new IOParam object.
   */
  public IOParams copyWithUriUpdate(String theUri) {
    return new IOParams(theUri);
  }

  /**
   * Note that this equality definition returns <code>true</code> if both URI's
   * are a "hint URI".
   * 
   * @return whether this URI is identical to the other.
   */
  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof IOParams)) return false;
    String uri1 = this.uri;
    // Hint and empty URIs are both collapsed to null, so any two such holders compare equal
    // regardless of their text.
    if (isHintUri(uri1) || uri1.length() == 0) uri1 = null;
    String uri2 = ((IOParams)other).uri;
    if (isHintUri(uri2) || uri2.length() == 0) uri2 = null;
    return ObjectHelper.equals(uri1, uri2);
  }

  /**
   * Returns a user presentable display URI.
   * 
   * @return a display-friendly URI.
   * @see UriHelper#getDisplayUri(String, boolean)
   */
  public String getDisplayUri() {
    return UriHelper.getDisplayUri(getUri(), false);
  }

  /**
   * Returns a snapshot of the exception with the URI of the content parameter.
   * 
   * @return the exception, or <code>null</code> if there were no exceptions.
   */
  public Exception getException() {
    return exception;
  }

  /**
   * Returns the file type.
   * 
   * @return a file type flag for this parameter object.
   */
  public FileType getType() {
    // A plain holder stands for a folder: an error-free URI reports FOLDER, and any recorded
    // exception, including NOT_FOUND, reports MISSING.
    return (exception == null) ? FileType.FOLDER : FileType.MISSING;
  }

  /**
   * Returns the URI as it was constructed with.
   * 
   * @return the URI string.
   */
  public String getUri() {
    return uri;
  }

  @Override
  public int hashCode() {
    return hasHintUri() ? 0 : uri.hashCode();
  }

  public boolean hasHintUri() {
    return isHintUri(uri);
  }

  /**
   * A validated URI not only hosts a structurally sound URI (it is parseable)
   * but also hosts a URI of a type that matches FileType.FOLDER. A valid URI
   * may also be a hint URI.
   * <p>
   * The meaning of the argument <code>aStrict</code> is that the supplied URI
   * must be matched exactly to the type FileType.FOLDER (consequently excluding
   * hint URI's).
   * 
   * @return <code>true</code> if valid URI.
   */
  public boolean hasValidUri(boolean aStrict) {
    boolean valid = (exception == null);
    // The non-strict check also accepts hint URIs even though they always carry NOT_FOUND.
    return (aStrict) ? valid : (valid || hasHintUri());
  }

  /**
   * A valid URI is structurally sound e.g. it is parseable and matches the
   * FileType.FOLDER type.
   * 
   * @return <code>true</code> if valid URI.
   * @see #getType()
   */
  public boolean isValid() {
    return exception == null;
  }

  /**
   * Can be used to signal back an error in the URI.
   * 
   * @param anException
   */
  public void setException(Exception anException) {
    this.exception = anException;
  }

  @Override
  public String toString() {
    return uri;
  }

  public static class ResourceTypeResult {
    public final Exception exception; // may be null.
    /**
     * getResourceType always starts from MISSING and only ever replaces it with a lookup result.
     */
    public final FileType  type;      // never null.

    public ResourceTypeResult(FileType aType, Exception anException) {
      type = aType;
      exception = anException;
    }
  }
}
