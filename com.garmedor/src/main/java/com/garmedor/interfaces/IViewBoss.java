package com.garmedor.interfaces;

import com.garmedor.CompareMode;
import com.garmedor.PdfCompareMode;
import com.garmedor.UriInfo;
import com.garmedor.script.Role;
import com.garmedor.ui.DeltaView;
import com.norvabex.io.ContentType;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;

public interface IViewBoss {

	/**
	 * Per-role URI infos come as a map, while rightUriInfo is passed separately; pinned and
	 * isHistorical are flags on the created view.
	 */
	DeltaView createDocView(Map<Role, UriInfo> viewUriInfos, IPreferenceStore viewPrefs, UUID docId,
			boolean syncWithFolders, UriInfo rightUriInfo, boolean pinned, boolean isHistorical);

	/**
	 * Opens a compare editor for the given content type.
	 * 
	 * @param type the content type
	 * @return the opened view
	 */
	DeltaView openCompareEditor(ContentType type);

	/**
	 * Opens a compare editor for the given doc model.
	 * 
	 * @param doc the doc to open
	 * @return the editor part
	 */
	IEditorPart openCompareEditor(IDeltaDoc doc, DeltaView diffDocView);

	void partClosed(IWorkbenchPart workbenchPart);

	/**
	 * Prompts the user to save the dirty docs, whichever docs they are.
	 * 
	 * @return true if saved, false otherwise
	 */
	boolean saveDirtyDocs(Map<Role, IDoc> docs, Map<Role, UriInfo> uriInfos);

	void setActiveWorkbenchPart(IWorkbenchPart activePart);

	/**
	 * Shows the doc in the given view and returns the view used.
	 */
	DeltaView showCompareView(IDeltaDoc doc, DeltaView view);

	/**
	 * Views the doc with the given diff, using the given doc rendering map. Note that all diff
	 * models in the diff doc will have its existing rendering detached from it and cached,
	 * overwritten with the given doc rendering map.
	 */
	void viewDoc(DeltaView diffDocView, boolean overwrite, Role oldLeftRole, Role oldRightRole, boolean isHistorical, boolean detachReplacedRoles);
	
	/**
	 * Re-renders the given diff doc view using the given compare mode.
	 * 
	 * @param diffDocView the diff doc view to re-render
	 * @param compareMode the compare mode to switch to
	 */
	void switchCompareMode(DeltaView diffDocView, CompareMode compareMode);

	/**
	 * Re-renders the given PDF diff doc view as pages or as text.
	 */
	void switchPdfCompareMode(DeltaView view, PdfCompareMode mode);

	/**
	 * Opens the given doc; replaceCurrentIfMatch decides what happens when a view already matches
	 * it.
	 */
	void viewDoc(final IDeltaDoc diffDoc, boolean replaceCurrentIfMatch);

	/**
	 * The callback is handed the DeltaView that shows the doc.
	 */
	void viewDoc(final IDeltaDoc deltaDoc, boolean showSourcePanel, Consumer<DeltaView> callback);

	/**
	 * All views currently on the doc with this ID, as returned by IDeltaDoc.getId.
	 */
	List<DeltaView> viewsOnDoc(UUID docId);

}
