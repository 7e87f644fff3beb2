/*
 * Represents one input backed by IOParams and a resource that is created lazily from the IOParams
 * URI, and republishes the resource's events to its own listeners as named property changes. The
 * constructor and getResource create the resource, and setResource moves the single
 * ResourceListener from the old resource to the new one. ResourceListener calls back into
 * propertyChange, storageChanged and fireContentPropertyChanged. getName works out the display
 * name and fires NAME whenever it differs from the last name it reported, so setDirty and toString
 * can also raise events.
 */
package com.garmedor;

import com.garmedor.resources.IResource;
import com.garmedor.resources.ResourceFactory;
import com.norvabex.ObjectHelper;
import com.norvabex.StringHelper;
import com.norvabex.io.FileType;
import com.norvabex.io.StorageEvent;
import com.norvabex.util.IPropertyChangeNotifier;

import org.eclipse.core.commands.common.EventManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.graphics.Image;

/**
 * IOParams based implementation of {@link IInput}
 * 
 */
public class Input extends EventManager implements IInput, IPropertyChangeNotifier {

	/**
	 * Shared by all Input instances and only advanced when a TEXT-type input is given an untitled
	 * name; the base getType returns FOLDER, so here it never advances.
	 */
	private static int untitledCount = 1;

	/**
	 * Last name passed to listeners; getName compares against it to decide whether a NAME event is
	 * due.
	 */
	private String cachedName;
	private boolean dirty;

	protected IOParams ioParams;

	private String displayName;
	protected final ICompositeInput owner;
	protected IResource resource;

	/**
	 * One listener object per input, so setResource removes exactly the instance it added.
	 */
	private final ResourceListener resourceListener = new ResourceListener(this);

	protected final Role role;
	private String untitledName;

	/**
	 * Creates a new <code>Input</code> with the given owner, {@link Role} and
	 * parameters.
	 * 
	 * @param owner
	 *            the input owner
	 * @param role
	 *            the role
	 * @param ioParams
	 *            the io parameters
	 * @param resource
	 *            the resource or <code>null</code> to create it from the
	 *            parameters
	 */
	public Input(final ICompositeInput owner, final Role role,
			final IOParams ioParams, final IResource resource) {
		this.owner = owner;
		this.role = role;
		this.ioParams = ioParams;
		// owner and ioParams must be set first, because getResource reads both to build the
		// resource. A resource built there is already installed, so this setResource returns at
		// once on the identity check.
		setResource(resource != null ? resource : getResource());
	}

	public void addPropertyChangeListener(final IPropertyChangeListener listener) {
		addListenerObject(listener);
	}

	public void dispose() {
		// Detaches the listener and drops the resource; a later getResource rebuilds it if
		// ioParams is still valid.
		setResource(null);
	}

	protected void fireContentPropertyChanged() {
		NotifyHelper.firePropertyChange(getListeners(), new PropertyChangeEvent(
				this, "CONTENT", null, null));
	}

	protected void fireDirtyPropertyChanged(final boolean oldValue,
			final boolean newValue) {
		if (newValue != oldValue) {
			NotifyHelper
					.firePropertyChange(
							getListeners(),
							new PropertyChangeEvent(this,
									"DIRTY", oldValue, newValue));
		}
	}

	protected void fireIOParamPropertyChanged(final String param) {
		NotifyHelper.firePropertyChange(getListeners(),
				new PropertyChangeEvent(this,
						"RESOURCE_IO_PARAM", null, param));
	}

	protected void fireNamePropertyChanged(final String oldName,
			final String newName) {
		if (!ObjectHelper.equals(newName, oldName)) {
			NotifyHelper.firePropertyChange(getListeners(),
					new PropertyChangeEvent(this, "NAME",
							oldName, newName));
		}
	}

	protected void fireReadOnlyPropertyChanged(final boolean oldValue,
			final boolean newValue) {
		if (newValue != oldValue) {
			NotifyHelper
					.firePropertyChange(
							getListeners(),
							new PropertyChangeEvent(this,
									"READ_ONLY", oldValue,
									newValue));
		}
	}

	protected void fireStoragePropertyChanged(final StorageEvent event) {
		NotifyHelper.firePropertyChange(getListeners(),
				new PropertyChangeEvent(this, "STORAGE", null,
						event));
	}

	public Image getImage() {
		final IResource resource = getResource();
		return resource != null ? resource.getImage() : null;
	}

	public IOParams getIOParams() {
		return ioParams;
	}

	public String getName() {
		// A non-empty display URI always wins. Otherwise a dirty input gets an untitled name and a
		// clean one gets its resource type text.
		String resourceName = ioParams.getDisplayUri();
		if (!StringHelper.isEmpty(resourceName)) {
			displayName = resourceName;
			if (!displayName.equals(cachedName)) {
				final String oldName = cachedName;
				cachedName = displayName;
				fireNamePropertyChanged(oldName, displayName);
			}
			return displayName;
		}
		if (dirty && StringHelper.isEmpty(untitledName)) {
			// Assigned once per input. For example, with the counter at 1 the name ends in "1",
			// and only a TEXT input moves the counter to 2.
			untitledName = Messages.Input_untitled + (untitledCount);
			if (getType() == InputType.TEXT) {
				untitledCount++;
			}
		}
		// A clean input with no resource shows the FOLDER type, from getResourceType's fallback.
		resourceName = dirty ? untitledName : getResourceType().toString();
		if (!resourceName.equals(cachedName)) {
			final String oldName = cachedName;
			cachedName = resourceName;
			fireNamePropertyChanged(oldName, resourceName);
		}
		return resourceName;
	}

	public IPreferenceStore getPreferences() {
		return owner.preferences();
	}

	public IResource getResource() {
		// The resource stays null while ioParams is invalid, so every caller must handle null.
		if (resource == null && ioParams.isValid()) {
			setResource(ResourceFactory.staticCreateResource(ioParams.getUri(),
					false, getPreferences().getBoolean(
							PrefKey.C_FOLLOW_SYMLINKS.toString())));
		}
		return resource;
	}

	public FileType getResourceType() {
		IResource resource = getResource();
		return resource != null ? resource.getType() : FileType.FOLDER;
	}

	public Role getRole() {
		return role;
	}

	public InputType getType() {
		return InputType.FOLDER;
	}

	@Override
	public int hashCode() {
		// The hash uses only the role.
		return role.hashCode();
	}

	public boolean isDirty() {
		return dirty;
	}

	public boolean isModifiable() {
		final boolean allowReadOnlyEdit = getPreferences().getBoolean(
				PrefKey.F_ALLOW_READONLY_EDIT.toString());
		// The mask 26 is passed to LicenseHelper.isLicenseOfType, which is true when it shares any
		// bit with the loaded license type.
		boolean writingFeatureAvailable = LicenseHelper
				.isLicenseOfType(26);
		// For example, if read-only editing is disallowed and the resource is read-only, the
		// result is false. Without the license bits the result is false whatever the preference
		// says.
		if ((!allowReadOnlyEdit && isReadOnly()) || !writingFeatureAvailable) {
			return false;
		}
		return true;
	}

	public boolean isReadOnly() {
		final IResource resource = getResource();
		// A compressed resource counts as read-only.
		return resource != null ? resource.isReadOnly()
				|| resource.isCompressed() : false;
	}

	protected void propertyChange(final PropertyChangeEvent event) {
		final String property = event.getProperty();
		// Only READ_ONLY is re-fired, and its old and new values must be Boolean; other resource
		// properties are dropped.
		if (property.equals("READ_ONLY")) {
			fireReadOnlyPropertyChanged((Boolean) event.getOldValue(),
					(Boolean) event.getNewValue());
		}
	}

	public void removePropertyChangeListener(
			final IPropertyChangeListener listener) {
		removeListenerObject(listener);
	}

	public void setDirty(final boolean dirty) {
		final boolean oldValue = this.dirty;
		// The first call records the name for the old dirty state, so the second call fires NAME
		// from that name to the new one, for example from the type text to an untitled name.
		getName();
		this.dirty = dirty;
		fireDirtyPropertyChanged(oldValue, dirty);
		getName();
	}

	public void setModifiable(final boolean value) {
		// The preference is only written when the requested value differs from the current result.
		if (value != isModifiable()) {
			getPreferences()
					.setValue(PrefKey.F_ALLOW_READONLY_EDIT.toString(), value);
		}
	}

	protected void setResource(final IResource newResource) {
		// The identity check stops the listener from being removed and added again on the same
		// resource.
		if (resource == newResource) {
			return;
		}
		if (resource != null) {
			if (resource instanceof IPropertyChangeNotifier) {
				((IPropertyChangeNotifier) resource)
						.removePropertyChangeListener(resourceListener);
			}
			if (resource instanceof IStorageNotifier) {
				((IStorageNotifier) resource)
						.removeStorageListener(resourceListener);
			}
			if (resource instanceof IContentChangeNotifier) {
				((IContentChangeNotifier) resource)
						.removeContentChangeListener(resourceListener);
			}
		}
		// Listeners come off the old resource before the field is replaced.
		resource = newResource;
		if (resource != null) {
			if (resource instanceof IPropertyChangeNotifier) {
				((IPropertyChangeNotifier) resource)
						.addPropertyChangeListener(resourceListener);
			}
			if (resource instanceof IStorageNotifier) {
				((IStorageNotifier) resource)
						.addStorageListener(resourceListener);
			}
			if (resource instanceof IContentChangeNotifier) {
				((IContentChangeNotifier) resource)
						.addContentChangeListener(resourceListener);
			}
		}
	}

	protected void storageChanged(final StorageEvent event) {
		fireStoragePropertyChanged(event);
	}

	@Override
	public String toString() {
		return getName();
	}
}
