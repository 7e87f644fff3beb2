/*
 * Controls a diff view inside an Eclipse workbench part. installListeners gets the part's action
 * bars and window, creates the actions, fills the bars and the context menu, and hooks focus and
 * part listeners. Focus changes connect or disconnect those actions as global action handlers.
 * Every part event refreshes the status-line comparison summary, which shows only while this
 * view's part is the active one. Preview documents get neither global handlers nor a summary.
 * Alerts and summary panels are created lazily, and dispose removes the part listener and panels
 * before the superclass teardown.
 */
package com.garmedor.ui;

import com.garmedor.DocType;
import com.garmedor.Msg;
import com.garmedor.SaveAs;
import com.garmedor.interfaces.IDiffDoc;
import com.garmedor.interfaces.IDiffModel;
import com.garmedor.interfaces.IDoc;
import com.garmedor.internal.TagReportConfig;
import com.garmedor.script.Role;
import com.garmedor.ui.actions.Compare2WayVerticalAction;
import com.garmedor.ui.actions.Compare3WayVerticalAction;
import com.garmedor.ui.actions.CompareSummaryAction;
import com.garmedor.ui.actions.CopyLeftAction;
import com.garmedor.ui.actions.CopyLeftMenuAction;
import com.garmedor.ui.actions.CopyRightAction;
import com.garmedor.ui.actions.CopyRightMenuAction;
import com.garmedor.ui.actions.CreatePatchAction;
import com.garmedor.ui.actions.OpenFileAction;
import com.garmedor.ui.actions.OpenLocalFileAction;
import com.garmedor.ui.actions.OpenRemoteFileAction;
import com.garmedor.ui.actions.ReportAction;
import com.garmedor.ui.actions.SaveAction;
import com.garmedor.ui.actions.SaveAsAction;
import com.garmedor.ui.actions.SwapMenuAction;
import com.norvabex.ObjectUtil;
import com.norvabex.eclipse.util.Goto;
import com.norvabex.interfaces.IMvcModel;
import com.norvabex.interfaces.IMvcView;
import com.norvabex.ui.swt.IFocusNotifier;

import java.util.Collection;
import java.util.ResourceBundle;
import java.util.Set;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * The base class for the differencer controller.
 */
@SuppressWarnings("restriction")
public class DiffController extends ActionController {
	/**
	 * Created lazily by alerts(), so it may still be null before the first call.
	 */
	protected Alerts alerts;
	/**
	 * Created on the first summary update and disposed in dispose().
	 */
	private SummaryStatusLineGroup panels;
	/** Updates the comparison summary on any part change. */
	private IPartListener summaryVisibilityPartListener;

	/**
	 * Window of the view's site, set by installListeners or lazily by window(), and cleared in
	 * dispose().
	 */
	private IWorkbenchWindow window;

	public Alerts alerts() {
		if (alerts == null) {
			alerts = new Alerts(this);
		}

		return alerts;
	}// end alerts()

	@Override
	public void connect(IMvcModel mvcModel, IMvcView mvcView) {
		// The old model is read before connect replaces it, so alerts hear of an input change only
		// when the model really differs.
		Object oldModel = super.model();
		super.connect(mvcModel, mvcView);

		if (!ObjectUtil.areEqual(mvcModel, oldModel)) {
			alerts().inputChanged();
		}
	}

	/**
	 * Install global handlers
	 */
	@Override
	public void connectGlobalActions(boolean connect) {
		DiffView dView = view();
		IDiffDoc dDoc = dView.getInput();
		int triadIx = triadIndex();
		// Preview documents never take over the global handlers, and this early return also skips
		// the summary update.
		if (dDoc.docType(triadIx) == DocType.PREVIEW) {
			return;
		}

		Collection<IAction> actions = actions();
		if (actions.isEmpty()) {
			return;
		}

		IActionBars actionBars = getActionBars();

		for (IAction action : actions) {
			String id = action.getId();

			// Set the handlers
			if (connect) {
				actionBars.setGlobalActionHandler(id, action);
			} else {
				// Do not reset the global handler if it is already
				// changed to some other action. Might occur when
				// another view has already taken over
				if (actionBars.getGlobalActionHandler(id) == action) {
					actionBars.setGlobalActionHandler(id, null);
				}
			}
		}
		// Makes the handler changes take effect in the workbench.
		actionBars.updateActionBars();

		// Update the available actions
		if (connect) {
			// Update the global actions
			updateActions();
		}
		// The summary is refreshed on both connect and disconnect.
		updateComparisonSummary();
	}

	/**
	 * The base class creates no model; subclasses that need one override this.
	 */
	protected IDiffModel createDiffModel() {
		return null;
	}

	protected SummaryStatusLineGroup createSummaryPanels() {
		return new SummaryStatusLineGroup(window().getShell(),
				getActionBars(), statusLineContributionSuffix());
	}// end createSummaryPanels()

	protected String statusLineContributionSuffix() {
		// The identity hash in hex, such as "1f" for 31, keeps status line contribution ids apart
		// for each controller instance.
		return Integer.toHexString(System.identityHashCode(this));
	}

	@Override
	public void dispose() {
		// The listener is removed while the window is still known, because the field is cleared
		// only at the end.
		if (window != null && summaryVisibilityPartListener != null) {
			window.getPartService().removePartListener(
					summaryVisibilityPartListener);
			summaryVisibilityPartListener = null;
		}

		if (panels != null) {
			panels.dispose();
			panels = null;
		}
		super.dispose();
		// Cleared last; a later window() call would fetch the active window again.
		window = null;
	}// end dispose()

	protected void focusGained(FocusEvent evt) {
		Shell shell = window().getShell();
		// Focus events that arrive after the shell is gone or disposed are ignored.
		if (shell == null || shell.isDisposed()) {
			return;
		}

		if (evt.widget instanceof MenuCombo) {
			// menu combos only refresh the action bars
			getActionBars().updateActionBars();
		} else {
			// Any other widget reconnects the full set of handlers, which also updates the actions
			// and the summary.
			connectGlobalActions(true);
		}
	}// end focusGained()

	protected void focusLost(FocusEvent evt) {
		Shell shell = window().getShell();
		if (shell == null || shell.isDisposed()) {
			return;
		}

		// On focus lost => disconnect the individual global handlers
		disconnectIndividualGlobalActions(getActionBars());
		// Makes the removed handlers take effect at once.
		getActionBars().updateActionBars();
	}// end focusLost()

	// -------------------------------------------------------------------------

	public IDoc getSubInput(Role role) {
		// Always reads from the first triad, index 0.
		return model().doc(0, role);
	}

	/**
	 * Initialize the next/previous delta buttons
	 */
	protected void initializeGotoDiffButtons() {
		// Missing buttons are skipped; each button found is bound to the action registered under
		// that id.
		GotoDiffButton btnGoto = view().getGotoButton(Goto.NEXT);
		if (btnGoto != null) {
			btnGoto.initialize(getAction("nextDelta"));
		}

		btnGoto = view().getGotoButton(Goto.PREVIOUS);
		if (btnGoto != null) {
			btnGoto.initialize(getAction("previousDelta"));
		}
	}// end initializeGotoDiffButtons()

	public void installListeners() {
		DiffView dView = view();
		IWorkbenchPart part = dView.getPart();
		// Action bars come from the view site or the editor site; for any other part type no
		// actions, bars or listeners are set up.
		if (part instanceof IViewPart) {
			setActionBars(((IViewPart) part).getViewSite().getActionBars());
		} else if (part instanceof IEditorPart) {
			setActionBars(((IEditorPart) part).getEditorSite().getActionBars());
		} else {
			return;
		}

		// Stored so that dispose removes the part listener from the same window it was added to.
		window = dView.getSite().getWorkbenchWindow();

		// Create actions
		makeActions();
		// Fill the action bars
		fillActionBars(getActionBars());
		// The context menu
		installContextMenu();

		FocusListener onFocus = new org.eclipse.swt.events.FocusListener() {

			public void focusGained(FocusEvent evt) {
				DiffController.this.focusGained(evt);
			}

			public void focusLost(FocusEvent evt) {
				DiffController.this.focusLost(evt);
			}
		};

		// The focus listener is attached only when the view can report focus changes.
		if (dView instanceof IFocusNotifier) {
			dView.addFocusListener(onFocus);
		}

		// Detect changes on the active page
		summaryVisibilityPartListener = new IPartListener() {

			// Every part event leads to updateComparisonSummary, which itself checks whether this
			// part is the active one.
			public void partActivated(IWorkbenchPart part) {
				updateComparisonSummary();
			}

			public void partBroughtToTop(IWorkbenchPart part) {
				updateComparisonSummary();
			}

			public void partClosed(IWorkbenchPart part) {
				updateComparisonSummary();
			}

			public void partDeactivated(IWorkbenchPart part) {
				updateComparisonSummary();
			}

			public void partOpened(IWorkbenchPart part) {
				updateComparisonSummary();
			}
		};

		window.getPartService().addPartListener(
				summaryVisibilityPartListener);
	}// end installListeners()

	public boolean isThreeWay() {
		return view().isThreeWay();
	}// end isThreeWay()

	@Override
	protected void makeActions() {
		ResourceBundle bundle = Msg.constructedKeyBundle();

		IWorkbenchWindow window = window();
		DiffView dView = view();

		// swap panels
		addAction(new SwapMenuAction(bundle, 0, dView));
		addAction(new SwapMenuAction(bundle, 1, dView));

		// compare contents summary
		addAction(new CompareSummaryAction(bundle, dView));

		// patch
		addAction(new CreatePatchAction(bundle, dView));

		// Report
		Set<TagReportConfig.Format> formats = TagReportConfig.getSupportedFormats();
		// One report action for each supported report format.
		for (TagReportConfig.Format format : formats) {
			addAction(new ReportAction(bundle, format, dView));
		}

		// ------------------
		// { compare
		// two way copy right/left
		boolean toolBar = false;
		addAction(new CopyRightAction(bundle, window, toolBar));
		addAction(new CopyLeftAction(bundle, window, toolBar));
		addAction(new CopyRightMenuAction(bundle, 0, dView, toolBar));
		addAction(new CopyRightMenuAction(bundle, 1, dView, toolBar));
		addAction(new CopyLeftMenuAction(bundle, 0, dView, toolBar));
		addAction(new CopyLeftMenuAction(bundle, 1, dView, toolBar));

		// add to toolbar, also
		// two way copy right/left
		toolBar = true;
		addAction(new CopyRightMenuAction(bundle, 0, dView, toolBar));
		addAction(new CopyRightMenuAction(bundle, 1, dView, toolBar));
		addAction(new CopyLeftMenuAction(bundle, 0, dView, toolBar));
		addAction(new CopyLeftMenuAction(bundle, 1, dView, toolBar));

		// two way copy right/left
		addAction(new CopyRightAction(bundle, window, toolBar));
		addAction(new CopyLeftAction(bundle, window, toolBar));

		// horizontal/vertical layout
		addAction(new Compare2WayVerticalAction(bundle, dView));
		addAction(new Compare3WayVerticalAction(bundle, dView));
		// }

		makeOpenSaveActions();

	}// end makeActions()

	protected void makeOpenSaveActions() {
		DiffView view = view();
		addAction(new SaveAction());
		addAction(new OpenFileAction(view));
		addAction(new OpenLocalFileAction(view));
		addAction(new OpenRemoteFileAction(view));
		addAction(new SaveAsAction(SaveAs.LOCAL));
		addAction(new SaveAsAction(SaveAs.REMOTE));
	}// end makeOpenSaveActions()

	/**
	 * Retrieves the document holding the complete comparison.
	 * 
	 * @return document which holds subordinated model documents.
	 */
	@Override
	public IDiffDoc model() {
		return (IDiffDoc) super.model();
	}// end model()

	public void showAlerts() {
		// Preview documents get no intro hint.
		if (model().docType(0) != DocType.PREVIEW) {
			alerts().showIntroHint(true, false);
		}
	}

	protected int triadIndex() {
		DiffView dView = view();
		IDiffDoc dDoc = dView.getInput();
		// Clamps the view's triad index to the last triad; for example, index 3 with 2 triads
		// gives 1.
		return Math.min(dView.triadIndex(), dDoc.triadCount() - 1);
	}

	public void updateComparisonSummary() {
		// summary is not supported for preview documents
		if (view().getInput().docType(0) == DocType.PREVIEW) {
			return;
		}

		// Panels are created on first use; a subclass returning null from createSummaryPanels
		// turns the summary off.
		if (panels == null) {
			panels = createSummaryPanels();
		}

		if (panels == null) {
			return;
		}

		IWorkbenchPart myPart = view().getPart();
		IWorkbenchWindow w = window();
		IWorkbenchPage page = w != null ? w.getActivePage() : null;

		// Active only when the page's active part is this view's part; otherwise the summary
		// contributions are hidden.
		boolean partIsActive = (myPart != null && page != null && page
				.getActivePart() == myPart);

		// Show/hide status line contributions depending on active state
		panels.setSummaryContributionsVisible(partIsActive);

		if (partIsActive) {
			IAction action = getAction("compareSummary");
			// Only the active part recomputes the summary, from the view's delta model and the
			// compareSummary action.
			panels.updateSummary(view().deltaModel(), action, isThreeWay());
		}
	}// end updateComparisonSummary()

	@Override
	public DiffView view() {
		return (DiffView) super.view();
	}// end view()

	protected /* @Nullable */IWorkbenchWindow window() {
		// Falls back to the active window when installListeners has not set one.
		if (window == null) {
			window = UiUtil.getActiveWindow();
		}
		return window;
	}// end window()
}
