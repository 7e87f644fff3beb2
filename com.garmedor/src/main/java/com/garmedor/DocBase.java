package com.garmedor;

import com.garmedor.resources.IPersistableResource;
import com.garmedor.resources.IResource;
import com.garmedor.resources.ResourceFactory;
import com.norvabex.ObjectUtil;
import com.norvabex.StringUtil;
import com.norvabex.eclipse.util.IPropertyChangeNotifier;
import com.norvabex.interfaces.IMvcModel;
import com.norvabex.io.IStorageListener;
import com.norvabex.io.StorageEvent;
import com.norvabex.util.Checker;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.commands.common.EventManager;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * Foundation for the MVC model of one side of a delta comparison.
 * <p>
 * Listens to property and storage changes of its {@link IResource} and
 * forwards them to the model's listeners.
 */
public abstract class DocBase extends EventManager implements IMvcModel,
		IPropertyChangeNotifier {

	private class ResourceListener implements IPropertyChangeListener,
			IStorageListener {
		ResourceListener() {
			// Nothing to do
		}

		@Override
		public void propertyChange(PropertyChangeEvent event) {
			propertyChanged(event);
		}

		@Override
		public void storageChanged(StorageEvent event) {
			DocBase.this.storageChanged(event);
		}

		@Override
		public String toString() {
			// Identity hash distinguishes listener instances when several docs share a name.
			return "@" + System.identityHashCode(this) + " " + DocBase.this;
		}
	}

	/**
	 * Constants for properties fired to listeners.
	 */
	public final class UriConst {
		public static final String ERROR = "ERROR";
		public static final String LINE_ENDING = "LINE_ENDING";
		public static final String URI = "URI";

		private UriConst() {
		}
	}

	private static final Logger LOG = LoggerFactory.getLogger(DocBase.class);
	protected static final boolean LOG_DBG = LOG.isDebugEnabled();

	/**
	 * Shared by all instances; advanced only for text and script docs, so their untitled names are
	 * numbered in sequence.
	 */
	private static int nameCounter = 1;

	private String name;
	private String oldName = "";
	/**
	 * One listener instance is kept so the same object can be removed from a resource later.
	 */
	private final ResourceListener onResource = new ResourceListener();
	private IResource resource;
	private boolean stgEventsOn = true;
	private String untitled;

	@Override
	public void addPropertyListener(IPropertyChangeListener listener) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Doc#addPropertyChangeListener for " + hashCode()
					+ " with " + getListeners().length + " so far");
		}
		addListenerObject(listener);
	}

	/**
	 * Synchronized because storage events may arrive on another thread while a save toggles the
	 * flag.
	 */
	private final synchronized boolean areStorageEventsEnabled() {
		return stgEventsOn;
	}

	/**
	 * Discards internal state in preparation for disposal of the object or for
	 * re-use with a (different) document.
	 */
	public void clear() {
		// Detaches listeners from the current resource before forgetting it.
		setResource(null);
		name = "";
		oldName = "";
	}

	@Override
	public void dispose() {
		// Do nothing
	}

	/**
	 * Constant that represents what kind of document resides in this model.
	 */
	public abstract DocType docType();

	private final synchronized void enableStorageEvents(boolean enable) {
		if (LOG_DBG) {
			LOG.debug((enable ? "Enable" : "Disable") + " notifications");
		}
		stgEventsOn = enable;
	}

	/**
	 * Utility to fire property-changed events when the value actually changed.
	 */
	protected void firePropertyChanged(String prop, Object oldValue,
			Object newValue) {
		// Nothing fires when old and new values are equal.
		if (!ObjectUtil.areEqual(newValue, oldValue)) {
			NotifyUtil.firePropertyChange(getListeners(),
					new PropertyChangeEvent(this, prop, oldValue, newValue));
		}
	}

	/**
	 * Let listeners know about a change in the document's storage.
	 */
	protected void fireStoragePropertyChanged(StorageEvent event) {
		NotifyUtil.firePropertyChange(getListeners(), new PropertyChangeEvent(
				this, "STORAGE", null, event));
	}

	/**
	 * Let listeners know of a change to a URI field, then save the state.
	 */
	protected void fireUriInfoChanged(String changedParam) {
		NotifyUtil.firePropertyChange(getListeners(), new PropertyChangeEvent(
				this, "URI_INFO", null, changedParam));
		App.instance().stateBoss().saveState();
	}

	/**
	 * Answers the display name for use in labels, etc. Unnamed modified
	 * documents get a numbered "untitled" name.
	 */
	@Override
	public String getName() {
		// Resource name is preferred; an empty resource name falls back to the URI.
		String name = (resource != null && !resource.getName().isEmpty() ? resource
				.getName() : uriInfo().uri());
		if (!StringUtil.isEmpty(name)) {
			this.name = name;
			// NAME fires only when the computed name differs from the last one reported, so
			// repeated calls stay quiet.
			if (!this.name.equals(oldName)) {
				final String oldValue = oldName;
				oldName = this.name;
				firePropertyChanged("NAME", oldValue, this.name);
			}
			return this.name;
		} else {
			// The untitled name is assigned once and then reused; e.g. with the counter at 3 a
			// text doc gets "untitled3" and the next text doc "untitled4".
			if (isModified() && StringUtil.isEmpty(untitled)) {
				untitled = Msg.Doc_untitled + nameCounter;
				DocType docType = docType();
				if (docType == DocType.TEXT || docType == DocType.SCRIPT) {
					nameCounter++;
				}
			}
			// Unmodified unnamed docs show their file type instead of an untitled name.
			final String nameProxy = isModified() ? untitled : docType()
					.fileType().toString();
			if (!nameProxy.equals(oldName)) {
				final String oldValue = oldName;
				oldName = nameProxy;
				firePropertyChanged("NAME", oldValue, nameProxy);
			}

			return nameProxy;
		}
	}

	/**
	 * Answers whether a {@link IResource resource} has been allocated but
	 * does not create such a resource.
	 */
	protected boolean hasResource() {
		if (resource != null) {
			return true;
		}
		return false;
	}

	/**
	 * Returns whether this doc has neither a resource nor modified data.
	 */
	public boolean isEmpty() {
		// A doc is empty only when it has no cached resource and no modifications.
		if (resource == null && !isModified()) {
			return true;
		}
		return false;
	}

	public boolean isModified() {
		return false;
	}

	/**
	 * Answers whether the resource is writable; true when there is no resource.
	 */
	public boolean isWritable() {
		IResource resource = resource();
		return resource != null ? resource.isWritable() : true;
	}

	/**
	 * Provides access to the preferences used by this model.
	 */
	public abstract IPreferenceStore preferences();

	/**
	 * Notification from the resource that a property has changed.
	 */
	protected void propertyChanged(PropertyChangeEvent event) {
		final String property = event.getProperty();
		// Only READ_ONLY changes are forwarded; other resource properties are ignored.
		if (property.equals("READ_ONLY")) {
			firePropertyChanged("READ_ONLY", event.getOldValue(),
					event.getNewValue());
		}
	}

	@Override
	public void removePropertyListener(IPropertyChangeListener listener) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("removePropertyChangeListener for " + hashCode()
					+ " with " + getListeners().length + " so far");
		}
		removeListenerObject(listener);
	}

	/**
	 * Answers the {@link IResource resource} representing the storage backing
	 * this document. The resource is cached so there is no new computation for
	 * requests after the first successful one. If an error occurs, null is
	 * returned.
	 */
	public IResource resource() {
		UriInfo uriInfo = uriInfo();
		// A resource is created lazily only when none is cached and the URI is present and
		// error-free.
		if (resource == null //
				&& !uriInfo.isEmpty() //
				&& !uriInfo.hasError()) {
			try {
				setResource(ResourceFactory.staticCreateResource(uriInfo,
						false, preferences().getBoolean(
								PrefKey.C_FOLLOW_SYMLINKS.toString())));
			} catch (IOException ex) {
				// The error is recorded only on a local copy, so the next call retries creation.
				uriInfo = uriInfo.cloneUpdateError(ex);
				LOG.error("Failed creating resource: ", ex);
			}
		}
		return resource;
	}

	/**
	 * Save the output document, byte-based. Storage events are suppressed
	 * while saving.
	 */
	protected final IResource saveByteResourceOpt(UriInfo uriInfo,
			byte[] bytes, IProgressMonitor pm) throws IOException {
		Checker.notNull(uriInfo, "uriInfo");
		Checker.notNull(bytes, "bytes");
		// hasResource() avoids creating a resource just to save; nothing is saved without an
		// existing persistable resource.
		IResource resource = hasResource() ? resource() : null;
		if (resource instanceof IPersistableResource) {
			try {
				// Disabling storage events keeps this doc's own write from reporting itself as an
				// external change.
				enableStorageEvents(false);
				InputStream is = new ByteArrayInputStream(bytes);
				((IPersistableResource) resource)
						.save(uriInfo.uri(), is, pm);
			} finally {
				// Re-enabled in finally so a failed save does not leave notifications off.
				enableStorageEvents(true);
			}
		}
		return resource;
	}

	/**
	 * Not supported; the display name is derived from the resource.
	 */
	public void setName(String name) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Replaces the resource, moving the listeners from the old one to the new
	 * one.
	 */
	protected void setResource(IResource resource) {
		// Same resource: return early so listeners are not added twice.
		if (this.resource == resource) {
			return;
		}
		if (this.resource != null) {
			if (this.resource instanceof IPropertyChangeNotifier) {
				((IPropertyChangeNotifier) this.resource)
						.removePropertyListener(onResource);
			}
			if (this.resource instanceof IStorageNotifier) {
				((IStorageNotifier) this.resource)
						.removeStorageListener(onResource);
			}
		}
		this.resource = resource;
		if (resource != null) {
			if (resource instanceof IPropertyChangeNotifier) {
				((IPropertyChangeNotifier) resource)
						.addPropertyListener(onResource);
			}
			if (resource instanceof IStorageNotifier) {
				((IStorageNotifier) resource).addStorageListener(onResource);
			}
		}
	}

	/**
	 * Notification from the resource that it was changed.
	 */
	private final void storageChanged(StorageEvent event) {
		if (!areStorageEventsEnabled()) {
			if (LOG_DBG) {
				LOG.debug("Notifications disabled: " + getName());
			}
			return;
		}
		IResource resource = this.resource;
		// Assumes the current resource is a storage notifier, which holds when events come from it
		// through setResource.
		if (((IStorageNotifier) resource).shouldFireStorageEvents()) {
			IPath thisPath = Path.fromOSString(resource.getPath());
			// Only events for this doc's own path are forwarded, re-targeted at the resource.
			if (event.isForPath(thisPath)) {
				event = new StorageEvent(resource, event.type,
						new Object[] { resource });
				fireStoragePropertyChanged(event);
			} else if (LOG.isInfoEnabled()) {
				LOG.info("Skip notification event for path " + thisPath + ": "
						+ event);
			}
		}
	}

	@Override
	public String toString() {
		return getName();
	}

	public UriInfo uriInfo() {
		// Without a resource the URI is empty, which resource() treats as nothing to create.
		String uri = resource != null ? resource.getPath() : "";
		return new UriInfo(uri);
	}

}
