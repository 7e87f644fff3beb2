/*
 * A text editor for script documents that ties the editor input, a script controller, a shared
 * breakpoint model and the debug UI together. The input is cast to ScriptDoc, which serves as MVC
 * model, save target and property notifier; doSetInput moves the property listener from the old
 * input to the new one, then reconnects the controller. Ruler clicks toggle breakpoints in
 * ScriptBreakpointModel, whose change events rebuild breakpoint annotations, while suspend and
 * resume events from ScriptDebugUi show or clear a current-line annotation, a status message and
 * the variables panel. A run overlay over the text widget is re-docked on resize, scroll and edit,
 * and dispose removes the listeners added to the shared singletons.
 */
package com.garmedor.internal.script.ui;

import com.garmedor.IPersistable;
import com.garmedor.ImageCache;
import com.garmedor.ImageConst;
import com.garmedor.SaveAs;
import com.garmedor.internal.script.ScriptBreakpointModel;
import com.garmedor.internal.script.doc.ScriptDoc;
import com.garmedor.internal.script.doc.ScriptDocumentProvider;
import com.garmedor.script.ScriptDebugFrame;
import com.garmedor.text.source.SourceViewerConfig;
import com.norvabex.eclipse.util.IPropertyChangeNotifier;
import com.norvabex.interfaces.IMvcController;
import com.norvabex.interfaces.IMvcModel;
import com.norvabex.interfaces.IMvcView;
import com.norvabex.util.OS;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewerExtension5;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;

public class ScriptEditor extends TextEditor
		implements IMvcView, ScriptRunOverlay.ScriptRunOverlayHost {

	public static final String ID = ScriptEditor.class.getName();

	private static final Logger LOG = LoggerFactory.getLogger(ScriptEditor.class);

	/**
	 * When false, a non-forced dock call does not move the overlay; it only checks whether docking
	 * should switch back on. setDockRunOverlay lets the overlay host change it.
	 */
	private boolean dockRunOverlay = true;
	/**
	 * Fires only for NAME and MODIFIED from the input. Both refresh the tab title, and MODIFIED
	 * also fires PROP_DIRTY so the workbench asks isDirty again, which reads the input's modified
	 * flag.
	 */
	private final IPropertyChangeListener onProp = new IPropertyChangeListener() {

		@Override
		public void propertyChange(PropertyChangeEvent event) {

			String prop = event.getProperty();

			if (prop.equals("NAME") ||
					prop.equals("MODIFIED")) {

				setPartName(getEditorInput().getName());
				setTitleToolTip(getTitleToolTip());

				if (prop.equals("MODIFIED")) {
					firePropertyChange(PROP_DIRTY);
				}
			}
		}
	};
	private ScriptRunOverlay runOverlay;
	/**
	 * Offset in pixels applied to the docking delta, 10 to the left and 10 down.
	 */
	private final Point RUN_OVERLAY_MARGIN = new Point(10, 10);
	private ScriptController scrCtlr;
	private StyledText stText;
	private ScriptDebugVariablesPanel variablesPanel;
	private SashForm editorSash;

	private static final String ANNOTATION_BREAKPOINT = "com.garmedor.debug.breakpoint";

	private static final String ANNOTATION_CURRENT_LINE = "com.garmedor.debug.currentLine";
	/**
	 * Holds the one current-line annotation this editor added, so it can be removed before the
	 * next one is added, on resume and on dispose.
	 */
	private volatile Annotation currentLineAnnotation;

	/**
	 * The breakpoint model is shared by all editors, so only changes for the script named like
	 * this editor's input trigger a rebuild.
	 */
	private final ScriptBreakpointModel.ChangeListener bpChangeListener = changedScript -> {
		ScriptDoc input = getEditorInput();
		if (input != null && changedScript.equals(input.getName())) {
			refreshBreakpointAnnotations();
		}
	};

	private final ScriptDebugUi.Listener debugUiListener = new ScriptDebugUi.Listener() {
		@Override
		public void onSuspended(ScriptDebugFrame frame) {
			ScriptDoc input = getEditorInput();
			// Frames for other scripts are ignored, so each open editor marks only its own script.
			// Resume, by contrast, clears state in every editor.
			if (input != null && input.getName().equals(frame.scriptName)) {
				showCurrentLine(frame.lineNumber);
				setPausedStatus(frame);
				if (variablesPanel != null) {
					variablesPanel.showFrame(frame);
				}
			}
		}

		@Override
		public void onResumed() {
			clearCurrentLine();
			clearPausedStatus();
			if (variablesPanel != null) {
				variablesPanel.clear();
			}
		}

		@Override
		public void onDebugStateChanged(boolean suspended) {
			if (scrCtlr != null) {
				scrCtlr.updateActions();
			}
		}
	};

	/**
	 * The document provider is set before the part is built, and the controller is created here
	 * because createSourceViewer calls its installListeners before part creation finishes.
	 * Subclasses can supply their own controller through createController.
	 */
	public ScriptEditor() {
		setDocumentProvider(new ScriptDocumentProvider());
		scrCtlr = createController();
	}

	@Override
	protected void adjustHighlightRange(int offset, int length) {
		// Only viewers that implement ITextViewerExtension5 expose the range; for other viewers
		// this does nothing.
		ISourceViewer viewer = getSourceViewer();
		if (viewer instanceof ITextViewerExtension5 extension)
			extension.exposeModelRange(new Region(offset, length));
	}

	@Override
	public void connect(IMvcModel model, IMvcController controller) {
		// Both arguments are ignored; connecting only marks the input as having an open view.
		var input = getEditorInput();
		input.setHasOpenView(true);
	}

	@Override
	public Control control() {
		return null;
	}

	@Override
	public ScriptController controller() {
		return scrCtlr;
	}

	protected ScriptController createController() {
		return new ScriptController();
	}

	/**
	 * The overlay's run action calls runScript on whatever input the editor holds when it is
	 * clicked. The first dock is posted with asyncExec so it runs after the current event, once
	 * the widgets have been laid out.
	 */
	private void createRunOverlay(Composite parent)
	{
		// Dock the run overlay when the editor is resized, scrolled or text is changed
		stText.addControlListener(new ControlListener() {

			@Override
			public void controlMoved(ControlEvent e) {
				dockRunOverlay(true);
			}

			@Override
			public void controlResized(ControlEvent e) {
				dockRunOverlay(true);
			}
		});
		stText.getVerticalBar().addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				dockRunOverlay(true);
			}
		});
		stText.getHorizontalBar().addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				dockRunOverlay(true);
			}
		});
		stText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				dockRunOverlay(true);
			}
		});

		// Create the overlay widget
		runOverlay = new ScriptRunOverlay(parent, SWT.NO_FOCUS,
				() -> getEditorInput().runScript(), this);

		// Dock the overlay
		parent.getDisplay().asyncExec(() -> dockRunOverlay(true));
	}

	@Override
	public void createPartControl(Composite parent) {
		// The sash stacks the text editor above the variables panel, and the weights 80 and 20
		// apply in that child creation order. The debug UI is installed before this editor
		// registers as its listener.
		editorSash = new SashForm(parent, SWT.VERTICAL);
		super.createPartControl(editorSash);
		variablesPanel = new ScriptDebugVariablesPanel(editorSash);
		editorSash.setWeights(new int[] {80, 20});
		ScriptDebugUi.get().install();
		ScriptDebugUi.get().addListener(debugUiListener);
		// Deferred so the annotation model and document for the input are in place before
		// breakpoints are drawn.
		Display.getDefault().asyncExec(this::refreshBreakpointAnnotations);
	}

	@Override
	protected ISourceViewer createSourceViewer(Composite parent,
			IVerticalRuler ruler, int styles) {

		ISourceViewer srcViewer = super.createSourceViewer(parent, ruler, styles);
		// Kept because the overlay is parented on this widget and getControl returns it.
		stText = srcViewer.getTextWidget();

		getSourceViewerDecorationSupport(srcViewer);

		// Needs the viewer to exist, which is why the controller is created in the constructor.
		scrCtlr.installListeners();

		createRunOverlay(stText);

		ruler.getControl().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				int line = ruler.getLineOfLastMouseButtonActivity() + 1;
				ScriptDoc input = getEditorInput();
				if (input != null) {
					ScriptBreakpointModel.get().toggle(input.getName(), line);
				}
			}
		});
		ScriptBreakpointModel.get().addChangeListener(bpChangeListener);

		return srcViewer;
	}

	@Override
	public void disconnect() {
		var input = getEditorInput();
		// Only removes the property listener from the current input; the controller stays
		// connected.
		installPropertyListener(input, false);
	}

	@Override
	public void dispose() {
		// Leaves the shared debug UI and breakpoint model first, so no callback reaches this
		// editor after its widgets are gone, then clears the annotation and status before
		// disposing the controller and the part.
		ScriptDebugUi.get().removeListener(debugUiListener);
		ScriptBreakpointModel.get().removeChangeListener(bpChangeListener);
		clearCurrentLine();
		clearPausedStatus();
		disconnect();
		// The controller takes its items off the window's tool bar for editors.
		if (scrCtlr != null) {
			scrCtlr.dispose();
		}
		scrCtlr = null;
		super.dispose();
	}

	/**
	 * ptDelta is the offset from the overlay's location to a point 44 px left of the parent's
	 * right edge at y 0. Example: width 600 with the overlay at (100, 30) gives a delta of (456,
	 * -30), and after the margin move receives (446, -20).
	 */
	private void dockRunOverlay(boolean force) {
		Rectangle rcClient = runOverlayParent().getBounds();
		Point ptLocation = runOverlay.getLocation();
		Point ptDelta = new Point(
				rcClient.width - 44 - ptLocation.x,
				-runOverlay.getLocation().y);

		if (!dockRunOverlay && !force) {
			// In the non-forced undocked case, docking switches back on when either coordinate is
			// past the delta less 5, and the overlay is not moved in this call.
			if (ptLocation.x > ptDelta.x - 5 || ptLocation.y > ptDelta.y - 5)
				dockRunOverlay = true;
		} else {
			runOverlay.move(ptDelta.x - RUN_OVERLAY_MARGIN.x,
					ptDelta.y + RUN_OVERLAY_MARGIN.y);
		}
	}

	@Override
	public void doSave(IProgressMonitor pm) {

		// Cancelling the monitor on failure tells the caller the save did not complete.
		// String.valueOf makes a null exception message show as "null" rather than failing.
		IPersistable persistable = getEditorInput();
		try {
			persistable.doSave(pm);
		} catch (IOException ex) {
			LOG.error("ScriptEditor#doSave()", ex);
			if (pm != null) {
				pm.setCanceled(true);
			}
			MessageDialog.openError(getSite().getShell(), "Save", String.valueOf(ex.getMessage()));
		}
	}

	@Override
	public void doSaveAs() {

		var persistable = (IPersistable) getEditorInput();
		try {
			// Saves through the input with SaveAs.PRESERVE; failures are logged and reported the
			// same way as in doSave.
			persistable.doSaveAs(SaveAs.PRESERVE);
		} catch (IOException ex) {
			LOG.error("ScriptEditor#doSaveAs()", ex);
			MessageDialog.openError(getSite().getShell(), "Save As", String.valueOf(ex.getMessage()));
		}
	}

	@Override
	protected void doSetInput(IEditorInput input) throws CoreException {
		// Inputs must implement IPropertyChangeNotifier; any other type fails this cast or the one
		// below with ClassCastException.
		var oldInput = (IPropertyChangeNotifier) getEditorInput();
		// The listener is moved before super.doSetInput, so property events from the new input
		// reach onProp as soon as it is set.
		if (input != oldInput) {
			if (oldInput != null) {
				installPropertyListener(oldInput, false);
			}
			if (input != null) {
				installPropertyListener((IPropertyChangeNotifier) input, true);
			}
			super.doSetInput(input);
			Display.getDefault().asyncExec(this::refreshBreakpointAnnotations);
		}
		// Runs even when the input is unchanged, so the controller and the view are reconnected
		// and the tab image is reapplied on every call.
		scrCtlr.connect(model(), this);
		connect(model(), scrCtlr);
		updateTabImage();
	}

	private void updateTabImage()
	{
		Image tabIcon = ImageCache.getImage(ImageConst.SCRIPT_FILE());
		// The image is applied only if the cache returned one that is still live; otherwise the
		// current title image stays.
		if (tabIcon != null && !tabIcon.isDisposed()) {
			setTitleImage(tabIcon);
		}
	}

	@Override
	protected void editorContextMenuAboutToShow(IMenuManager menu) {
		// The group separators come first so the addAction and appendToGroup calls below have
		// groups to target. Groups appear in this order.
		menu.add(new Separator(ITextEditorActionConstants.GROUP_OPEN));
		menu.add(new Separator(ITextEditorActionConstants.GROUP_UNDO));
		menu.add(new Separator(ITextEditorActionConstants.GROUP_COPY));
		menu.add(new Separator(ITextEditorActionConstants.GROUP_SAVE));
		menu.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));

		var scriptCtlr = controller();

		IAction action = getAction(ActionFactory.UNDO.getId());
		// On macOS the icons are removed from the shared undo and redo actions themselves, not
		// only from this menu.
		if (OS.OSX) {
			action.setImageDescriptor(null);
			action.setDisabledImageDescriptor(null);
		}
		addAction(menu, ITextEditorActionConstants.GROUP_UNDO, action.getId());

		action = getAction(ActionFactory.REDO.getId());
		if (OS.OSX) {
			action.setImageDescriptor(null);
			action.setDisabledImageDescriptor(null);
		}
		addAction(menu, ITextEditorActionConstants.GROUP_UNDO, action.getId());

		// Cut/Copy/Paste
		addAction(menu, ITextEditorActionConstants.GROUP_COPY, ActionFactory.CUT.getId());
		addAction(menu, ITextEditorActionConstants.GROUP_COPY, ActionFactory.COPY.getId());
		addAction(menu, ITextEditorActionConstants.GROUP_COPY, ActionFactory.PASTE.getId());
		addAction(menu, ITextEditorActionConstants.GROUP_COPY, ActionFactory.SELECT_ALL.getId());
		menu.appendToGroup(ITextEditorActionConstants.GROUP_COPY, new Separator());

		// SaveAs
		menu.appendToGroup(ITextEditorActionConstants.GROUP_SAVE, scriptCtlr.getAction("saveAs"));

		// Preferences
		menu.appendToGroup(IWorkbenchActionConstants.MB_ADDITIONS, new Separator("settings"));

		// Goes into a "settings" group created just above inside the additions group.
		IAction actPrefers = getAction("Preferences.ContextAction") ;
		menu.appendToGroup("settings", actPrefers);
	}

	private void refreshBreakpointAnnotations() {
		ScriptDoc input = getEditorInput();
		if (input == null) {
			return;
		}
		IAnnotationModel model = getDocumentProvider().getAnnotationModel(input);
		IDocument doc = getDocumentProvider().getDocument(input);
		if (model == null || doc == null) {
			return;
		}
		// Breakpoint annotations are collected first and removed afterwards, so the model is not
		// changed while its iterator is in use.
		Iterator<?> it = model.getAnnotationIterator();
		List<Annotation> toRemove = new ArrayList<>();
		while (it.hasNext()) {
			Object obj = it.next();
			if (obj instanceof Annotation a && ANNOTATION_BREAKPOINT.equals(a.getType())) {
				toRemove.add(a);
			}
		}
		for (Annotation a : toRemove) {
			model.removeAnnotation(a);
		}
		for (int line : ScriptBreakpointModel.get().getBreakpoints(input.getName())) {
			try {
				// Converts the 1-based breakpoint line to a 0-based document line; breakpoint 3
				// covers the document's third line. Lines beyond the end of the document raise
				// BadLocationException and get no annotation.
				IRegion info = doc.getLineInformation(line - 1);
				model.addAnnotation(
						new Annotation(ANNOTATION_BREAKPOINT, false,
								"Breakpoint at line " + line),
						new Position(info.getOffset(), info.getLength()));
			} catch (BadLocationException e) {
			}
		}
	}

	private void showCurrentLine(int lineNumber) {
		ScriptDoc input = getEditorInput();
		// Non-positive line numbers are ignored, as are frames that arrive while there is no
		// input.
		if (input == null || lineNumber <= 0) {
			return;
		}
		IAnnotationModel model = getDocumentProvider().getAnnotationModel(input);
		IDocument doc = getDocumentProvider().getDocument(input);
		if (model == null || doc == null) {
			return;
		}
		Annotation old = currentLineAnnotation;
		if (old != null) {
			model.removeAnnotation(old);
		}
		try {
			IRegion info = doc.getLineInformation(lineNumber - 1);
			Annotation annotation = new Annotation(ANNOTATION_CURRENT_LINE, false,
					"Current line");
			currentLineAnnotation = annotation;
			model.addAnnotation(annotation,
					new Position(info.getOffset(), info.getLength()));
			// Moves the caret to the start of the paused line and scrolls it into view.
			selectAndReveal(info.getOffset(), 0);
		} catch (BadLocationException e) {
		}
	}

	private void clearCurrentLine() {
		Annotation old = currentLineAnnotation;
		if (old == null) {
			return;
		}
		// The field is cleared before the input check, so no stale reference remains even when
		// there is no input to remove it from.
		currentLineAnnotation = null;
		ScriptDoc input = getEditorInput();
		if (input == null) {
			return;
		}
		IAnnotationModel model = getDocumentProvider().getAnnotationModel(input);
		if (model != null) {
			model.removeAnnotation(old);
		}
	}

	private void setPausedStatus(ScriptDebugFrame frame) {
		IStatusLineManager status = getEditorSite().getActionBars().getStatusLineManager();
		// The status line shows text only, with no image.
		status.setMessage(null, "Paused at line " + frame.lineNumber + " in " + frame.scriptName);
	}

	private void clearPausedStatus() {
		IStatusLineManager status = getEditorSite().getActionBars().getStatusLineManager();
		status.setMessage(null, null);
	}

	public Control getControl()
	{
		return stText;
	}

	@Override
	public ScriptDoc getEditorInput()
	{
		// Narrows the input to ScriptDoc; any other input type fails here with ClassCastException.
		return (ScriptDoc)super.getEditorInput();
	}

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		super.init(site, input);
		// The tab icon is set here and again on each doSetInput.
		updateTabImage();
	}

	@Override
	protected void initializeEditor() {
		super.initializeEditor();

		// Set the SourceViewerConfiguration for the type of file edited here
		setSourceViewerConfiguration(new SourceViewerConfig("js"));
	}

	private void installPropertyListener(IPropertyChangeNotifier notifier, boolean install) {
		// Checked only when assertions are enabled; otherwise a null notifier fails on the
		// listener call.
		assert notifier != null;
		if (install)
			notifier.addPropertyListener(onProp);
		else
			notifier.removePropertyListener(onProp);
	}

	@Override
	public boolean isDirty()
	{
		// The dirty state comes from the input's modified flag rather than the text document; the
		// input announces changes through the MODIFIED property.
		IPersistable persistable = getEditorInput();
		return persistable.isModified();
	}

	@Override
	public boolean isSaveAsAllowed()
	{
		return false;
	}

	@Override
	public IMvcModel model() {
		// The input serves as the model, so the model changes whenever the input does.
		return getEditorInput();
	}

	/**
	 * Matches the widget the overlay is created on in createSourceViewer, so the bounds used for
	 * docking are the text widget's.
	 */
	private Composite runOverlayParent() { return stText; }

	@Override
	public void setDockRunOverlay(boolean dock) {
		dockRunOverlay = dock;
	}
}
