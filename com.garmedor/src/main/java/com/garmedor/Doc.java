/*
 * Represents one role's side of a comparison as an MVC model. When a delta doc is attached, URI
 * info, preferences and URI-error updates go through it, keyed by this doc's role; without one, it
 * falls back to the base URI info and the plugin's preference store. The backing resource is
 * created lazily by the base class from the URI info, and read-only editing combines a preference
 * flag with the resource's writability.
 */
package com.garmedor;

import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDoc;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.norvabex.ObjectUtil;
import com.norvabex.interfaces.IMvcModel;
import com.norvabex.io.ContentType;
import com.norvabex.io.FileType;
import com.norvabex.io.VfsUtil;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.IOException;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.graphics.Image;

/**
 * Model of the MVC triad for one side (role) of a comparison. Connected with a
 * {@link IDeltaDoc delta doc} when one is available.
 */
public class Doc extends DocBase implements IDoc, IMvcModel {

	private static final Logger LOG = LoggerFactory.getLogger(Doc.class);

	public static String constructHint(Role role, FileType fType,
			boolean threeWay) {
		return NLS.bind(Msg.Doc_hint, role.getDisplayName(threeWay),
				fType.displayName());
	}

	private boolean allowEdit;
	private ContentType cType;

	private IDeltaDoc dDoc;

	private UriInfo mergedUI;

	private final Role role;

	/**
	 * The delta doc and role are assigned first because resource() and preferences() read them
	 * through uriInfo(); a null resource is resolved from that URI info, and a null content type
	 * becomes UNKNOWN.
	 */
	public Doc(IDeltaDoc dDoc, Role role, IResource resource,
			ContentType cType) {
		this.dDoc = dDoc;
		this.role = role;
		this.cType = cType != null ? cType : ContentType.UNKNOWN;
		setResource(resource != null ? resource : resource());
		allowEdit = preferences()
				.getBoolean(PrefKey.F_ALLOW_READONLY_EDIT.toString());
	}

	@Override
	public void allowReadOnlyEdit(boolean allow) {
		allowEdit = allow;
	}

	/**
	 * Answers whether it is possible that contents can be written to the
	 * resource. Archives and snapshots are never writable.
	 */
	@Override
	public boolean canEverWrite() {
		// With no resource the answer is true; any IOException from the checks gives false.
		IResource resource = resource();
		try {
			boolean canEverWrite = false;
			if (resource != null) {
				canEverWrite = resource.canEverWrite()
						&& contentType() != ContentType.ARCHIVE;

				if ( canEverWrite ) {
					canEverWrite = !isSnapshot();
				}

			} else {
				canEverWrite = true;
			}
			return canEverWrite;

		} catch (IOException ex) {
			LOG.warn("canEverWrite failed", ex);
			return false;
		}
	}

	@Override
	public void clear() {
		super.clear();
		cType = ContentType.UNKNOWN;
	}

	@Override
	public ContentType contentType() {
		IResource resource = resource();
		// A FOLDER whose file scheme is an archive extension is changed to ARCHIVE and kept in
		// cType, so later calls skip the check.
		if ( cType==ContentType.FOLDER && resource!=null ) {
			if (VfsUtil.isArchiveExtension(resource.file().scheme())) {
				cType = ContentType.ARCHIVE;
			}
		}
		return cType;
	}

	/**
	 * Accessor for subclasses. Returns the delta document for this model (not
	 * the document itself).
	 */
	protected IDeltaDoc deltaDoc() {
		return dDoc;
	}

	@Override
	public void dispose() {
		// After dispose, uriInfo() and preferences() use the fallbacks because the delta doc is
		// gone.
		clear();
		dDoc = null;
	}

	@Override
	public DocType docType() {
		return DocType.fromJson(cType.docTypeKey());
	}

	@Override
	protected void fireUriInfoChanged(String changedParam) {
		NotifyUtil.firePropertyChange(getListeners(), new PropertyChangeEvent(
				this, "URI_INFO", null, changedParam));
		// Listeners are notified first, then the application state is saved.
		App.instance().stateBoss().saveState();
	}

	@Override
	public Image getImage() {
		IResource resource = resource();
		return resource != null ? resource.getImage() : null;
	}

	@Override
	public UriInfo getMergedUriInfo() {
		return mergedUI;
	}

	@Override
	public int hashCode() {
		// Only the role is hashed, so two docs for the same role share a hash code.
		return role.hashCode();
	}

	@Override
	public boolean isModifiable() {
		// The read-only-edit flag overrides writability; with no resource, isWritable() is true,
		// so this returns true.
		if (allowEdit || isWritable()) {
			return true;
		}

		return false;
	}

	@Override
	public boolean isSnapshot() {
		return false;
	}

	@Override
	public IPreferenceStore preferences() {
		if (dDoc == null) {
			return GarmeDorPlugin.getDefault().getPreferenceStore();
		} else {
			return dDoc.preferences();
		}
	}

	@Override
	public Role role() {
		return role;
	}

	@Override
	public void setMergedUriInfo(UriInfo mergedUI) {
		this.mergedUI = mergedUI;
	}

	@Override
	public void setUriInfoError(Throwable t) {
		// Without a delta doc the error is dropped; otherwise it is stored and an event is fired
		// only when it differs from the current error.
		if (dDoc == null) {
			return;
		}

		UriInfo uriInfo = uriInfo();
		if (!ObjectUtil.areEqual(t, uriInfo.error())) {
			deltaDoc().updateUriInfo(role(), UriInfo.Field.ERROR, t);
			fireUriInfoChanged(DocBase.UriConst.ERROR);
		}
	}

	@Override
	public String toString() {
		return role + " " + getName();
	}

	@Override
	public UriInfo uriInfo() {
		if (dDoc == null) {
			return super.uriInfo();
		} else {
			return dDoc.uriInfo(role);
		}
	}

}
