package com.garmedor.ui;

import com.garmedor.DiffDoc;
import com.garmedor.IDiffDoc;
import com.garmedor.interfaces.IDoc;
import com.garmedor.internal.ui.DocWorkbenchAdapter;

import java.util.Collection;

import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.AdaptableList;

public final class CompareEditorUtil {
	/** Saves the specified dirty editor. */
	public static boolean save(IEditorPart saveablePart) {
		// Wraps the single part in an array so one save path handles both cases.
		return saveDirtyEditors(new IEditorPart[] { saveablePart });
	}

	/** Saves the specified dirty editors. */
	public static boolean saveDirtyEditors(IEditorPart[] editors) {
		// Save modified documents in each editor.
		// Assume that editors have been filtered such that they all
		// contain dirty input.
		final int nParts = editors.length;
		// An empty array means nothing is dirty, which counts as a successful save.
		if (nParts <= 0)
			return true;

		final AdaptableList docInfos = new AdaptableList();
		for (int partIx = 0; partIx < nParts; partIx++) {
			final IEditorPart part = editors[partIx];
			assert (part.isDirty());

			final IEditorInput editorInput = part.getEditorInput();
			// A part whose input is not an IDiffDoc is skipped; the other parts are still
			// collected and saved.
			if (!(editorInput instanceof IDiffDoc))
				continue; // nop

			final IDiffDoc dDoc = (IDiffDoc)part.getEditorInput();
			if (dDoc != null) {
				// Only dirty documents are collected, each wrapped so the save step can treat it
				// as a workbench element.
				final Collection<IDoc> docs = dDoc.dirtyDocs(0).values();
				for (IDoc doc: docs) {
					docInfos.add(new DocWorkbenchAdapter(doc));
				}
			} else {
				// Only reachable if a second call to getEditorInput returns null after the
				// instanceof check passed.
				docInfos.add(part);
			}
		}

		// All documents from all parts go to one save call, and its result is the result of this
		// method.
		return DiffDoc.saveDirtyDocs(docInfos);
	}

	/**
	 * Saves the dirty editors for the referenced workbench window.
	 * If no window is given, the active workbench window is used.
	 */
	public static boolean saveDirtyEditors(IWorkbenchWindow window) {
		// A null window falls back to the active window, which can itself be null when no window
		// is active.
		if(window == null)
			window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();

		IEditorPart[] allEditors = new IEditorPart[0];
		IWorkbenchPage[] pages = window.getPages();
		// Dirty editors from every page are concatenated in page order; each page grows the array
		// by copying, so with p pages the copies run p times.
		for (int pageIndex = 0; pageIndex < pages.length; pageIndex++) {
			IWorkbenchPage page = pages[pageIndex];
			IEditorPart[] pageEditors = page.getDirtyEditors();
			IEditorPart[] tempEditors =
				new IEditorPart[allEditors.length + pageEditors.length];
			System.arraycopy(allEditors, 0, tempEditors, 0, allEditors.length);
			System.arraycopy(pageEditors, 0, tempEditors, allEditors.length, pageEditors.length);
			allEditors = tempEditors;
		}
		return saveDirtyEditors(allEditors);
	}

	// Prevent instantiation.
	private CompareEditorUtil() {
	}

}
