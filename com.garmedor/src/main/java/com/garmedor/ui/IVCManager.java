package com.garmedor.ui;

import com.garmedor.CompareInput;
import com.norvabex.io.FileType;
import com.garmedor.ICompositeInput;
import com.garmedor.IInput;
import com.garmedor.IOParamFactory;
import com.garmedor.IOParams;
import com.garmedor.InputType;
import com.garmedor.Role;
import com.garmedor.internal.ui.an;
import com.garmedor.internal.ui.as;
import com.garmedor.sessions.ISession;
import com.garmedor.text.ITextInput;
import com.norvabex.ui.IMultiViewer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.Vector;

import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IReusableEditor;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.AdaptableList;

/** 
 * A static class that launches a Folder or File Merge Viewer.
 */
public final class IVCManager {
	
	/**
	 * Counter for the secondary ids of compare views, so each view opened by showCompareView gets
	 * its own instance. It is incremented without a lock, so callers are expected to run on the UI
	 * thread.
	 */
	private static int viewSequence;
	
	static {
		// Starts at a random value so the secondary ids differ between runs. The increment may
		// overflow and wrap to negative numbers, which still produces distinct id strings.
		viewSequence = new Random().nextInt();
	}
	
	/**
	 * Checks if the viewer has invalid URI's, and displays a message to the
	 * user if they do.
	 * @param viewer
	 */
	static void alertForInvalidUris(MergeViewer viewer) {
		if (viewer != null) {
			Control control = viewer.getControl();
			// The viewer can outlive its widget, for example when the part was closed while the
			// input was still being built, so alerts are only raised on a live control.
			if (control != null && ! control.isDisposed()) {
				Alerts alerts = viewer.getController().alerts();
				alerts.alertForInvalidUris();
			}
		}
	}
	
	/**
	 * Creates the compare input for the given triad and hands it to the
	 * creator, on a background thread if async is set.
	 */
	private static ICompositeInput createCompositeInput(final IOParams[] ioParams, final IPreferenceStore preferences, final UUID filtersId, final boolean isFolderMerge, final boolean checkForEmptyTextUris, final AsyncViewCreator creator, boolean async, final String saveUri, final MergeViewer viewer, final UUID sessionId) {
		// This must be read on the calling thread. Display.getCurrent returns null off the UI
		// thread, so async mode must be started from the UI thread or the background thread will
		// fail on currentDisplay.
		final Display currentDisplay = Display.getCurrent();
		// A one-element array lets the anonymous thread write the result. In async mode the method
		// usually returns before the thread has written it, so callers can get null.
		final CompareInput[] result = new CompareInput[1];
		
		if (async) {
			Thread thread = new Thread() {
				@Override
                public void run() {
					result[0] = new CompareInput(ioParams, preferences, filtersId, isFolderMerge, checkForEmptyTextUris, saveUri, sessionId);
					creator.setInput(result[0]);
					// The background work can finish after the workbench has shut down, and
					// asyncExec on a disposed display would throw.
					if (! currentDisplay.isDisposed()) {
						// The creator opens parts, and that must happen on the UI thread, so it is
						// posted back to the display rather than run here.
						currentDisplay.asyncExec(creator);
					}
				} 
			};
			
			// A daemon thread so that a slow input build does not keep the JVM alive on exit.
			thread.setDaemon(true);
			thread.start();
		} else {
			result[0] = new CompareInput(ioParams, preferences, filtersId, isFolderMerge, checkForEmptyTextUris, saveUri, sessionId);
			creator.setInput(result[0]);
			// In synchronous mode nothing else runs the creator; see the note on AsyncViewCreator.
			creator.run();
			
			if (viewer != null) {
				alertForInvalidUris(viewer);
			}
		}
		
		return result[0];
	}
	
	/**
	 *	Creates a new IVC. If an ancestor triad is not provided, a 2-way IVC
	 *  will be opened.
	 *  <p>
	 *  The opened IVC could be either a folder IVC (i.e., show a browse UI) or a
	 *  file IVC (i.e., show the compare editor).
	 *  </p>
	 */
	public static ICompositeInput createIVC(IOParams[] ioParams, IPreferenceStore preferences, UUID filtersId, boolean checkForEmptyTextUris, String saveUri) {
		// Only checked when assertions are enabled; an empty array otherwise reaches
		// guessTriadType.
		assert ioParams.length > 0;
		
		final FileType type = IOParamFactory.guessTriadType(ioParams);
		
		return createCompositeInput(ioParams, preferences, filtersId, false, checkForEmptyTextUris, new AsyncViewCreator() {
			@Override
            public void run() {
				CompareInput input = getInput();
				IWorkbenchPart part;
				
				// A MISSING type, meaning no valid inputs, goes to the file editor instead of the
				// folder view.
				if (type == FileType.FILE || type == FileType.MISSING) {
					part = openCompareEditor(input, false);
				} else {
					part = showCompareView(input, false);
				}
				// getAdapter may return null here, and alertForInvalidUris accepts that. The part
				// itself is null if the editor or view could not be opened, and then no alert is
				// raised.
				if (part != null) {
					alertForInvalidUris((MergeViewer)part.getAdapter(MergeViewer.class));
				}
			}
		}, false, saveUri, null, null);
	}

	/**
	 * Builds the input for the given triad and opens it, reusing the given
	 * viewer's part where possible.
	 */
	private static void buildIVC(IOParams[] ioParams, IPreferenceStore preferences,	UUID filtersId, MergeViewer viewer, boolean isCompare, Role copyFromSide, Role copyToSide, boolean isNewFolderView, boolean useProgressDialog, UUID sessionId) {	
		GarmeDorUI.closeIntro(null);
		// Save dirty inputs first
		if (isCompare && !IVCManager.saveDirtyInputs(viewer.getDirtyInputs(), ioParams)) {
			return;
		}
		
		// This runs before the swap below, so the replacement applies to the triad in its original
		// order.
		BrowseEntryManager.replaceDisplayWithEmptyUris(ioParams);
		
    	// Swap the two given sides
    	if (copyFromSide != null && copyToSide != null) {
    		// Role.index() is used as the position in the triad. For example, swapping the roles
    		// at index 1 and 2 exchanges ioParams[1] and ioParams[2] in the caller's array, which
    		// changes it in place.
    		int copyFromSideIndex = copyFromSide.index();
			int copyToSideIndex = copyToSide.index();
			IOParams temp = ioParams[copyFromSideIndex];
			
			ioParams[copyFromSideIndex] = ioParams[copyToSideIndex];
			ioParams[copyToSideIndex] = temp;
    	}
    	
		final FileType type[] = new FileType[1];
		AsyncViewCreator creator = null;

		// The type is resolved once, after the swap, and captured through the array by the
		// creator, which may run later on the UI thread.
		type[0] = resolveFileType(ioParams, viewer);
		
    	// Create an object that will show the viewer for the new input once
    	// the input has been created.
        creator = new AsyncViewCreator() {
        	@Override
            public void run() {
        		openInput(viewer, type[0], getInput());
        	}
        };
        
        String saveUri = "";
        
        // If we are not opening a folder view, then there will be an existing view, get its file path.
        if(viewer != null && viewer.getInputType() != InputType.FOLDER ) {
       	    // Assumes that any non-folder viewer holds an ITextInput for the ancestor role; other
       	    // input types would fail this cast.
       	    ITextInput tinput = (ITextInput)viewer.getInput(Role.ANCESTOR);
       	    saveUri = tinput.getSaveUri();
        }
        
        // Build and open the new input
        createCompositeInput(ioParams, preferences, filtersId, type[0] == FileType.FOLDER, isNewFolderView, creator, useProgressDialog, saveUri, viewer, sessionId);
	}
	
    /**
     * Requests an existing MergeViewer to replace its input with a new one
     * built from the viewer's current triad.
	 *
	 * @param viewer the viewer that will display the comparison results
	 * @param isCompare indicates whether edits to the comparison's side 1
	 *            and side 2 inputs should be saved.
	 * @param copyFromSide if both copyFromSide and copyToSide are non-null,
	 *            the two inputs swap places. If either is null, no inputs
	 *            are swapped.
	 * @param copyToSide the input to swap with copyFromSide.
	 * @param useProgressDialog if <code>true</code>, the input is created
	 *            on a background thread.
	 */    
    public static void createIVC(final MergeViewer viewer,  boolean isCompare, Role copyFromSide, Role copyToSide, boolean useProgressDialog) {
    	IOParams[] ioParams = viewer.getBrowseEntryManager().getIOParamTriad();
    	ICompositeInput cinput = viewer.getCompositeInput();
    	buildIVC(
    			ioParams, cinput.preferences(), cinput.filtersId(),
    			viewer, isCompare, copyFromSide, copyToSide, true, useProgressDialog,
    			cinput.getSessionId());
    }

    /**
     * Opens the given input. If the input contains folders, opens a folder
     * merge viewer, otherwise the compare editor.
     */
	static void openInput(final MergeViewer viewer, final FileType fileType, final CompareInput input) {
		InputType inputType = null;
		
		// The type of the first triad wins. If the input has no triads, fall back to the resolved
		// file type, and if that is MISSING too, inputType stays null.
		if (input.triadCount() > 0) {
			inputType = input.triadType(0);
		}
		if (inputType == null && fileType != FileType.MISSING) {
		    inputType = (fileType == FileType.FOLDER) ? InputType.FOLDER : InputType.TEXT;
		}
		
		if (inputType == InputType.FOLDER) {
			// An existing folder viewer is reused as the active part; otherwise a new view is
			// opened.
			showCompareView(input, viewer != null && viewer.getInputType() == InputType.FOLDER);
		} else {
			IWorkbenchPart viewerPart = viewer == null ? null : getWorkbenchPart(viewer);
			IReusableEditor editor;
			
			if (viewerPart instanceof CompareEditor) {
				// Even if we're in two differently-configured compare editors,
				// open the new one in the existing editor
				editor = (IReusableEditor) viewerPart;
			} else if (inputType == null && viewerPart instanceof CompareView) {
				// If we're in a compare view, and we're not quite sure yet
				// what type of input we're opening, open in the existing view
				editor = (IReusableEditor) viewerPart.getAdapter(IReusableEditor.class);
			} else {
				editor = null;
			}
			
			if (editor != null) {
				editor.setInput(input);
				editor.setFocus();
			} else {
				openCompareEditor(input, false);
			}
		}
		
		// This runs with the old viewer and may run before the new part has its input; a null
		// viewer is ignored.
		alertForInvalidUris(viewer);
	}
	
	/**
	 * Returns the {@link IWorkbenchPart} that uses the given MergeViewer, or
	 * <code>null</code> if no workbench part could be found.
	 */
	public static IWorkbenchPart getWorkbenchPart(MergeViewer viewer) {
		// Lookup order: the viewer's own part, then its editor site, then the first ancestor
		// control whose data is a workbench part.
		IWorkbenchPart part = viewer.getPart();
		if (part == null) {
			IEditorSite editorSite = viewer.getEditorSite();
			if (editorSite != null) {
				part = editorSite.getPart();
			}
			if (part == null) {
				IMultiViewer multiViewer = viewer.getMultiViewer();
				if (multiViewer != null) {
					Control c = multiViewer.getControl();
					// Walks up the widget tree and stops at a disposed control, so a partly
					// torn-down hierarchy yields null.
					while (c != null && ! c.isDisposed()) {
						Object data = c.getData();
						if (data instanceof IWorkbenchPart) {
							part = (IWorkbenchPart) data;
							break;
						}
						c = c.getParent();
					}
				}
			}
		}
		return part;
	}
	
	
	private static FileType resolveFileType(IOParams[] ioParams, MergeViewer viewer) {
		// First, as a backup, guess the file type from the triad
		FileType fileType = IOParamFactory.guessTriadType(ioParams);
		
		// If the input type is unknown (e.g. no valid inputs), revert to the
		// existing input type of the viewer
		if (fileType == FileType.MISSING && viewer != null) {
			// When there are no valid inputs, the viewer's current layout is kept instead of
			// switching between folder and file mode.
			CompareInput existingInput = viewer.getCompareInput();
			if (existingInput != null && existingInput.triadCount() > 0) {
				InputType existingInputType = existingInput.triadType(0);
				fileType = (InputType.FOLDER == existingInputType) ? FileType.FOLDER : FileType.FILE;
			}
		}
		
		return fileType;
	}
	
	/**
	 * Show an exception that occurred while trying to read an input.
	 */
	public static void handleInputException(IInput input, Exception e) {
		Map exceptions = new HashMap();
		exceptions.put(input, e);
		handleInputExceptions(exceptions);
	}

	/**
	 * Shows the exceptions of the part's inputs in the alerts of the
	 * matching merge viewer. Handled entries are removed from the map.
	 * @param part
	 *           the workbench part that failed opening its inputs
	 * @param exceptions
	 *           a map of inputs on which a file "open" was attempted, to
	 *           the exceptions that occurred while opening those files.
	 * @return true if exceptions were shown for one of the part's triads.
	 */
	private static boolean handleExceptionsInPart(IWorkbenchPart part, Map exceptions) {
		an adapter = (an) part.getAdapter(an.class);
		
		if (adapter != null) {
			CompareInput cinput = (CompareInput)adapter.getEditorInput();
			if (cinput == null) {
				return false;
			}

			int triadCount = cinput.triadCount();
			
			for (int i = 0; i < triadCount; ++i) {
				// Look for any inputs from the triad present in the part's
				// inputs
				IInput[] inputs = cinput.triad(i);
				int inputCount = inputs.length;
				Exception[] inputExceptions = new Exception[inputCount];
				boolean foundInput = false;
				
				for (int j = 0; j < inputCount; ++j) {
					IInput input = inputs[j];
					// Matching entries are removed, so an input that appears in several editors is
					// reported only once, in the first one found.
					Exception inputException = (Exception) exceptions.remove(input);
					if (inputException != null) {
						inputExceptions[j] = inputException;
						foundInput = true;
					}
				}
				
				// If an input was present, show the alert to the user
				if (foundInput) {
					MergeViewer mergeViewer = (MergeViewer) adapter.getMultiViewer().getViewer(i, true);
					MergeController controller = mergeViewer.getController();
					Alerts alerts = controller.alerts();
					alerts.showInputException(true, inputs, inputExceptions);
					// Only the first triad that has exceptions is shown per part; later triads of
					// the same part stay in the map for other parts.
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Shows exceptions that occurred while trying to read the given inputs.
	 * @param exceptions
	 *           a map of inputs on which a file "open" was attempted, to
	 *           the exceptions that occurred while opening those files.
	 */
	public static void handleInputExceptions(Map exceptions) {
		Iterator i = GarmeDorUI.getAllEditors().iterator();
		
		while (i.hasNext()) {
			IEditorPart part = (IEditorPart) i.next();
			// Stops early only after a part handled something and the map is empty. Unmatched
			// exceptions are left in the map and never shown.
			if (handleExceptionsInPart(part, exceptions) && exceptions.isEmpty()) {
				return;
			}
		}
	}
    
    public static void launchSession(ISession session, boolean useProgressDialog) {
		IOParams[] ioParams = session.ioParamTriad();
		IPreferenceStore preferenceStore = session.preferences();
		UUID sessionId = session.id();
		buildIVC(ioParams, preferenceStore, session.filtersId(), null,false,null,null,true,useProgressDialog, sessionId);
    }
	
	/**
	 *	Creates a Compare View with compare editor opened to the empty CompareInput. Returns the compare editor part for this view.
	 */
	public static IEditorPart openCompareEditor() {
		return openCompareEditor(new CompareInput(false), false);
	}
	
	/**
	 *	Opens the given input in the compare editor part of a newly created or an existing Compare View. Returns the editor.
	 */
	public static IEditorPart openCompareEditor(CompareInput input, boolean checkForEmptyTextUris) {
		assert input != null;
		IEditorPart part;
		
		try {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			IWorkbenchPage page = window.getActivePage();
			
			if (checkForEmptyTextUris) {
				// Reuses the active editor only if it can take a new input; otherwise falls
				// through to open a new one.
				IWorkbenchPart activePart = page.getActivePart();
				if (activePart instanceof IEditorPart) {
					part = (IEditorPart)activePart;
					if (part instanceof IReusableEditor) {
						IReusableEditor reused = (IReusableEditor) part;
						reused.setInput(input);
						reused.setFocus();
						return part;
					}
				}
			}
			
			part = page.openEditor(input, CompareEditor.ID);
		}
		catch (PartInitException x) {
			ErrorDialog.openError(null, null, UIMessages.IVCManager_error_openFileComparison, x.getStatus());
			part = null;
		}
		
		return part;
	}
	
	/**
	 * Saves any of the given dirty inputs if they are dirty and are to be saved.
	 * Only update the ioParam triad when successful.
	 * @param dirtyInputs
	 * @return true if save was successful.
	 */
	public static boolean saveDirtyInputs(IInput[] dirtyInputs, IOParams[] ioParams) {
		AdaptableList dirtyAdaptables = new AdaptableList();
		// Entries are added in dirtyInputs order, which matches the order of the adaptables
		// collected next.
		List saveFailedRoles = new Vector(Role.count());
		
		// Collect the inputs and their roles.
		for (int i = 0; i < dirtyInputs.length; ++i) {
			IInput input = dirtyInputs[i];
			dirtyAdaptables.add(new as(input));
			saveFailedRoles.add(input.getRole());
		}
		
		// Ask user to save
		boolean accepted = CompareInput.saveDirtyInputs(dirtyAdaptables);
		
		if (accepted) {
			// Save successful, clear the exceptions of the saved sides
			Iterator i = saveFailedRoles.iterator();
			while (i.hasNext()) {
				Role failedRole = (Role)i.next();
				// Clears the stored exception for each side that was saved, so the rebuilt input
				// does not report stale errors. This assumes every dirty input's role indexes into
				// ioParams.
				ioParams[failedRole.index()].setException(null);
			}
		}
		
		return accepted;
	}

	/**
	 * shows a free floating Compare View ( not an editor )
	 */
	public static IViewPart showCompareView(CompareInput input, boolean forFolderMerge) {
		IViewPart part;

		try {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			IWorkbenchPage page = window.getActivePage();
			
			if (forFolderMerge) {
				// Assumes the active part is a view, which is true when reusing the folder viewer
				// the user is working in; any other active part would fail this cast.
				part = (IViewPart) page.getActivePart();
			} else {
				// A fresh secondary id opens a new CompareView instance instead of activating an
				// existing one.
				String secondaryId = Integer.toString(viewSequence++);
				part = page.showView(CompareView.ID, secondaryId, IWorkbenchPage.VIEW_ACTIVATE);
			}
			IEditorPart ep = (IEditorPart) part.getAdapter(IEditorPart.class);
			// A null input leaves the view's current contents; focus is still set.
			if (input != null)
				ep.init(null, input);
			ep.setFocus();
		} catch (PartInitException x) {
			ErrorDialog.openError(null, null, UIMessages.IVCManager_error_openFolderComparison, x.getStatus());
			part = null;
		}

		return part;
	}

	private IVCManager() {
	}

	/**
	 * Helper utility for showing the compare view or compare editor
	 * asynchronously.
	 *
	 * NB: If synchronously executing, the caller must call run() itself.
	 */
	static abstract class AsyncViewCreator implements Runnable {
		
		/** The compare input to set before opening the compare editor/view */
		private CompareInput input;
		
		/**
		 * Synchronized because the input is set on the background thread and read on the UI
		 * thread.
		 */
		public synchronized CompareInput getInput() {
			return input;
		}
		
		public synchronized void setInput(CompareInput input) {
			this.input = input;
		}
	}

}
