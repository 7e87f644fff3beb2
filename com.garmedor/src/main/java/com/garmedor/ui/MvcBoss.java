/*
 * Singleton that builds compare documents and puts them into editors or views. Every public
 * createMvc variant funnels into the private createMvc, which works out the file type, opens a
 * view if none was given, cleans up the URIs, and then builds the document on a daemon thread.
 * Back on the UI thread, createVC either reuses the existing editor or view or opens a new one,
 * and then reports invalid URIs. The remaining methods open compare editors and views, save dirty
 * documents, and route document exceptions to the view that shows those documents.
 */
package com.garmedor.ui;

import com.garmedor.App;
import com.garmedor.DiffDoc;
import com.garmedor.DocFactory;
import com.garmedor.DocType;
import com.garmedor.IDiffDoc;
import com.garmedor.interfaces.IDoc;
import com.garmedor.IDocFactory;
import com.garmedor.PrefHelper;
import com.garmedor.PrefKey;
import com.garmedor.Role;
import com.garmedor.UriInfo;
import com.garmedor.UriInfoFactory;
import com.garmedor.interfaces.IMvcBoss;
import com.garmedor.internal.ui.DocWorkbenchAdapter;
import com.garmedor.internal.ui.WorkbenchPartAdapter;
import com.garmedor.resources.IResource;
import com.garmedor.sessions.ISession;
import com.garmedor.ui.actions.CompareFilesAction;
import com.norvabex.StringUtil;
import com.norvabex.io.ContentType;
import com.norvabex.io.FileType;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.Vector;

import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IReusableEditor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.AdaptableList;

public enum MvcBoss implements IMvcBoss {
	INSTANCE;

	/**
	 * A random start, increased for each new view, gives each CompareView instance its own
	 * secondary id; the int simply wraps on overflow.
	 */
	private int viewCounter = new Random().nextInt();

	private boolean alertInvalidUris(final DiffView dView, UriInfo[] uriInfos, UUID sessionId) {
		List<UriInfo> uriTriad = Arrays.asList(uriInfos);
		final boolean threeWay = (dView != null) ? dView.isThreeWay() : false;
		// Returns true only when an invalid URI exists and a view can show the alert; after
		// alerting, the document's URI errors are cleared and the chooser is refreshed from it.
		if (!Alerts.hasInvalidUri(uriTriad, threeWay)) {
			return false;
		}
		if (dView != null) {
			dView.controller().alerts().alertForInvalidUris(uriTriad, sessionId);
			final DiffDoc dDoc = dView.getInput();
			dDoc.clearUriInfoErrors();
			dView.uriChooserBoss().updateUriInfo(dDoc);
			return true;
		}
		return false;
	}

	private boolean alertResourceMismatch(final DiffView dView, IResource[] resources) {
		boolean same = true;
		List<String> uris = new LinkedList<String>();
		try {
			FileType fileType = null;
			// Null resources are skipped. The first kind and its URI are recorded, and the first
			// resource of a different kind adds its URI and stops the loop. The alert therefore
			// needs exactly two collected URIs; an IOException marks a mismatch but alerts only if
			// two were already collected.
			for (IResource resource : resources) {
				if (resource != null) {
					FileType _fileType = resource.isDirectory() ? FileType.FILE : FileType.FOLDER;
					if (fileType == null) {
						fileType = _fileType;
						uris.add(resource.getUri());
					} else if (fileType != _fileType) {
						same = false;
						uris.add(resource.getUri());
						break;
					}
				}
			}
		} catch (IOException e) {
			same = false;
		}
		if (!same && (uris.size() == 2)) {
			// Without a view, an empty text compare editor is opened just to carry the message;
			// true is returned even if that fails.
			final DiffView _dView = (dView == null) ? openEmptyTextDiffView() : dView;
			if (_dView != null) {
				final String msg = NLS.bind(UIMsg.Alerts_resourceMismatch, uris.get(0), uris.get(1));
				_dView.controller().alerts().showResourceMismatch(true, msg);
			}
			return true;
		}
		return false;
	}

	private boolean canReuseView(DocType oldType, DocType newType) {
		if (oldType == newType) {
			return true;
		}
		return false;
	}

	@Override
	public void createMvc(DiffView dView, boolean saveDirty, Role srcRole, Role dstRole, boolean forceThreeWay) {
		UriInfo[] uriInfos = dView.uriChooserBoss().uriInfos();
		IDiffDoc dDoc = dView.getInput();
		// The view's current URI choices, preferences and filters are reused; a null
		// enableStgEvents leaves storage events untouched.
		createMvc(uriInfos, dDoc.preferences(), dDoc.filtersId(), "", dView, saveDirty, null, srcRole, dstRole, forceThreeWay, null);
	}

	@Override
	public void createMvc(final ISession session) {
		DiffView dView = null;
		// A null view makes the private createMvc open a new one; the session id lets the file
		// type fall back to the session's type.
		createMvc(session.uriInfos(), session.preferences(), session.filtersId(), "", dView, false, session.id(), null, null, false, null);
	}

	@Override
	public void createMvc(final UriInfo[] uriInfos, IPreferenceStore prefs,
			final UUID filtersId, boolean forceThreeWay, String mergedUri,
			final boolean enableStgEvents) {
		createMvc(uriInfos, prefs, filtersId, mergedUri, null, false, null, null,
				null, forceThreeWay, enableStgEvents);
	}

	/**
	 * Returns the current input when the user declines to save dirty documents, and null when
	 * every URI is empty. Otherwise the document is built on a background thread, so the value
	 * returned is usually null; a non-null enableStgEvents is set on its resources once it is built.
	 */
	private IDiffDoc createMvc(final UriInfo[] uriInfos,
			IPreferenceStore prefStore,
			final UUID filtersId, String mergedUri, DiffView view,
			boolean saveDirty, UUID sessionId, Role newSrc, Role newDst, boolean forceThreeWay,
			final Boolean enableStgEvents) {
		UIUtil.closeIntro(null);
		// saveDirty needs a non-null view, since its input supplies the dirty documents.
		if (saveDirty) {
			// Check for potential loss of data if editors are dirty.
			if (!saveDirtyDocs(view.getInput().dirtyDocs(0), uriInfos)) {
				return view.getInput();
			}
		}

		// The file type is taken from the URIs first, then from the session, then from the view's
		// first triad (a structure type counts as FOLDER).
		FileType guessedType = UriInfoFactory.guessFileType(uriInfos);
		if (guessedType.isMissing() && (sessionId != null)) {
			ISession session = App.instance().sessionBoss().get(sessionId);
			if (session != null) {
				guessedType = session.type();
			}
		}
		if (guessedType.isMissing() && (view != null)) {
			final DocType docType = view.getInput().triadType(0);
			guessedType = docType.isStructure() ? FileType.FOLDER : FileType.FILE;
		}
		if (view == null) {
			// A missing type opens a text compare editor, not a folder view.
			view = guessedType.isFolder() ? showCompareView(
					null, null) : openCompareEditor(ContentType.TEXT);
			if (sessionId != null) {
				view.getInput().setSessionId(sessionId);
			}
		}
		final DiffView dView = view;
		final FileType fileType = guessedType;
		UriInfoFactory.makeUriInfosSafe(uriInfos, fileType);
		UriInfoFactory.replaceDisplayWithEmptyUris(uriInfos);
		// The emptiness check runs after the two normalizing calls, so a URI they blank out does
		// not count.
		boolean noUri = true;
		for (UriInfo uriInfo : uriInfos) {
			if (!StringUtil.isEmpty(uriInfo.uri())) {
				noUri = false;
				break;
			}
		}
		if (noUri) {
			return null;
		}

		// Swap the uris of the new source and destination roles
		if ((newSrc != null) && (newDst != null)) {
			// The two entries trade places; for example, roles with index 0 and 2 swap the first
			// and third URI.
			final int newSrcIx = newSrc.index();
			final int newDstIx = newDst.index();
			UriInfo swap = uriInfos[newSrcIx];
			uriInfos[newSrcIx] = uriInfos[newDstIx];
			uriInfos[newDstIx] = swap;
		}

		if (prefStore == null) {
			prefStore = PrefHelper.createSessionPrefs();
		}
		final IPreferenceStore prefs = prefStore;
		// These values are read on the UI thread before the worker starts; Display.getCurrent()
		// would return null on the worker thread, so the display is captured here.
		final boolean followLinks = prefStore.getBoolean(PrefKey.C_FOLLOW_SYMLINKS.toString());
		final Display display = Display.getCurrent();
		// A one-element array lets the worker hand its result out of the anonymous class.
		final IDiffDoc dDoc[] = new DiffDoc[1];
		final IResource[] resources = new IResource[Role.count()];
		final Thread thread = new Thread() {
			public void run() {
				final IDocFactory[] factories = DocFactory.getFactories(uriInfos, resources, followLinks,
						fileType);
				// The resources array is passed to getFactories, then read here for the mismatch
				// check and later by the builder.
				if (alertResourceMismatch(dView, resources)) {
					return;
				}
				ContentType cType = UriInfoFactory.guessContentType(uriInfos);
				if (cType.isUnknown()) {
					cType = (fileType == FileType.FOLDER) ? ContentType.FOLDER
							: ContentType.TEXT;
				}
				// Reuse session ID if previously assigned.
				final IDiffDoc existingDoc = dView.getInput();
				final UUID dDocSessionId = (existingDoc != null) ? existingDoc
						.getSessionId() : null;
				final UriInfo aUriInfo = uriInfos[Role.ANCESTOR.index()];
				
				// force a 3-way diff if the ancestor uri is non-empty and not in error
				final boolean threeWay = forceThreeWay || (!aUriInfo.isEmpty() && !aUriInfo.hasError());
				
				final DiffDoc.Builder builder = new DiffDoc.Builder()
						.contentType(cType).factories(factories)
						.resources(resources).uriInfos(uriInfos)
						.preferences(prefs).filtersId(filtersId)
						.sessionId(dDocSessionId)
						.forceThreeWay(threeWay)
						.mergedUri(mergedUri);
				dDoc[0] = factories[0].createDiffDoc(builder);
				// Only the documents of the first triad get the storage-event setting.
				if (enableStgEvents != null) {
					Collection<IDoc> docs = dDoc[0].triad(0).values();
					for (final IDoc doc : docs) {
						final IResource resource = doc.resource();
						if (resource != null) {
							resource.enableStorageEvents(enableStgEvents);
						}
					}
				}
				// The display is checked again inside the runnable because it may be disposed
				// before asyncExec runs it.
				if (!display.isDisposed()) {
					display.asyncExec(new Runnable() {
						public void run() {
							if (!display.isDisposed()) {
								createVC(dView, fileType, dDoc[0], uriInfos);
							}
						}
					});
				}
			}
		};
		// As a daemon thread, the worker does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
		return dDoc[0];
	}

	private void createVC(DiffView dView, FileType triadType, IDiffDoc dDoc, UriInfo[] uriInfos) {
		// An empty document falls back to FOLDER or TEXT from the file type; a MISSING type leaves
		// it null, so the editor path is taken but no new editor opens.
		final DocType docType = (dDoc.triadCount() > 0) ? dDoc.triadType(0) : null;
		DocType _docType = docType;
		if ((docType == null) && (triadType != FileType.MISSING)) {
			_docType = (triadType == FileType.FOLDER) ? DocType.FOLDER : DocType.TEXT;
		}
		DiffView _dView = dView;
		if ((_docType != null) && _docType.isStructure()) {
			// The given view is reused only when it is already a structure view; otherwise a new
			// CompareView is shown.
			_dView = showCompareView(dDoc, dView.isStructView() ? dView : null);
		} else {
			IWorkbenchPart part = (dView != null) ? UIUtil
					.workbenchPartFromDiffView(dView, false, null) : null;
			IReusableEditor reusableEditor = null;
			if (dView != null) {
				// A CompareEditor is itself reusable, while a CompareView supplies one through its
				// adapter.
				if (part instanceof CompareEditor) {
					reusableEditor = (IReusableEditor) part;
				} else if (part instanceof CompareView) {
					reusableEditor = (IReusableEditor) part
							.getAdapter(IReusableEditor.class);
				}
			}
			// Reuse happens only when the old and new document types are identical.
			if ((reusableEditor != null)
					&& canReuseView(dView.triadType(), _docType)) {
				reusableEditor.setInput((IEditorInput) dDoc);
				reusableEditor.setFocus();
			} else {
				if (triadType != FileType.MISSING) {
					final IEditorPart editor = openCompareEditor(dDoc, false);
					if (reusableEditor != null) {
						final IDiffDoc oldDoc = dView.getInput();
						// An old editor whose document is empty is closed once the new editor is
						// open, so no blank editor is left behind.
						if (oldDoc.isEmpty()) {
							final IWorkbenchWindow window = UIUtil
									.getActiveWindow();
							final IWorkbenchPage page = window.getActivePage();
							if (page != null) {
								page.closeEditor(reusableEditor, true);
							}
						}
					}
					if (editor != null) {
						_dView = (DiffView) ((CompareEditor) editor)
								.getMultiViewer().getViewer(0, true);
					}
				}
			}
		}


		// The alert goes to whichever view now shows the document, so a newly opened editor gets
		// it rather than the old view.
		alertInvalidUris(_dView, uriInfos, dDoc.getSessionId());
	}

	public IDiffDoc getActiveDiffDoc(IWorkbenchWindow window) {
		if (window == null) {
			window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		}
		// The active editor comes from the window found above.
		final IEditorPart part = getActiveEditor(window);
		// Focuses the active editor as a side effect; returns null unless it is a reusable editor
		// whose input is a diff document.
		if (part instanceof IReusableEditor) {
			IEditorInput input = part.getEditorInput();
			part.setFocus();
			return ((input instanceof IDiffDoc) ? (IDiffDoc) input : null);
		}
		return null;
	}

	public IEditorPart getActiveEditor(IWorkbenchWindow window) {
		if (window == null) {
			window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		}
		final IWorkbenchPage page = window.getActivePage();
		return (page != null) ? page.getActiveEditor() : null;
	}

	@Override
	public void handleDocException(final IDoc doc, Exception ex) {
		final Map<IDoc, Exception> doc2ex = new HashMap<IDoc, Exception>();
		doc2ex.put(doc, ex);
		handleDocExceptions(doc2ex);
	}

	private boolean handleDocExceptions(IWorkbenchPart part,
			Map<IDoc, Exception> doc2exAll) {
		// Matched entries are removed from the caller's map, which lets the outer loop stop once
		// all are handled. Only the first triad with matches is alerted before returning true.
		final WorkbenchPartAdapter adapter = (WorkbenchPartAdapter) part
				.getAdapter(WorkbenchPartAdapter.class);
		if (adapter == null) {
			return false;
		}
		final DiffDoc dDoc = (DiffDoc) adapter.getEditorInput();
		if (dDoc == null) {
			return false;
		}
		final int triadCount = dDoc.triadCount();
		for (int triadIx = 0; triadIx < triadCount; triadIx++) {
			final Collection<IDoc> docs = dDoc.triad(triadIx).values();
			final Map<IDoc, Exception> doc2ex = new HashMap<IDoc, Exception>(docs.size());
			for (final IDoc doc : docs) {
				final Exception ex = doc2exAll.remove(doc);
				if (ex != null) {
					doc2ex.put(doc, ex);
				}
			}
			if (!doc2ex.isEmpty()) {
				final DiffView dView = (DiffView) adapter
						.getMultiViewer().getViewer(triadIx, true);
				dView.controller().alerts().showDocException(true, doc2ex);
				return true;
			}
		}
		return false;
	}

	@Override
	public void handleDocExceptions(final Map<IDoc, Exception> doc2ex) {
		// Find view that contains document and show exception.
		for (final IEditorPart editor : UIUtil.getAllEditors()) {
			if (handleDocExceptions(editor, doc2ex)) {
				// Editors that match nothing leave the map unchanged, so the search continues
				// across all open editors until the map is empty.
				if (doc2ex.isEmpty()) {
					break;
				}
			}
		}

	}

	@Override
	public DiffView openCompareEditor(ContentType cType) {
		// An empty document with only a content type is always opened in a new editor, and its
		// first viewer is returned.
		final IDiffDoc dDoc = new DiffDoc.Builder().contentType(cType).build();
		final IEditorPart editor = openCompareEditor(dDoc, false);
		final DiffView dView = (DiffView) ((CompareEditor) editor)
				.getMultiViewer().getViewer(0, true);
		return dView;
	}

	@Override
	public IEditorPart openCompareEditor(IDiffDoc dDoc, boolean reuseActive) {
		assert (dDoc != null);
		try {
			final IWorkbenchWindow window = PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow();
			final IWorkbenchPage page = window.getActivePage();
			// When reuse is asked for and the active part is a reusable editor, it receives the
			// document instead of a new editor being opened.
			if (reuseActive) {
				final IWorkbenchPart part = page.getActivePart();
				if (part instanceof IEditorPart) {
					final IEditorPart editor = (IEditorPart) part;
					if (editor instanceof IReusableEditor) {
						((IReusableEditor) editor).setInput((IEditorInput) dDoc);
						editor.setFocus();
						return editor;
					}
				}
			}

			// Create new editor
			final IEditorPart editor = page.openEditor((IEditorInput) dDoc,
					CompareEditor.ID);
			// Focus is set synchronously on the active shell's display, and only while the
			// editor's control still exists.
			UIUtil.getActiveWindowShell().getDisplay().syncExec(new Runnable() {
				public void run() {
					if (editor instanceof CompareEditor) {

						// Only focus the editor while its control is alive.
						final Control ctl = ((CompareEditor) editor)
								.getControl();
						if ((ctl != null) && !ctl.isDisposed()) {
							editor.setFocus();
						}
					}
				}
			});
			return editor;
		} catch (final PartInitException e) {
			ErrorDialog.openError(null, null,
					UIMsg.MvcBoss_errOpenFileComparison, e.getStatus());
			return null;
		}
	}

	/** Open generic DiffView without inputs. */
	private DiffView openEmptyTextDiffView() {
		DiffView _dView = null;
		final IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		// The compare-files action is expected to open and activate a CompareEditor; if the active
		// part is anything else, null is returned.
		CompareFilesAction.compareFiles(window);
		final IWorkbenchPage page = window.getActivePage();
		final IWorkbenchPart part = page.getActivePart();
		if (part instanceof CompareEditor) {
			_dView = (DiffView) ((CompareEditor) part).getMultiViewer().getViewer(0, true);
		}
		return _dView;
	}

	@Override
	public boolean saveDirtyDocs(final Map<Role, IDoc> docs, UriInfo[] uriInfos) {
		final AdaptableList docInfos = new AdaptableList();
		List<Role> urisToUpdate = new Vector<Role>(Role.count());
		for (final Map.Entry<Role, IDoc> entry : docs.entrySet()) {
			docInfos.add(new DocWorkbenchAdapter(entry.getValue()));
			urisToUpdate.add(entry.getKey());
		}
		// URI infos are updated only when the save succeeds; when it is declined or fails, the
		// caller keeps the current input.
		boolean saved = DiffDoc.saveDirtyDocs(docInfos);
		if (saved) {
			// Triad components have changed since we saved, so update URI
			// info objects.
			for (final Role role : urisToUpdate) {
				uriInfos[role.index()] = uriInfos[role.index()].cloneUpdateException(null);
			}
		}
		return saved;
	}
	
	@Override
	public DiffView showCompareView(IDiffDoc dDoc, DiffView dView) {
		try {
			Object o = null;
			if (dView == null) {
				final IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				final IWorkbenchPage page = window.getActivePage();
				// A new secondary id lets several CompareView instances stay open side by side.
				final String secondaryId = Integer.toString(viewCounter++);
				// Create new view
				o = page.showView(CompareView.ID, secondaryId, IWorkbenchPage.VIEW_ACTIVATE);
			} else {
				o = UIUtil.workbenchPartFromDiffView(dView, true, null);
			}
			if (o != null) {
				final WorkbenchPartAdapter a = (WorkbenchPartAdapter) ((IWorkbenchPart) o).getAdapter(WorkbenchPartAdapter.class);
				if (dDoc != null) {
					// With a null document, the part is only focused and keeps its current input.
					a.init(null, (IEditorInput) dDoc);
				}
				a.setFocus();
				if (dView == null) {
					// A newly shown view returns its first viewer; a given view is returned
					// unchanged.
					dView = (DiffView) a.getMultiViewer().getViewer(0, true);
				}
			}
			return dView;
		} catch (final PartInitException ex) {
			ErrorDialog.openError(null, null, UIMsg.MvcBoss_errOpenFolderComparison, ex.getStatus());
			return null;
		}
	}
}
