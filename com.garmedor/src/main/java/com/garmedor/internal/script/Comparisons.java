/*
 * Turns the script API's comparison calls into work on the documents held by the application's doc
 * boss. Script paths or UriInfos are first converted into a map keyed by Role. A compare view or
 * editor is then opened on the UI executor, and the view's input document gets a Comparison
 * attached as its history entry. Lookups by id, listing and history all use the same doc boss, and
 * they attach a Comparison or HistoryEntry to documents that have none, so later calls find the
 * attached object.
 */
package com.garmedor.internal.script;

import com.garmedor.DocType;
import com.garmedor.Relation;
import com.garmedor.UriInfoUtil;
import com.garmedor.interfaces.IApp;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDocBoss;
import com.garmedor.script.ComparisonListener;
import com.garmedor.script.Role;
import com.garmedor.script.UriInfo;
import com.garmedor.ui.DeltaView;
import com.garmedor.ui.actions.OpenReportJsonAction;
import com.norvabex.ui.concurrency.UiExecutor;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The internal implementation of the Script API's Comparisons object.
 */
public class Comparisons
    implements com.garmedor.script.Comparisons {

    /**
     * Both are fetched once when the class is initialised, so the application singleton must
     * already exist before this class is first used.
     */
    private static IApp app = com.garmedor.App.instance();
    private static IDocBoss docBoss = com.garmedor.App.instance().docBoss();

    List<com.garmedor.script.HistoryEntry> history;
    
    /**
     * Converts an array of interface UriInfos to a Map of internal UriInfos.
     * 
     * @param uriInfos
     * @return Map of (Role, UriInfo)
     */
    public static Map<Role, com.garmedor.UriInfo> toInternalUriInfos(com.garmedor.script.UriInfo[] uriInfos) {
        
        Map<Role, com.garmedor.UriInfo> internalUriInfos = new EnumMap<Role, com.garmedor.UriInfo>(Role.class);
        
        // The array must have at least three slots, because index 2 is always read; a null third
        // slot makes this a two-way comparison. For example, [a, b, null] gives argCount 2, so
        // argIx 0 reads index 1 (b) and argIx 1 reads index 0 (a), each with the role from
        // Relation.argToRole(argIx, 2).
        int argCount = uriInfos[2]==null ? 2 : 3;
        int endArgIx = argCount-1;
        
        for (int argIx = 0; argIx < argCount; argIx++) {
            
            // older to newer (base, mine, theirs)
            int newArgIx = endArgIx - argIx;
            
            com.garmedor.script.UriInfo uriInfo = uriInfos[newArgIx];
            // newArgIx counts down from endArgIx to 0, so it never goes negative. Null slots are
            // skipped, and that role is then missing from the map.
            if (newArgIx < 0 || uriInfo == null) {
                continue;
            }
            
            Role role = Relation.argToRole(argIx, argCount);
            
            internalUriInfos.put(role, UriInfoUtil.fromScript(uriInfo));
        }
        
        return internalUriInfos;
    }

    //region Scripting API endpoints
    @Override
    public com.garmedor.script.Comparison create(com.garmedor.script.Comparison.Type compType, String[] paths, ComparisonListener onComp) {
        
        // An empty array is treated like null, so the view opens with no inputs.
        if (paths != null && paths.length == 0) {
            paths = null;
        }

        UriInfo[] uriInfos = null;
        
        // There can be at most Role.count() paths. The array is sized to Role.count() so
        // toInternalUriInfos can always read its third slot; slots with no path stay null.
        if (paths != null && paths.length > Role.count()) {
            throw new IllegalArgumentException("The number of 'paths' cannot exceed 3.");
        }
        if (paths != null) {
            uriInfos = new UriInfo[Role.count()];
            for (int argIx = 0, argCount = paths.length; argIx < argCount; argIx++) {
                uriInfos[argIx] = new UriInfo(paths[argIx]);
            }
        }
        
        return createEx(compType, uriInfos, onComp);
    }
    
    /**
     * Returns the Comparison attached to the document, creating and attaching
     * one of the subclass matching the document type if no comparison is attached yet.
     * 
     * @param dDoc
     * @param listener
     * @return The instance of {@link com.garmedor.script.Comparison} represented by the provided input.
     */
    private com.garmedor.script.Comparison createComparison(IDeltaDoc dDoc, ComparisonListener listener) {
        
        // An attached comparison is reused; only a non-null listener replaces its current one.
        com.garmedor.script.HistoryEntry entry = dDoc.getHistoryEntry();
        com.garmedor.script.Comparison comparison;
        if (entry instanceof com.garmedor.script.Comparison) {
            comparison = (com.garmedor.script.Comparison) entry;
            if (listener != null) {
                ((Comparison)comparison).setComparisonListener(listener);
            }
            return comparison;
        }
        
        // The type of document slot 0 chooses the subclass; any type other than FOLDER and IMAGE
        // gets a TextComparison.
        DocType docType = dDoc.docType(0);
        switch (docType) {
            case FOLDER:
                comparison = new FolderComparison(dDoc.getId(), listener);
                break;
            case IMAGE:
                comparison = new ImageComparison(dDoc.getId(), listener);
                break;
            case TEXT:
                comparison = new TextComparison(dDoc.getId(), listener);
                break;
            default:
                comparison = new TextComparison(dDoc.getId(), listener);
                break;
        }
        
        // Once attached, later calls for this document return this same instance. It also replaces
        // any plain HistoryEntry that was attached before.
        dDoc.setHistoryEntry(comparison);
        
        return comparison;
    }
    
    private com.garmedor.script.Comparison createComparison(final Map<Role, com.garmedor.UriInfo> uriInfos, final DocType docType, final ComparisonListener onComp) {
        
        // The one-element array lets the Runnable pass its result back. The method returns
        // whatever the Runnable has stored when execute returns, which stays null if no view was
        // opened.
        final com.garmedor.script.Comparison[] comp = new com.garmedor.script.Comparison[1];
        UiExecutor.instance().execute(new Runnable() {
            
            @Override
            public void run() {
                
                DeltaView dView;
                // Folders use the compare view; every other type opens an editor for that type's
                // content type.
                if (docType == DocType.FOLDER) {
                    dView = app.viewBoss().showCompareView(null, null);
                } else {
                    dView = app.viewBoss().openCompareEditor(docType.contentType());
                }
                // Null when no editor could be opened; the comparison then stays null.
                if (dView == null) {
                    return;
                }
                IDeltaDoc dDoc = dView.getInput();
                
                // set uriInfos (such as from path args)
                if (uriInfos != null) {
                    UriInfoUtil.makeUriInfosSafe(uriInfos, null);
                    // The input holds the paths too, so a later refresh of the view keeps them.
                    uriInfos.forEach((role, uriInfo) -> dDoc.updateUriInfo(role, com.garmedor.UriInfo.Field.ALL, uriInfo));
                    dView.uriChooserBoss().updateUriInfo(uriInfos);
                }
                
                comp[0] = createComparison(dDoc, onComp);
            }
        });
        
        return comp[0];
    }

    @Override
    public com.garmedor.script.Comparison createEx(com.garmedor.script.Comparison.Type compType, com.garmedor.script.UriInfo[] uriInfos, ComparisonListener onComp) {

        Map<Role, com.garmedor.UriInfo> internalUriInfos = null;
        if (uriInfos != null && uriInfos.length > 0) {
            // Unlike create, entries beyond Role.count() are silently dropped here rather than
            // rejected. The copy always has Role.count() slots for toInternalUriInfos.
            com.garmedor.script.UriInfo[] scriptUriInfos = new com.garmedor.script.UriInfo[Role.count()];
            System.arraycopy(uriInfos, 0, scriptUriInfos, 0, Math.min(uriInfos.length, Role.count()));
            
            internalUriInfos = toInternalUriInfos(scriptUriInfos);
        }
        
        // A null map opens the view without setting any paths.
        return createComparison(internalUriInfos, DocType.fromScript(compType), onComp);
    }

    @Override
    public com.garmedor.script.Comparison createFromHistory(Object id, ComparisonListener listener) {
        // A null id throws NullPointerException and an empty string throws
        // IllegalArgumentException; any other value goes straight to the doc boss.
        if (id == null) {            
            throw new NullPointerException("'id' cannot be null");
        }
        if (id instanceof String && ((String)id).isEmpty()) {
            throw new IllegalArgumentException("'id' cannot be empty");
        }
        
        com.garmedor.script.Comparison comp = get(id, listener);
        // An entry with no view on it is opened again in a new view from its paths.
        if (comp != null && ((Comparison) comp).deltaView() == null) {
            IDeltaDoc doc = docBoss.get(id);
            // The returned comparison belongs to the input document of the newly opened view, not
            // to the document found by id.
            comp = createComparison(doc.uriInfos(), doc.docType(0), listener);
        }
        
        return comp;
    }

    @Override
    public com.garmedor.script.Comparison createFromReport(String path, ComparisonListener listener) {
        IDeltaDoc doc = OpenReportJsonAction.open(path);
        // If the report yields no document, null is returned instead of a comparison.
        return doc != null ? createComparison(doc, listener) : null;
    }
    
    private com.garmedor.script.HistoryEntry createHistoryRecord(IDeltaDoc dDoc) {
        com.garmedor.script.HistoryEntry record = dDoc.getHistoryEntry();
        if (record != null) {
            return record;
        }
        
        DocType docType = dDoc.docType(0);
        // Every branch builds the same plain HistoryEntry, keyed by the document id.
        switch (docType) {
            case FOLDER:
                record = new HistoryEntry(dDoc.getId());
                break;
            case IMAGE:
                record = new HistoryEntry(dDoc.getId());
                break;
            default:
                record = new HistoryEntry(dDoc.getId());
                break;
        }
        dDoc.setHistoryEntry(record);
        
        return record;
    }

    @Override
    public com.garmedor.script.Comparison get(Object id) {
        if (id == null) {            
            throw new NullPointerException("'id' cannot be null");
        }
        if (id instanceof String && ((String)id).isEmpty()) {
            throw new IllegalArgumentException("'id' cannot be empty");
        }
        
        // With no listener passed, a comparison that is already attached keeps its current
        // listener.
        return get(id, null);
    }
    
    private com.garmedor.script.Comparison get(Object id, ComparisonListener listener) {
        IDeltaDoc doc = docBoss.get(id);
        if (doc == null) {
            return null;
        }
        
        return createComparison(doc, listener);
    }

    @Override
    public com.garmedor.script.Comparison[] getAll() {
        
        List<IDeltaDoc> dDocs = docBoss.getAll();
        List<com.garmedor.script.Comparison> comparisons = new ArrayList<com.garmedor.script.Comparison>(dDocs.size());
        
        for (IDeltaDoc dDoc : dDocs) {
            // Documents without an open view are left out, so this can return fewer entries than
            // getHistory, which covers every document.
            if (!dDoc.getHasOpenView()) {
                continue; 
            }
            
            // The attached comparison, or a new one attached to the document.
            comparisons.add(createComparison(dDoc, null));
        }
        return comparisons.toArray(new com.garmedor.script.Comparison[comparisons.size()]);
    }

    @Override
    public int getCount() {
        // The count comes straight from the doc boss, without the open-view filter that getAll
        // applies.
        return docBoss.getTotalCount();
    }

    @Override
    public com.garmedor.script.HistoryEntry[] getHistory() {

        List<IDeltaDoc> dDocs = docBoss.getAll();
        List<com.garmedor.script.HistoryEntry> history = new ArrayList<com.garmedor.script.HistoryEntry>(dDocs.size());
        
        for (IDeltaDoc dDoc : dDocs) {
            com.garmedor.script.HistoryEntry record = dDoc.getHistoryEntry();
            
            // Every document appears in the history; documents with no attached entry get a new
            // HistoryEntry first.
            if (record == null) {
                record = createHistoryRecord(dDoc);
                dDoc.setHistoryEntry(record);
            }
            
            history.add(record);
        }
        
        return history.toArray(new com.garmedor.script.HistoryEntry[history.size()]);
    }

    @Override
    public boolean removeFromHistory(Object id) {
        if (id == null) {
            throw new NullPointerException("'id' cannot be null");
        }
        if (id instanceof String && ((String)id).isEmpty()) {
            throw new IllegalArgumentException("'id' cannot be empty");
        }

        IDeltaDoc dDoc = docBoss.get(id);
        // An unknown id returns false; otherwise the result is whatever the doc boss reports for
        // the removal.
        if (dDoc == null) {
            return false;
        }
        return docBoss.remove(dDoc);
    }
    //endregion

    
}
