/*
 * Eclipse editor part whose input is a comparison document. Control creation, focus, dirtiness,
 * adapters, titles and disposal are delegated to a WorkbenchPartAdapter, and the adapter's title
 * and property-change callbacks are routed back to the editor's own setters. Saving writes each
 * dirty document of the input and passes any failures to the doc boss. Closing asks the doc boss
 * to save the editor. When init is given an input that is not an IDeltaDoc, it substitutes a newly
 * created text document.
 */
package com.garmedor.ui;

import com.garmedor.App;
import com.garmedor.IPersistable;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDoc;
import com.garmedor.internal.ui.CompareEditorActionContributor;
import com.garmedor.internal.ui.WorkbenchPartAdapter;
import com.garmedor.script.Role;
import com.norvabex.io.ContentType;
import com.norvabex.jface.util.IViewHolder;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IReusableEditor;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

public class CompareEditor extends EditorPart implements IReusableEditor, ISaveablePart2
{
    public static final String ID = CompareEditor.class.getName();
    /**
     * Routes the adapter's property-change, title, title-image and tooltip calls to the matching
     * WorkbenchPart methods, which are protected and so not callable by the adapter itself.
     */
    private final WorkbenchPartAdapter partAdapter = new WorkbenchPartAdapter(this)
    {
        @Override
        protected void firePropertyChange(int propId)
        {
            CompareEditor.this.firePropertyChange(propId);
        }

        @Override
        public void setTitle(String title)
        {
            CompareEditor.this.setPartName(title);
        }

        @Override
        protected void setTitleImageImpl(Image imgTitle)
        {
            CompareEditor.this.setTitleImage(imgTitle);
        }

        @Override
        public void setTitleToolTip(String toolTip)
        {
            CompareEditor.this.setTitleToolTip(toolTip);
        }
    };


    @Override
    public void createPartControl(Composite parent)
    {
        // Stores this editor as the parent composite's data before the adapter builds its controls
        // inside that composite.
        parent.setData(this);
        partAdapter.createPartControl(parent);
    }

    /**
     * @return The current content of this editor.
     */
    public IDeltaDoc diffDoc()
    {
        // Casts the editor input directly, so this throws ClassCastException if the input is not
        // an IDeltaDoc.
        return (IDeltaDoc)getEditorInput();
    }

    public DeltaView diffView(int viewIx)
    {
        return (DeltaView)viewHolder().view(viewIx, false);
    }
    @Override
    public void dispose()
    {
        // The site is null if init never ran. A compare-editor contributor has its global action
        // handlers cleared before the adapter and the part are disposed.
        IEditorSite site = getEditorSite();
        if(site != null)
        {
            Object contributor = site.getActionBarContributor();
            if(contributor instanceof CompareEditorActionContributor)
            {
                ((CompareEditorActionContributor)contributor).clearGlobalActionHandlersForCompareEditor();
            }
        }
        partAdapter.dispose();
        super.dispose();
    }


    @Override
    public void doSave(IProgressMonitor pm)
    {
        IDeltaDoc dDoc = (IDeltaDoc)getEditorInput();
        // Each dirty document is saved on its own. An IOException is recorded in doc2ex under that
        // document and the loop continues, so one failure does not stop the other saves. All
        // failures are then handed to the doc boss in a single call.
        Map<IDoc, Exception> doc2ex = new HashMap<>();
        Collection<IDoc> dirtyDocs = dDoc.dirtyDocs(0).values();
        for(IDoc dirtyDoc : dirtyDocs)
        {
            try
            {
                ((IPersistable)dirtyDoc).doSave(pm);
            }
            catch(IOException ex)
            {
                doc2ex.put(dirtyDoc, ex);
            }
        }
        App.instance().docBoss().handleDocExceptions(doc2ex);
        // Fired even when some saves failed, so the workbench reads isDirty again.
        firePropertyChange(ISaveablePart2.PROP_DIRTY);
    }


    @Override
    public void doSaveAs()
    {
    }

    @Override
    public Object getAdapter(@SuppressWarnings("rawtypes") Class adapterClass)
    {
        Object adapter = partAdapter.getAdapter(adapterClass);
        return adapter != null ? adapter : super.getAdapter(adapterClass);
    }

    public Control getControl()
    {
        return partAdapter.viewParent();
    }

    public IDoc getFocusEditorInput()
    {
        // Goes through getAdapter, so the part adapter is asked first and EditorPart's lookup is
        // the fallback. Returns null when there is no view, no focus role, or the input is not an
        // IDeltaDoc.
        DeltaView dView = (DeltaView)getAdapter(DeltaView.class);
        if(dView != null)
        {
            Role focusRole = dView.getFocusRole();
            if(focusRole != null)
            {
                IEditorInput editorInput = getEditorInput();
                if(editorInput instanceof IDeltaDoc)
                {
                    return ((IDeltaDoc)editorInput).doc(0, focusRole);
                }
            }
        }
        return null;
    }

    public String getFullTitle()
    {
        return partAdapter.getFullTitle();
    }


    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException
    {
        // Any input that is not an IDeltaDoc, including null, is replaced by a new text document
        // from the doc boss. If creating it fails, the error is wrapped in a PartInitException.
        if(input == null || !(input instanceof IDeltaDoc))
        {
            try
            {
                input = (IEditorInput)App.instance().docBoss().create(ContentType.TEXT);
            }
            catch(Exception e)
            {
                throw new PartInitException("Could not restore comparison editor; the previous session could not be restored.", e);
            }
        }
        // The adapter is initialised before setInput, which also forwards the input to the
        // adapter.
        partAdapter.init(site, input);
        setSite(site);
        setInput(input);
    }


    @Override
    public boolean isDirty()
    {
        return partAdapter.isDirty();
    }


    @Override
    public boolean isSaveAsAllowed()
    {
        return true;
    }

    @Override
    public boolean isSaveOnCloseNeeded()
    {
        return isDirty();
    }


    @Override
    public int promptToSaveOnClose()
    {
        // If the doc boss saves successfully, NO tells the workbench to close without saving
        // again. Otherwise CANCEL aborts the close.
        return App.instance().docBoss().saveEditor(this) ? ISaveablePart2.NO : ISaveablePart2.CANCEL;
    }

    @Override
    public void setFocus()
    {
        partAdapter.setFocus();
    }


    @Override
    public void setInput(IEditorInput input)
    {
        super.setInput(input);
        // Forwards the new input to the adapter only after EditorPart has stored it, so the
        // adapter and getEditorInput agree.
        partAdapter.setInput(input);
    }


    public IViewHolder viewHolder()
    {
        return partAdapter.viewHolder();
    }
}
