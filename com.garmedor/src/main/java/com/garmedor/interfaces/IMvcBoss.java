/*
 * Declares the operations that create compare views from an existing view, a saved session or a
 * set of URIs. It also opens compare editors and views for a diff document. It reports document
 * exceptions one at a time or as a map keyed by document. It saves the dirty documents keyed by
 * role, together with the recent URIs.
 */
package com.garmedor.interfaces;

import com.garmedor.IDiffDoc;
import com.garmedor.interfaces.IDoc;
import com.garmedor.Role;
import com.garmedor.UriInfo;
import com.garmedor.sessions.ISession;
import com.garmedor.ui.DiffView;
import com.norvabex.io.ContentType;

import java.util.Map;
import java.util.UUID;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IEditorPart;

public interface IMvcBoss {
	void createMvc(DiffView source, boolean mergeMode, Role activeRole, Role jointRole, boolean logicViewFirst);
	void createMvc(ISession session);

	void createMvc(UriInfo[] uriInfos, IPreferenceStore prefStore, UUID sessionId, boolean editable, String name,
			boolean requestPasswordOfFirstUri);

	void handleDocException(IDoc doc, Exception exc);

	void handleDocExceptions(Map<IDoc, Exception> exceptions);

	DiffView openCompareEditor(ContentType contentType);
	IEditorPart openCompareEditor(IDiffDoc dDoc, boolean active);

	boolean saveDirtyDocs(Map<Role, IDoc> ddoc, UriInfo[] recentUris);

	DiffView showCompareView(IDiffDoc dDoc, DiffView source);
}
