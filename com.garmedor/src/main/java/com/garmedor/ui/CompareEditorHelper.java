package com.garmedor.ui;

import com.garmedor.CompareInput;
import com.garmedor.ICompositeInput;
import com.garmedor.IInput;
import com.garmedor.internal.ui.InputAdapter;

import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.AdaptableList;

/**
 * Contains static methods to save dirty {@link IEditorPart}s whose inputs are
 * {@link ICompositeInput}s.
 */
public final class CompareEditorHelper {
    private static final String CLASS_NAME = CompareEditorHelper.class.getName();

    /**
     * Saves a single editor through the same path as a group of dirty editors.
     */
    public static boolean save(IEditorPart editor) {
        return saveDirtyEditors(new IEditorPart[] { editor });
    }

    /**
     * @param editors
     * @return {@code true} if there is no editor to save, otherwise the result of saving the
     *         dirty inputs of the editors whose inputs are {@link ICompositeInput}s.
     */
    public static boolean saveDirtyEditors(IEditorPart[] editors) {
        // An empty array means there is nothing to save, which counts as success.
        if (editors.length <= 0) {
            // Nothing to save.
            return true;
        }
        AdaptableList inputs = new AdaptableList();
        for (int i = 0; i < editors.length; i++) {
            IEditorPart editor = editors[i];
            assert editor.isDirty() : CLASS_NAME + " part must be dirty to be here.";
            // An editor with a non-composite input is skipped; the other editors are still saved.
            if (!(editor.getEditorInput() instanceof ICompositeInput)) {
                // Contract violated, no idea how to save editorInput.
                continue;
            }
            ICompositeInput input = (ICompositeInput) editor.getEditorInput();
            // This check never succeeds: a null editor input already failed the instanceof test
            // above and was skipped.
            if (input == null) {
                // No composite input, save the editor itself.
                inputs.add(editor);
                continue;
            }
            // Only the dirty inputs at depth 0 of each composite input are collected; each is
            // wrapped so it can be added to the adaptable list.
            IInput[] immediateInputs = input.dirtyInputs(0);
            for (int j = 0; j < immediateInputs.length; j++) {
                inputs.add(new InputAdapter(immediateInputs[j]));
            }
        }
        return CompareInput.saveDirtyInputs(inputs);
    }

    public static boolean saveDirtyEditors(IWorkbenchWindow window) {
        // A null window falls back to the active workbench window.
        if (window == null) {
            window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        }
        IEditorPart[] dirtyEditors = new IEditorPart[0];
        IWorkbenchPage[] pages = window.getPages();
        // The dirty editors of every page are joined into one array by growing it once per page.
        // For example, pages with 2 and 3 dirty editors give an array of 5.
        for (int i = 0; i < pages.length; i++) {
            IEditorPart[] pageEditors = pages[i].getDirtyEditors();
            IEditorPart[] editors = new IEditorPart[dirtyEditors.length + pageEditors.length];
            System.arraycopy(dirtyEditors, 0, editors, 0, dirtyEditors.length);
            System.arraycopy(pageEditors, 0, editors, dirtyEditors.length, pageEditors.length);
            dirtyEditors = editors;
        }

        return saveDirtyEditors(dirtyEditors);
    }

    private CompareEditorHelper() {
    }
}
