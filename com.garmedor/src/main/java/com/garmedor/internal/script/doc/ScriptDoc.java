package com.garmedor.internal.script.doc;

import com.garmedor.App;
import com.garmedor.DocBase;
import com.garmedor.DocType;
import com.garmedor.IPersistable;
import com.garmedor.IScriptRunner;
import com.garmedor.IStreamContentAccessor;
import com.garmedor.ImageCache;
import com.garmedor.ImageConst;
import com.garmedor.Msg;
import com.garmedor.NotifyUtil;
import com.garmedor.Pre;
import com.garmedor.PrefUtil;
import com.garmedor.SaveAs;
import com.garmedor.StateBoss;
import com.garmedor.UriInfo;
import com.garmedor.UriInfoUtil;
import com.garmedor.interfaces.IScriptBoss;
import com.garmedor.interfaces.IScriptDoc;
import com.garmedor.resources.IPersistableResource;
import com.garmedor.resources.IResource;
import com.garmedor.resources.IResourceFactory;
import com.garmedor.resources.ResourceFactory;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.UiUtil;
import com.garmedor.ui.dialogs.FileDialogEx;
import com.garmedor.ui.dialogs.ILocalResourceDialog;
import com.garmedor.ui.dialogs.IResourceDialog;
import com.norvabex.ObjectUtil;
import com.norvabex.StringUtil;
import com.norvabex.interfaces.IJsonState;
import com.norvabex.io.IByteSequence;
import com.norvabex.io.StorageEvent;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

@SuppressWarnings("restriction")
public class ScriptDoc extends DocBase implements IScriptDoc, IPersistable,
		IEditorInput, IStreamContentAccessor, IJsonState {
	private static final Logger LOG = LoggerFactory.getLogger(ScriptDoc.class);
	private static IScriptBoss sBoss = App.instance().scriptBoss();

	private IDocument document;
	private int hashCode;
	private boolean hasOpenView;
	private String initialContent = "";
	private boolean modified;

	private final IDocumentListener onDocument = new IDocumentListener() {
		@Override
		public void documentChanged(DocumentEvent event) {
			// Compares against the whole baseline rather than counting edits, so typing a change
			// and then undoing it by hand clears the modified flag again.
			setModified(!document().get().equals(initialContent));
		}

		@Override
		public void documentAboutToBeChanged(DocumentEvent event) {
		}
	};

	private long timeCreated;
	private long timeOpened;
	private UriInfo uriInfo;

	public ScriptDoc() {
		timeCreated = timeOpened = System.currentTimeMillis();
		uriInfo = super.uriInfo();
	}

	/**
	 * Reads the session entry written by toJson; any key may be missing, so missing times stay 0
	 * and hasOpenView stays false. Unknown keys are skipped so newer entries still load.
	 */
	public ScriptDoc(JsonReader jr) throws IOException {
		jr.beginObject();
		while (jr.hasNext()) {
			String key = jr.nextName();
			if (key.equals("op")) {
				hasOpenView = jr.nextBoolean();
			} else if (key.equals("io")) {
				uriInfo = UriInfoUtil.readUriInfo(jr);
			} else if (key.equals("dt")) {
				timeCreated = jr.nextLong();
			} else if (key.equals("lo")
					|| (StateBoss.is(Pre.V_21) && key.equals("lat"))) {
				timeOpened = jr.nextLong();
			} else {
				if (LOG.isWarnEnabled()) {
					LOG.warn("Unknown JSON key: " + key);
				}
				// Skip value of unknown key
				jr.skipValue();
			}
		}
		jr.endObject();
	}

	@Override
	public void clear() {
		if (document != null)
			document.set("");
		initialContent = "";
		modified = false;

		super.clear();
	}

	@Override
	public int compareTo(IScriptDoc other) {
		// Newest first: a later open time sorts before an earlier one, then creation time decides,
		// then the URI. The cast assumes the other doc is also a ScriptDoc.
		long timeDelta = timeOpened - other.getTimeLastOpened();
		if (timeDelta == 0) {
			timeDelta = timeCreated - other.getTimeCreated();
		}
		if (timeDelta == 0) {
			return uriInfo().uri().compareTo(((ScriptDoc) other).uriInfo().uri());
		}
		// The delta is only compared with zero, so a long difference never has to fit in an int.
		return (timeDelta > 0) ? -1 : 1;
	}

	/**
	 * For resources which are not writable, or when forced, the user is asked
	 * to confirm the overwriting.
	 * 
	 * @param fileName
	 *            Name shown in the confirmation dialog.
	 * @param forcePrompt
	 *            Whether to ask even if the resource is writable.
	 * @return true if saving may go on.
	 */
	private boolean confirmFileOverwrite(String fileName, boolean forcePrompt) {
		if (!forcePrompt && isWritable())
			return true;

		Shell shell = UiUtil.getActiveWindowShell();

		MessageBox msgBox = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES
				| SWT.NO);
		msgBox.setText(UIMsg.DiffView_ResourceAttrDlgBox_title);
		msgBox.setMessage(NLS.bind(UIMsg.DiffView_ResourceAttrDlgBox_msg,
				fileName));
		if (msgBox.open() == SWT.YES)
			return true;

		return false;
	}

	public void dispose() {
		try {
			if (document != null) {
				document.removeDocumentListener(onDocument);
				document = null;
			}
		} finally {
			super.dispose();
		}
	}

	@Override
	public DocType docType() {
		return DocType.SCRIPT;
	}

	/**
	 * Created on first access; loading happens before the listener is added, so the initial load
	 * does not mark the doc modified.
	 */
	public IDocument document() {
		if (document == null) {
			document = new Document();
			doLoad(null, new NullProgressMonitor());
			document.addDocumentListener(onDocument);
		}

		return document;
	}

	@Override
	public void doLoad(String uri, IProgressMonitor pm) {
		// Simple resource, so one URI is enough.
		// Both the Doc resource and its info are kept in sync.
		if (uri != null) {
			// A given URI replaces the stored one, so the resource and the uriInfo keep pointing
			// at the same location.
			uriInfo = uriInfo.cloneUpdateUri(uri, false);
		} else {
			uri = uriInfo.uri();
		}

		try {
			if (!hasResource()) {
				setResource(ResourceFactory.staticCreateResource(uriInfo, false, false));
			}

			// An empty URI stands for an unsaved doc, so nothing is read and the document stays
			// empty.
			if (!StringUtil.isEmpty(uri)) {
				IByteSequence bytes = ((IPersistableResource) resource())
						.load(uri, pm);
				initialize(bytes.toString());
			}
		} catch (IOException ex) {
			// The error is kept on the uriInfo, so a later save asks for a location instead of
			// overwriting the file that could not be read.
			LOG.error("Loading failed: " + uri, ex);
			uriInfo = uriInfo.cloneUpdateError(ex);
		}
	}

	@Override
	public boolean doSave(IProgressMonitor pm) throws IOException {
		if (!isModified())
			return false;

		return save(pm, false, SaveAs.PRESERVE);
	}

	@Override
	public boolean doSave(UriInfo uriInfo, IProgressMonitor pm)
			throws IOException {
		String content = document().get();

		byte[] bytes = content.getBytes();
		bytes = content.getBytes();
		saveByteResourceOpt(uriInfo, bytes, pm);

		// When no resource exists yet, the doc counts as a new file and a changed line ending
		// alone does not fire an event.
		setUriInfo(uriInfo, !hasResource());
		// The saved text becomes the new baseline, which clears the modified flag.
		initialize(content);

		// After a new resource has been saved, the document's title is newly determined.
		getName();

		return true;
	}

	@Override
	public boolean doSaveAs(SaveAs where) throws IOException {
		return save(new NullProgressMonitor(), true, where);
	}
	
	@Override
	public boolean exists() {
		// Always false, so the workbench never treats this input as restorable by itself; session
		// state goes through toJson instead.
		return false;
	}

	protected void fireReadOnlyPropertyChanged(boolean oldValue, boolean newValue) {
		if (newValue != oldValue) {
			NotifyUtil.firePropertyChange(
					getListeners(),
					new PropertyChangeEvent(this, "READ_ONLY", Boolean.valueOf(oldValue), Boolean
							.valueOf(newValue)));
		}
	}

	@Override
	protected void fireStoragePropertyChanged(StorageEvent event) {
		NotifyUtil.firePropertyChange(getListeners(),
				new PropertyChangeEvent(this, "STORAGE", null,
						event));
	}

	@Override
	public void fromJson(JsonReader jr) throws IOException {
	}

	@Override
	@SuppressWarnings({ "unchecked" })
	public <T> T getAdapter(Class<T> adapter) {
		if (IDocument.class.equals(adapter))
			return (T) document();

		return null;
	}

	@Override
	public InputStream getContents() throws IOException {
		// Uses the platform default charset, the same as doSave, so both produce the same bytes.
		return new ByteArrayInputStream(document().get().getBytes());
	}

	@Override
	public boolean getHasOpenView() {
		return hasOpenView;
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return ImageCache.getImageDescriptor(ImageConst.SCRIPT_FILE());
	}

	public long getLastAccessTime() {
		return timeOpened;
	}

	@Override
	public IPersistableElement getPersistable() {
		return null;
	}

	@Override
	public long getTimeCreated() {
		return timeCreated;
	}

	@Override
	public long getTimeLastOpened() {
		return timeOpened;
	}

	@Override
	public String getToolTipText() {
		String text = uriInfo().uri();
		if (text.isEmpty())
			text = getName();
		return text;
	}

	/**
	 * Uses only the creation time, open time and uriInfo, so the content never affects the hash.
	 */
	private int computeHashCode() {
		int result = 0;

		result = 31 * result + (int) (timeCreated ^ (timeCreated >>> 32));
		result = 31 * result + (int) (timeOpened ^ (timeOpened >>> 32));
		result = 31 * result + uriInfo.hashCode();

		return result;
	}

	@Override
	public int hashCode() {
		int result = hashCode;
		// A cached 0 counts as not computed yet; if the real hash is 0 it is recomputed on every
		// call. The cache is not cleared when the times or uriInfo change later.
		if (result == 0) {
			result = computeHashCode();
			hashCode = result;
		}
		return result;
	}

	public void initialize(String content) {
		// document() creates and loads the document when it does not exist yet, so the later reads
		// of the field are non-null.
		if (document() != null && content != null) {
			// The length check avoids building the full text string when the sizes already differ;
			// setting only on a real change avoids needless change events.
			if (document.getLength() != content.length()
					|| !document.get().equals(content)) {
				document.set(content);
			}
		}

		initialContent = content;
		setModified(false);
	}

	@Override
	public boolean isModified() {
		return modified;
	}

	@Override
	public IPreferenceStore preferences() {
		return PrefUtil.getGlobalPrefs();
	}

	private UriInfo prepareForSaving(boolean saveAs, SaveAs where) throws IOException {
		String name = getName();
		if (name != null) {
			UriInfo uriInfo = uriInfo();
			if (name.equals(uriInfo.uri())) {
				name = uriInfo.uri();
			}
		}

		// A resource deleted from outside, or one that could not be read, turns a normal save into
		// Save As.
		if (uriInfo().hasError() || hasResource()
				&& !resource().factory().resourceExists(uriInfo())) {
			// The resource no longer holds this doc's text, so the user is asked for a save location.
			saveAs = true;
		}

		if (!saveAs && !confirmFileOverwrite(getName(), false))
			return null;

		// Without a resource or on Save As, the user is asked for the save location.
		UriInfo uriInfo;
		IResource resource = resource();
		if (resource == null || saveAs) {
			uriInfo = showSaveDialog(uriInfo(), where);
			if (uriInfo == null)
				return null;

			IResource newResource = null;
			try {
				// The old resource is detached while the new one is created; the finally block
				// puts it back if the user declines or nothing usable results.
				setResource(null);
				// A creation failure reaches the caller, which shows it; the finally block puts the
				// previous resource back.
				newResource = ResourceFactory.staticCreateResource(uriInfo, true, false);
				if (newResource == null || newResource.isWritable()
						|| confirmFileOverwrite(newResource.getName(), true)) {
					return uriInfo;
				}
				newResource = null;
			} finally {
				// Restore the previous resource if no new one is taken
				if (newResource == null)
					newResource = resource;
				setResource(newResource);
			}

			return null;
		}

		uriInfo = uriInfo();
		return uriInfo;
	}

	@Override
	public void reduceToSession() {
	}

	public void runScript() {
		runScriptWithParameters(null, null);
	}

	/**
	 * Executes the content of the underlying Doc resource. A prepared source and
	 * parameters can be passed additionally.
	 * <p>
	 * Workflow parameters are passed for the current run only and are cleared
	 * afterwards.
	 * 
	 * @param preparedSource
	 *            Source code passed explicitly, or null, in which case the
	 *            document text is used unchanged.
	 * @param workflowParams
	 *            Parameters passed only for the current invocation, or null.
	 */
	public void runScriptWithParameters(String preparedSource,
			Map<String, String> workflowParams) {
		IScriptRunner runner = sBoss.runner("application/javascript");
		try {
			// Pending changes are saved before the run.
			if (hasResource() && isModified()) {
				save(new NullProgressMonitor(), false, SaveAs.PRESERVE);
			}

			runner.setCurrentScriptName(getName());
			if (workflowParams != null && !workflowParams.isEmpty()) {
				runner.setWorkflowParameters(workflowParams);
			}
			String script = (preparedSource != null) ? preparedSource : document().get();
			runner.evaluate(script);
		} catch (Throwable ex) {
			// evaluate returns at once and the run clears the parameters when it ends; when the
			// run never started they are cleared here, so they never leak into the next one.
			runner.clearWorkflowParameters();
			UiUtil.showError(ex.getLocalizedMessage());
		}
	}

	private boolean save(IProgressMonitor pm, boolean saveAs, SaveAs where) throws IOException {
		UriInfo uriInfo = prepareForSaving(saveAs, where);
		if (uriInfo == null) {
			return false; // Abort operation if no save location is given.
		}

		return doSave(uriInfo, pm);
	}

	@Override
	public void setHasOpenView(boolean hasOpenView) {
		this.hasOpenView = hasOpenView;
	}
	
	public void setModified(boolean modified) {
		final boolean oldValue = this.modified;
		this.modified = modified;
		firePropertyChanged("MODIFIED", oldValue, modified);
	}

	public void setTimeLastOpened(long time) {
		timeOpened = time;
	}

	private void setUriInfo(UriInfo uriInfo, boolean newFile) {
		final UriInfo newValue = uriInfo;
		final UriInfo oldValue = uriInfo();
		// Without a resource, URIs are compared case-sensitively.
		final boolean caseSensitive = hasResource() ? resource().factory().isCaseSensitive()
				: true;
		final boolean sameUri = caseSensitive ? oldValue.uri().equals(newValue.uri())
				: oldValue.uri().equalsIgnoreCase(newValue.uri());
		final boolean sameEnding = newFile ? true : ObjectUtil.areEqual(oldValue.lineEnding(), newValue
				.lineEnding());

		if (sameUri && sameEnding)
			return;

		this.uriInfo = uriInfo;
		String changed = "";
		// Same URI with a different line ending reports LINE_ENDING; any URI change, or any change
		// to a new file, reports URI.
		if (!newFile && sameUri) {
			if (!sameEnding)
				changed = "LINE_ENDING";
		} else {
			changed = "URI";
		}

		if (!StringUtil.isEmpty(changed)) {
			fireUriInfoChanged(changed);
		}
	}

	private UriInfo showSaveDialog(UriInfo uriInfo, SaveAs where) {
		final IResourceFactory factory;
		// PRESERVE keeps the current resource's factory when there is one; otherwise REMOTE picks
		// the VFS factory and anything else picks the local one.
		if (where == SaveAs.PRESERVE &&hasResource()) {
			factory = resource().factory();
		} else {
			factory = ResourceFactory
				.getFactory(where == SaveAs.REMOTE ? "com.garmedor.vfs.vfsResourceFactory" :
						"com.garmedor.localResourceFactory");
		}

		IPreferenceStore prefs = preferences();
		IResourceDialog dlg = factory.createResourceWindow(null, true, false, "", prefs, uriInfo);
		if (factory.isLocal()) {
			// The cast assumes local factories always create ILocalResourceDialog windows.
			ILocalResourceDialog dlgLocal = (ILocalResourceDialog) dlg; 
			dlgLocal.setFilterPath(FileDialogEx.chooseFilterPath(uriInfo, "", prefs));
			dlgLocal.setFilterExtensions(new String[] {
					UIMsg.LoadScriptAction_scriptFiles_extension,
					Msg.Common_allFiles_extension});
			dlgLocal.setFilterNames(new String[] {
					UIMsg.LoadScriptAction_scriptFiles_name,
					Msg.Common_allFiles_name});
		}

		// Returns null when the user cancels, which aborts the save.
		uriInfo = dlg.show();
		return uriInfo;
	}

	@Override
	public void toJson(JsonWriter jw) throws IOException {
		// Docs without a resource write nothing, so unsaved docs are left out of the session.
		if (!hasResource())
			return;

		jw.beginObject();
		jw.name("dt").value(timeCreated);
		jw.name("lo").value(timeOpened);
		// Writes "op" only when true; a missing key reads back as false.
		if (hasOpenView) {
			jw.name("op").value(hasOpenView);
		}
		jw.name("io");
		uriInfo.toJson(jw);
		jw.endObject();
	}

	@Override
	public UriInfo uriInfo() {
		return uriInfo;
	}
}
