package com.garmedor.resources;

import com.garmedor.Capability;
import com.garmedor.DroppedFiles;
import com.garmedor.IStruct;
import com.garmedor.IStructElement;
import com.garmedor.NotifyUtil;
import com.garmedor.internal.resources.local.ResourceStructComparator;
import com.garmedor.script.Resource.Attribute;
import com.garmedor.structure.IStructComparator;
import com.norvabex.StringUtil;
import com.norvabex.interfaces.IPrincipal;
import com.norvabex.io.ContentType;
import com.norvabex.io.FileInfo;
import com.norvabex.io.IFile;
import com.norvabex.io.UriInfoKey;
import com.norvabex.util.BitUtil;
import com.norvabex.util.OS;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.util.PropertyChangeEvent;

public abstract class Resource extends AbstractResource
    implements IAdaptable, IPersistableResource {

  /**
   * The flags are distinct bits in one byte: follow links 1, excluded 2, extended mask 4.
   */
  static final byte FLAG_EXCLUDED = 2;

  private static final byte FLAG_FOLLOW_LINKS = 1;

  static final byte FLAG_USE_EXTENDED_MASK = 4;

  private IFile file;

  /**
   * Kept from construction, so getUri() still answers after dispose() nulls file.
   */
  private final String uri;

  /**
   * Volatile, so flag changes are seen by readers on other threads.
   */
  private volatile byte flags = 0;

  public Resource(final IFile file, final FolderResource parent,
      final boolean followLinks) {
    super(parent);

    this.file = file;
    this.uri = file.getUri();

    // Only the follow-links bit is set at construction; the other flags start clear.
    this.setFlags(FLAG_FOLLOW_LINKS, followLinks);
  }

  protected final boolean areFlagsSet(final byte flagsToCheck) {
    return BitUtil.areBitsSet(this.flags, flagsToCheck);
  }

  /**
   * @see com.garmedor.resources.IResource#attributes
   */
  public int attributes() {
    return this.file.getAttributes();
  }

  /**
   * Computes the target attribute set in bitwise fashion. This method is
   * a logical counterpart to {@link #attributesAsSet}.
   *
   * @param attribs an array of {@link IResource.Attribute attributes} to convert into a flag set; must not be
   *   <code>null</code>.
   * @return the target attribute set in bitwise fashion.
   *
   */
  private int attributesAsInt(final Attribute[] attribs) {
    // Assertions may be disabled; setAttributes() checks for null explicitly.
    assert attribs != null;

    int attribBits = 0;

    // An empty array yields 0, meaning no attribute bits.
    if (attribs.length == 0) {
      return attribBits;
    }

    // These bit values must match attributesAsSet(): HIDDEN 0x20=32, ARCHIVE 0x100=256, FOLDER 1,
    // SYMBOLIC_LINK 0x40=64, SYSTEM 0x80=128, EXECUTABLE 0x40000=262144, READABLE 0x10000=65536,
    // WRITABLE 0x20000=131072. For example, {HIDDEN, WRITABLE} gives 0x20020 = 131104.
    if (this.hasAttribute(attribs, Attribute.HIDDEN)) {
      attribBits |= 0x20;
    }
    if (this.hasAttribute(attribs, Attribute.ARCHIVE)) {
      attribBits |= 0x100;
    }
    if (this.hasAttribute(attribs, Attribute.FOLDER)) {
      attribBits |= 1;
    }
    if (this.hasAttribute(attribs, Attribute.SYMBOLIC_LINK)) {
      attribBits |= 0x40;
    }
    if (this.hasAttribute(attribs, Attribute.SYSTEM)) {
      attribBits |= 0x80;
    }
    if (this.hasAttribute(attribs, Attribute.EXECUTABLE)) {
      attribBits |= 0x40000;
    }
    if (this.hasAttribute(attribs, Attribute.READABLE)) {
      attribBits |= 0x10000;
    }
    if (this.hasAttribute(attribs, Attribute.WRITABLE)) {
      attribBits |= 0x20000;
    }
    return attribBits;
  }

  /**
   * Computes the attribute set of this resource as a set of {@link IResource.Attribute attributes}. A logical
   * counterpart to {@link #attributesAsInt}.
   *
   * @return the attribute set of this resource as a set of {@link IResource.Attribute attributes}.
   *
   */
  private Set<Attribute> attributesAsSet() {
    final Set<Attribute> attribs = EnumSet.noneOf(Attribute.class);

    final int atts = this.attributes();
    // The same bits as attributesAsInt(), written in decimal.
    if (FileInfo.isSet(atts, 32)) {
      attribs.add(Attribute.HIDDEN);
    }
    if (FileInfo.isSet(atts, 256)) {
      attribs.add(Attribute.ARCHIVE);
    }
    if (FileInfo.isSet(atts, 1)) {
      attribs.add(Attribute.FOLDER);
    }
    if (FileInfo.isSet(atts, 64)) {
      attribs.add(Attribute.SYMBOLIC_LINK);
    }
    if (FileInfo.isSet(atts, 128)) {
      attribs.add(Attribute.SYSTEM);
    }
    if (FileInfo.isSet(atts, 262144)) {
      attribs.add(Attribute.EXECUTABLE);
    }
    if (FileInfo.isSet(atts, 65536)) {
      attribs.add(Attribute.READABLE);
    }
    if (FileInfo.isSet(atts, 131072)) {
      attribs.add(Attribute.WRITABLE);
    }

    return attribs;
  }

  /**
   * @see IResource#canEverWrite()
   */
  public boolean canEverWrite() throws IOException {
    final ContentType cType = this.contentType();
    // "Ever" ignores the current permission bits: archives, compound documents, followed symbolic
    // links and temporary dropped copies are always read-only.
    final boolean readOnly =
        cType.isArchive()
        || cType.isCompoundDoc()
        || (this.followLinks() && this.isSymbolicLink())
        || DroppedFiles.isTemporaryCopy(this.getUri());
    return !readOnly;
  }

  /**
   * @see com.garmedor.resources.IResource#createdTime
   */
  public long createdTime() {
    return this.file.createdTime();
  }

  @Override
  public void dispose() {
    // After this, getUri() falls back to the URI cached at construction.
    this.file = null;

    super.dispose();
  }

  @Override
  public boolean equals(final Object o) {
    // An exact class match is required, so a subclass instance never equals a parent-class
    // instance with the same URI.
    if (o == null || !this.getClass().equals(o.getClass())) {
      return false;
    }
    // Case sensitivity of the URI comparison follows the factory.
    return this.isUriEqual(((Resource) o).getUri());
  }

  /**
   * Compares the current resource with the specified one.
   *
   * @param o
   *          the resource to compare to this one; if <code>null</code>, a
   *          positive integer is returned.
   * @return
   *        <ul>
   *        <li>a negative integer, if the resource precedes the o.</li>
   *        <li>zero, if the this resource is equal to the specified one.</li>
   *        <li>a positive integer, if the this resource succeeds the specified
   *          one.</li>
   *        </ul>
   */
  public final int compareTo(final IResource o) {
    if (o == null) {
      // Null sorts before every resource.
      return 1;
    }

    final boolean caseSensitive = this.factory().isCaseSensitive();
    // The class name is compared first, so resources of one type sort together and the URI only
    // breaks ties.
    int res = StringUtil.compare(this.getClass().getName(), o.getClass().getName(), caseSensitive, true);
    if (res == 0) {
      res = StringUtil.compare(this.getUri(), o.getUri(), caseSensitive, true);
    }

    return res;
  }

  public IFile file() {
    return this.file;
  }

  /**
   * Finds the child resource.
   *
   * @param relativePath
   *          the path to the resource relative to the current one; must not be
   *          <code>null</code>.
   * @return the found child resource, <code>null</code> otherwise.
   *
   */
  private Resource findResource(final IPath relativePath) {
    int segmentCount = relativePath.segmentCount();
    if (segmentCount == 0) {
      // An empty path resolves to this resource.
      return this;
    }

    if (this instanceof IStruct) {
      IStructElement[] children;
      try {
        children = ((IStruct) this).getChildren(null);
      } catch (final IOException e) {
        // A failure to list children is treated as not found.
        return null;
      }

      if ((children != null) && children.length > 0) {
        final String segmentName = relativePath.segment(0);

        for (final IStructElement child : children) {
          // Non-Resource children are skipped; the first name match wins and the search continues
          // with the remaining segments.
          if ((child instanceof Resource) && ((Resource) child).isNameEqual(segmentName)) {
            return ((Resource) child).findResource(relativePath.removeFirstSegments(1));
          }
        }
      }
    }
    return null;
  }

  /**
   * Notifies the listeners on the change of this resource's read-only property.
   *
   * @param newValue the read-only property's new value.
   * @param oldValue the read-only property's old value.
   *
   */
  protected void fireReadOnlyPropertyChanged(final boolean newValue, final boolean oldValue) {
    // An event is fired only on an actual change.
    if (newValue != oldValue) {
      NotifyUtil.firePropertyChange(this.getListeners(), new PropertyChangeEvent(this, "READ_ONLY",
          Boolean.valueOf(oldValue), Boolean.valueOf(newValue)));
    }
  }

  /**
   * Indicates if this resource treats symbolic links as links to files and not
   * as the files themselves.
   *
   * @return <code>true</code> if this resource treats symbolic links as links
   *         to files, <code>false</code> if this resource treats symbolic links
   *         as the files themselves.
   *
   */
  protected final boolean followLinks() {
    return this.areFlagsSet(FLAG_FOLLOW_LINKS);
  }

  public <T> T getAdapter(final Class<T> adapter) {
    if (IStructComparator.class.equals(adapter)) {
      // A new comparator is created per call; any other adapter type yields null.
      return (T) new ResourceStructComparator(this);
    }
    return null;
  }

  /**
   * @see com.garmedor.resources.IResource#attributes
   */
  public Attribute[] getAttributes() {
    final Set<Attribute> atts = this.attributesAsSet();
    // EnumSet iteration gives the attributes in Attribute declaration order.
    return atts.toArray(new Attribute[atts.size()]);
  }

  /**
   * @see com.garmedor.resources.IResource#getDisplayUri
   */
  public String getDisplayUri() {
    return this.file.getDisplayUri();
  }

  public IPrincipal getGroup() {
    return this.file.getGroup();
  }

  public long getLastModifiedTime() {
    return this.file.getLastModifiedTime();
  }

  /**
   * Gets the name of this resource.
   *
   * @return the name of this resource.
   *
   */
  public String getName() {
    return this.file.getName();
  }

  public IPrincipal getOwner() {
    return this.file.getOwner();
  }

  public String getParentUri() {
    return this.file.getParentUri();
  }

  /**
   * @see com.garmedor.resources.IResource#getPath
   */
  public String getPath() {
    return this.file.getPath();
  }

  /**
   * @see com.garmedor.resources.IResource#getUri
   */
  public String getUri() {
    return this.file != null ? this.file.getUri() : this.uri;
  }

  /**
   * @see com.garmedor.script.Resource#hasAttribute(com.garmedor.script.Resource.Attribute)
   */
  public boolean hasAttribute(final Attribute attribute) {
    return this.attributesAsSet().contains(attribute);
  }

  /**
   * Indicates whether the given attribute array contains a target attribute.
   *
   * @param attribs
   *          the attribute array to search; must not be <code>null</code>.
   * @param attrib
   *          the target attribute; must not be <code>null</code>.
   * @return <code>true</code> if the given attribute array contains the target
   *         attribute, <code>false</code> otherwise.
   *
   */
  private boolean hasAttribute(final Attribute[] attribs, final Attribute attrib) {
    for (final Attribute _attrib : attribs) {
      if (_attrib == attrib) {
        return true;
      }
    }
    return false;
  }

  @Override
  public int hashCode() {
    return this.factory().isCaseSensitive() ? this.getUri().hashCode()
        : this.getUri().toLowerCase(Locale.ROOT).hashCode();
  }

  /**
   * @see com.garmedor.script.Resource#isDirectory()
   */
  public boolean isDirectory() {
    return this.file.isDirectory(this.followLinks());
  }

  /**
   * @see com.garmedor.resources.IResource#isHidden
   */
  public boolean isHidden() {
    return this.file.isHidden();
  }

  /**
   * Indicates whether this resource has the name equal to the given one. Names
   * equality is treated different depending on the resource factory that manages
   * the current resource. This is a utility for subclasses to let them work
   * with resource names correctly.
   *
   * @param name
   *          the name to check; may be <code>null</code>.
   * @return <code>true</code> if this resource has the same name,
   *         <code>false</code> otherwise.
   *
   */
  protected boolean isNameEqual(final String name) {
    final String thisName = this.getName();
    if (!this.factory().isCaseSensitive()) {
      // A null name is never equal in either branch.
      return thisName.equalsIgnoreCase(name);
    }
    return thisName.equals(name);
  }

  /**
   * @see com.garmedor.script.Resource#isSymbolicLink()
   */
  public boolean isSymbolicLink() {
    return this.file.isSymbolicLink();
  }

  /**
   * Indicates whether this resource has the URI equal to the given one. URIs
   * equality is treated different depending on the resource factory that manages
   * the current resource. This is a utility for subclasses to let them work
   * with resource URIs correctly.
   *
   * @param uri
   *          the URI to check; may be <code>null</code>.
   * @return <code>true</code> if this resource has the same URI,
   *         <code>false</code> otherwise.
   *
   */
  protected boolean isUriEqual(final String uri) {
    final String thisUri = this.getUri();
    if (!this.factory().isCaseSensitive()) {
      return thisUri.equalsIgnoreCase(uri);
    }
    return thisUri.equals(uri);
  }

  @Override
  public boolean isWritable() {
    return this.file.isWritable();
  }

  public long lastOpenedTime() {
    return this.file.lastOpenedTime();
  }

  /**
   * @see com.garmedor.resources.IResource#renameTo
   */
  public void renameTo(final String name, final Map<UriInfoKey, Object> uriProps, final boolean move)
      throws IOException {
    // The capability check runs before the file is touched.
    Capability.FOLDER_FILE_OPS.checkExecutableIO();

    this.file.renameTo(name, uriProps, move);
  }

  public String rootlessPath() {
    return this.file.rootlessPath();
  }

  /**
   * @see com.garmedor.script.Resource#setAttributes(com.garmedor.script.Resource.Attribute[])
   */
  public void setAttributes(final Attribute[] attributes) throws IOException {
    if (attributes == null) {
      // Checked here because the assert in attributesAsInt() may be disabled.
      throw new NullPointerException("'attributes' cannot be null.");
    }

    final int attribs = this.attributesAsInt(attributes);

    this.file().setAttributes(attribs);
  }

  /**
   * Sets the flags to the boolean value.
   *
   * @param flagsToSet
   *          one or multiple flags to be set; must be a valid flag(s).
   * @param value
   *          the boolean value to set the specified flags to.
   * @return <code>true</code> if the flags were modified, <code>false</code>
   *         otherwise.
   *
   */
  final boolean setFlags(final byte flagsToSet, final boolean value) {
    // The volatile field is read once, so the test and the update start from the same value.
    final byte flags = this.flags;
    // Returns false without writing when the flags already read as the requested value.
    if (value == BitUtil.areBitsSet(flags, flagsToSet)) {
      return false;
    }

    this.flags = BitUtil.setBits(flags, flagsToSet, value);
    return true;
  }

  /**
   * Sets the hidden attribute of this resource to the specified value.
   * <p>
   * <em>Note:</em> On OSes other than Windows this method does nothing.
   *
   * @param hidden
   *          <code>true</code> to set this resource hidden, <code>false</code>
   *          to set it not hidden.
   *
   */
  public void setHidden(final boolean hidden) throws IOException {
    // Only on Windows, and only when the value differs from the current one.
    if (OS.WIN && (hidden != this.file.isHidden())) {
      this.file.setHidden(hidden);
    }
  }

  public void setLastModifiedTime(final long time) throws IOException {
    Capability.FOLDER_FILE_OPS.checkExecutableIO();

    this.file.setLastModifiedTime(time);
  }

  /**
   * Sets the write permission of the owner of this resource to the specified
   * value.
   *
   * @param writable
   *          <code>true</code> to set this resource writable, <code>false</code>
   *          to set it not writable.
   * @return
   *         <ul>
   *         <li><code>true</code> if and only if the operation succeeded and
   *           the corresponding write notification was fired.</li>
   *         <li><code>false</code> if and only if the operation failed or no
   *           actual change was made in the underlying file system.</li>
   *         </ul>
   *
   */
  public boolean setWritable(final boolean writable) throws IOException {
    final boolean oldWritable = this.isWritable();
    // True is returned, and the event fired, only when the value differs and the file reports a
    // change.
    if (writable != oldWritable) {
      final boolean isChanged = this.file.setWritable(writable);
      if (isChanged) {
        this.fireReadOnlyPropertyChanged(!writable, !oldWritable);
        return true;
      }
    }
    return false;
  }

  @Override
  public String toString() {
    return this.getUri();
  }

  public void updateFileInfo() {
    // Serializes refreshes of the same resource.
    synchronized (this) {
      this.file.updateFileInfo();
    }
  }
}
