package com.garmedor.structure;

import com.garmedor.DeltaDoc;
import com.garmedor.Doc;
import com.garmedor.DocFactory;
import com.garmedor.DocType;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDeltaModel;
import com.garmedor.interfaces.IDoc;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.norvabex.io.ContentType;

import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Factory of folder (and archive) comparisons, registered as com.garmedor.structure.folderDocFactory.
 */
public class FolderDocFactory extends DocFactory {

    /**
     * Builds the document and runs the folder comparison, on the caller's (worker) thread.
     */
    @Override
    public IDeltaDoc createDiffDoc(DeltaDoc.Builder builder) {
        DeltaDoc dDoc = new DeltaDoc(builder) {
            /** The trees are compared again, so a side dropped in two-way leaves no rows behind. */
            @Override
            protected void fireThreeWayChanged(boolean oldValue, boolean newValue) {
                ((StructDeltaModel) diffModel(0)).compareRoots(new NullProgressMonitor());
                super.fireThreeWayChanged(oldValue, newValue);
            }
        };
        dDoc.diffModel(0);
        return dDoc;
    }

    @Override
    public IDeltaModel createDiffModel(IDeltaDoc dDoc) {
        StructDeltaModel model = new StructDeltaModel(dDoc);
        model.compareRoots(new NullProgressMonitor());
        return model;
    }

    /**
     * The folder of one role; {@link Doc} tells folders and archives apart by content type. A role
     * read from a snapshot file is a snapshot: never written, and its path field says so.
     */
    @Override
    public IDoc createDoc(IDeltaDoc dDoc, Role role, IResource resource, ContentType cType) {
        return new Doc(dDoc, role, resource, cType) {
            @Override
            public boolean isSnapshot() {
                return !uriInfo().snapshotPath().isEmpty();
            }

            /** A side cleared with its path stays a folder side, so its empty path field shows the Folder hint. */
            @Override
            public DocType docType() {
                DocType docType = super.docType();
                return docType == DocType.UNKNOWN ? DocType.FOLDER : docType;
            }
        };
    }

    @Override
    public String id() {
        return FOLDER_DOC_FACTORY_ID;
    }
}
