/*
 * An abstract SWT window that shows a print preview of an IPrintable, with a row of Print, Page
 * Setup, page, zoom and Close buttons above the preview and a status line below it. Building the
 * contents starts a background thread that runs the printable against the preview composite. While
 * that thread runs, a synchronized previewing flag keeps Print, Page Setup and Close disabled and
 * refuses to close the shell. Button clicks, key presses and preview events all lead to the update
 * methods, which enable buttons and show the page number. The window copies the size, location and
 * maximized state of the outermost ancestor shell, hides all ancestors while it is active, and
 * shows them again on close.
 */
package com.garmedor.ui.printing;

import com.garmedor.App;
import com.garmedor.Msg;
import com.garmedor.ui.ButtonFactory;
import com.garmedor.ui.UIMsg;
import com.norvabex.ui.concurrency.UiExecutor;
import com.norvabex.ui.swt.ProgressMonitorProxy;
import com.norvabex.util.OS;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.StatusLineManager;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public abstract class PrintPreviewWindow extends Window {

	/// <summary>
	/// The ID of the Close button.
	/// </summary>
	public static final int CLOSE_ID = 256;

	/**
	 * Button IDs are distinct powers of two; handleButtonSelection switches on the ID that
	 * ButtonFactory maps back from a clicked button.
	 */
	public static final int NEXT_PAGE_ID = 16;

	public static final int PAGE_SETUP_ID = 2;

	public static final int PREVIOUS_PAGE_ID = 32;

	public static final int PRINT_ID = 4;

	public static final int PRINT_PREVIEW_ID = 8;

	/// <summary>
	/// The possible preview zoom factors (or percentages)
	/// represented as <see cref="Float">float</see>s where 1.0f represents 100%.
	/// </summary>
	public static final float[] ZOOM_FACTORS = { 0.5f, 1.0f, 2.0f };

	/// <summary>
	/// The ID of the Zoom In button.
	/// </summary>
	public static final int ZOOM_IN_ID = 64;

	/// <summary>
	/// The ID of the Zoom Out button.
	/// </summary>
	public static final int ZOOM_OUT_ID = 128;

	/// <summary>
	/// Gets an array of <see cref="Shell">Shell</see>s including the specified <see paramref="shell">shell</see> that is
	/// link
	/// together via their <see cref="Control.Parent">Control.Parent</see> property.
	/// </summary>
	/// <param name="shell">the shell at maximum depth</param>
	/// <returns>the shells starting with the shell at minimum depth</returns>
	private static Shell[] getParentShells(Shell shell) {
		List<Shell> parents = new ArrayList<Shell>();
		for (; shell != null; shell = (Shell) shell.getParent()) {
			// Inserting at index 0 puts the root shell first and the given shell last, so
			// parents[0] is the outermost window and the last entry is the direct parent; a null
			// shell yields an empty array.
			parents.add(0, shell);
		}
		return parents.toArray(new Shell[parents.size()]);
	}

	/**
	 * Forwards action creation to this window's overridable createButtonAction, so each button the
	 * factory makes gets that method's action for its ID.
	 */
	private final ButtonFactory buttonFactory = new ButtonFactory() {
		@Override
		protected IAction createButtonAction(int id) {
			return PrintPreviewWindow.this.createButtonAction(id);
		}
	};

	private Composite cmpButtonBar;

	private PreviewPrinterComposite cmpPreview;

	/**
	 * One listener shared by the buttons, the button bar and the preview; selections from anything
	 * but a Button are ignored, and any event type other than these three throws, so it may only
	 * be registered for them.
	 */
	private final Listener listener = new Listener() {
		@Override
		public void handleEvent(Event event) {
			switch (event.type) {
			case SWT.KeyDown:
				handleKeyDown(event);
				break;
			case SWT.MouseWheel:
				handleMouseWheel(event);
				break;
			case SWT.Selection:
				if (event.widget instanceof Button)
					handleButtonSelection(event);
				break;
			default:
				throw new IllegalArgumentException("event");
			}
		}
	};

	// The stored page setup, read before the preview's device is made so its orientation holds.
	private PageSetup pageSetup = App.instance().printBoss().getPageSetup();

	/**
	 * Ancestor shells from root to direct parent, fixed at construction and empty when no parent
	 * was given.
	 */
	private final Shell[] parents;

	/**
	 * True while the background thread runs printable.print; read and written only through the
	 * synchronized accessors.
	 */
	private boolean previewing = false;

	private final IPrintable printable;

	private final StatusLineManager statusLine = new StatusLineManager();

	/**
	 * Button bar tab order, fetched on the first traversal and then reused, so the bar's later tab
	 * list is never read again.
	 */
	private Control[] tabList;

	/**
	 * Starts true so each resize refits the page; the first zoom in or out that changes the factor
	 * clears it, and nothing shown sets it back.
	 */
	private boolean zoomToFitOnResize = true;

	public PrintPreviewWindow(Shell parent, IPrintable printable) {
		// Created with no parent shell; the given parent is only used for the title, size and
		// location, and is hidden while this window is active.
		super((Shell) null);

		if (printable == null)
			throw new NullPointerException("printable");

		parents = getParentShells(parent);
		this.printable = printable;
		// Makes open() return only after the window has closed.
		setBlockOnOpen(true);
	}

	public void beginPreviewPrinting() {
		// Quick exit on the UI thread; the thread checks again under the lock, since another call
		// could start a thread in between.
		if (isPreviewing())
			return;

		final IProgressMonitor pm = new ProgressMonitorProxy(cmpPreview, statusLine.getProgressMonitor());

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Check and set under the window's lock so at most one preview run happens at a
				// time; setPreviewing(true) also refreshes the widgets, disabling Print, Page
				// Setup and Close.
				synchronized (PrintPreviewWindow.this) {
					if (isPreviewing())
						return;
					setPreviewing(true);
				}
				try {
					if ((cmpPreview != null) && !cmpPreview.isDisposed()) {
						printable.print(cmpPreview, pm);
					}
				} finally {
					// Cleared in finally so a failing print still re-enables the buttons and lets
					// the window close.
					setPreviewing(false);
				}
			}
		}).start();
	}

	public boolean canZoomIn() {
		if (cmpPreview != null) {
			float zoomFactor = cmpPreview.getZoomFactor();
			// True when any listed factor exceeds the current one: at 1.0 the 2.0 entry allows
			// zooming in, at 2.0 nothing does, and a fitted factor such as 1.3 also allows it.
			for (int zoomFactorIndex = 0; zoomFactorIndex < ZOOM_FACTORS.length; ++zoomFactorIndex) {
				if (zoomFactor < ZOOM_FACTORS[zoomFactorIndex])
					return true;
			}
			return false;
		}
		else {
			return false;
		}
	}

	public boolean canZoomOut() {
		if (cmpPreview != null) {
			float zoomFactor = cmpPreview.getZoomFactor();
			// Mirror of canZoomIn: true when any listed factor is below the current one, so at 0.5
			// or less zoom out is off.
			for (int zoomFactorIndex = ZOOM_FACTORS.length - 1; zoomFactorIndex >= 0; --zoomFactorIndex) {
				if (ZOOM_FACTORS[zoomFactorIndex] < zoomFactor) return true;
			}
			return false;
		}
		else {
			return false;
		}
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		setShellStyle(getShellStyle() & ~SWT.CLOSE);
		int parentCount = parents.length;
		// The title is copied from the direct parent, the last entry in parents.
		if (parentCount > 0)
			newShell.setText(parents[parentCount - 1].getText());
	}

	protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
		// The factory may return null; then no listener is registered and the caller gets null.
		Button button = buttonFactory.createButton(parent, id, label, defaultButton);
		if (button != null) {
			button.addListener(SWT.KeyDown, listener);
			button.addListener(SWT.MouseWheel, listener);
			button.addListener(SWT.Selection, listener);
		}
		return button;
	}

	protected IAction createButtonAction(int id) {
		// With no action, Print and Page Setup stay disabled, because updatePreviewPrintingWidgets
		// enables them only when an action exists and is enabled.
		return null;
	}

	protected Composite createButtonBar(Composite parent) {
		GridLayout layout = new GridLayout();
		layout.numColumns = 0;

		final Composite buttonBar = new Composite(parent, SWT.NONE);
		buttonBar.setLayout(layout);
		buttonBar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		createButtonsForButtonBar(buttonBar);

		// On macOS, Tab and Shift+Tab inside the bar walk the cached tab list with wrap-around,
		// and Tab also makes the newly focused control the shell's default button.
		if (OS.OSX) {
			buttonBar.addTraverseListener(new TraverseListener() {
				@Override
				public void keyTraversed(TraverseEvent event) {
					switch (event.detail) {
					case SWT.TRAVERSE_TAB_NEXT:
						Control nextControl = getNextControlInTabOrder(buttonBar, true);
						if (nextControl != null) {
							nextControl.setFocus();
							buttonBar.getShell().setDefaultButton((Button) nextControl);
							event.doit = true;
							// Keeping doit true with detail set to TRAVERSE_NONE consumes the key,
							// so the platform does not move focus a second time.
							event.detail = SWT.TRAVERSE_NONE;
						}
						break;
					case SWT.TRAVERSE_TAB_PREVIOUS:
						Control previousControl = getNextControlInTabOrder(buttonBar, false);
						if (previousControl != null) {
							previousControl.setFocus();
							event.doit = true;
							event.detail = SWT.TRAVERSE_NONE;
						}
					}
				}
			});
		}

		// Wraps focus at the ends of the row on every platform: Shift+Tab on Print goes to Close,
		// and Tab on Close goes to Print.
		btnPrint.addTraverseListener(new TraverseListener() {
			@Override
			public void keyTraversed(TraverseEvent event) {
				switch (event.detail) {
				case SWT.TRAVERSE_TAB_PREVIOUS:
					btnClose.setFocus();
					event.doit = true;
					event.detail = SWT.TRAVERSE_NONE;
				}
			}
		});
		btnClose.addTraverseListener(new TraverseListener() {
			@Override
			public void keyTraversed(TraverseEvent event) {
				switch (event.detail) {
				case SWT.TRAVERSE_TAB_NEXT:
					btnPrint.setFocus();
					event.doit = true;
					event.detail = SWT.TRAVERSE_NONE;
				}
			}
		});

		return buttonBar;
	}

	protected void createButtonsForButtonBar(Composite parent) {
		// Creation order sets the buttons' left-to-right order and their tab order; Zoom In is the
		// one requested as the default button.
		btnPrint = createButton(parent, PRINT_ID, Msg.Common_print, false);
		btnPageSetup = createButton(parent, PAGE_SETUP_ID, Msg.Common_pageSetup + "...", false);
		btnNextPage = createButton(parent, NEXT_PAGE_ID, UIMsg.PrintPreviewWindow_nextPage, false);
		btnPreviousPage = createButton(parent, PREVIOUS_PAGE_ID, UIMsg.PrintPreviewWindow_previousPage, false);
		btnZoomIn = createButton(parent, ZOOM_IN_ID, UIMsg.PrintPreviewWindow_zoomIn, true);
		btnZoomOut = createButton(parent, ZOOM_OUT_ID, UIMsg.PrintPreviewWindow_zoomOut, false);
		btnClose = createButton(parent, CLOSE_ID, UIMsg.PrintPreviewWindow_close, false);
		if (btnClose != null)
			btnClose.setEnabled(true);
	}

	@Override
	protected Control createContents(Composite parent) {
		GridLayout layout = new GridLayout();
		layout.horizontalSpacing = 0;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = 0;

		Composite contents = (Composite) super.createContents(parent);
		contents.setLayout(layout);
		contents.setLayoutData(new GridData(GridData.FILL_BOTH));

		// The bar is added before the preview so it sits above it in the one-column grid.
		cmpButtonBar = createButtonBar(contents);

		createPreviewComposite(contents);

		if (cmpButtonBar != null) {
			cmpButtonBar.addListener(SWT.KeyDown, listener);
			cmpButtonBar.addListener(SWT.MouseWheel, listener);
		}

		// cmpPreview must already exist here and before beginPreviewPrinting, which is why
		// createPreviewComposite runs first.
		cmpPreview.addListener(SWT.KeyDown, listener);

		// Parented to the shell beside contents, and aligned to the bottom by its GridData.
		Control statusLineControl = statusLine.createControl(contents.getShell());
		statusLineControl.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_END));

		// Started last, once the preview and status line exist, because the thread prints into
		// cmpPreview and reports progress to the status line's monitor.
		beginPreviewPrinting();

		return contents;
	}

	protected Control createPreviewComposite(Composite parent) {
		// Uses the page setup that was read when this window was built.
		cmpPreview = new PreviewPrinterComposite(parent, SWT.BORDER, pageSetup);

		GridData data = new GridData(GridData.FILL_BOTH);
		cmpPreview.setLayoutData(data);

		// Refits the page on each resize until the user picks a zoom factor.
		cmpPreview.addListener(SWT.Resize, new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (zoomToFitOnResize)
					cmpPreview.zoomToFit();
			}
		});

		// Page ends and page changes refresh the buttons and the page message, so they follow the
		// preview while it fills and while the user pages.
		cmpPreview.addPreviewPrinterListener(new IPreviewPrinterListener() {

			@Override
			public void pageEnded(PreviewPrinterComposite sender) {
				updatePreviewPrintingWidgets();
			}

			@Override
			public void pageIndexChanged(PreviewPrinterComposite sender) {
				updatePreviewPrintingWidgets();
			}
		});

		return cmpPreview;
	}

	/**
	 * Each button field is null when the factory made no button for its ID; the update methods
	 * skip null buttons.
	 */
	private Button btnClose;

	private Button btnNextPage;

	private Button btnPageSetup;

	private Button btnPreviousPage;

	private Button btnPrint;

	private Button btnZoomIn;

	private Button btnZoomOut;

	@Override
	protected Point getInitialLocation(Point initialSize) {
		// Covers the outermost ancestor that it hides; with no parent the Window defaults apply,
		// as in getInitialSize.
		return (parents.length > 0) ? parents[0].getLocation() : super.getInitialLocation(initialSize);
	}

	@Override
	protected Point getInitialSize() {
		return (parents.length > 0) ? parents[0].getSize() : super.getInitialSize();
	}

	public Control getNextControlInTabOrder(Composite buttonBar, boolean next) {
		if (buttonBar == null)
			throw new NullPointerException("buttonBar");

		if (tabList == null)
			tabList = buttonBar.getTabList();

		Control focusControl = null;
		int controlIndex = 0;
		Shell shell = buttonBar.getShell();
		for (; controlIndex < tabList.length; ++controlIndex) {
			// The current control is the first tab entry that has focus or is the shell's default
			// button; on macOS the Tab handler keeps the default button in step with focus.
			if ((shell.getDefaultButton() == tabList[controlIndex]) || tabList[controlIndex].isFocusControl()) {
				focusControl = tabList[controlIndex];
				break;
			}
		}

		// Neither is in the bar, so null is returned and the caller leaves the traversal event
		// alone.
		if (focusControl == null)
			return null;

		if (next) {
			// Wraps around: with four entries, Tab from index 3 gives 0 and Shift+Tab from 0 gives
			// 3.
			return tabList[(controlIndex == tabList.length - 1) ? 0 : ++controlIndex];
		}
		else {

			return tabList[(controlIndex == 0) ? tabList.length - 1 : --controlIndex];
		}
	}

	@Override
	protected ShellListener getShellListener() {
		// The base Window listener is kept and called from each method, so its behaviour stays and
		// the extra steps run after it.
		ShellListener onShell = super.getShellListener();
		return new ShellListener() {

			@Override
			public void shellActivated(ShellEvent event) {
				onShell.shellActivated(event);

				// Walks from the direct parent up to the root and hides each visible ancestor; the
				// root's maximized state is copied to this shell first so it matches the window it
				// covers.
				for (int parentIx = parents.length - 1; parentIx >= 0; --parentIx) {
					Shell parent = parents[parentIx];
					if (!parent.isDisposed()) {
						if (parentIx == 0) {
							Shell shell = (Shell) event.widget;
							if (!shell.isDisposed()) {
								shell.setMaximized(parent.getMaximized());
							}
						}
						if (parent.isVisible())
							parent.setVisible(false);
					}
				}
			}

			@Override
			public void shellClosed(ShellEvent event) {
				Shell shell = (Shell) event.widget;
				// The base close handling is skipped once the shell is disposed.
				if (!shell.isDisposed())
					onShell.shellClosed(event);
			}

			@Override
			public void shellDeactivated(ShellEvent e) {
				onShell.shellDeactivated(e);
			}

			@Override
			public void shellDeiconified(ShellEvent e) {
				onShell.shellDeiconified(e);
			}

			@Override
			public void shellIconified(ShellEvent e) {
				onShell.shellIconified(e);
			}
		};
	}

	protected void handleButtonSelection(Event event) {
		Button button = (Button) event.widget;
		int id = buttonFactory.getButtonId(button);

		switch (id) {
		case PRINT_ID:
		case PAGE_SETUP_ID:
			IAction action = buttonFactory.getButtonAction(button);

			// Print closes the preview first, which shows the ancestors again if no preview is
			// running, and then runs its action; Page Setup only runs its action.
			if (id == PRINT_ID) {
				getShell().close();
			}

			if ((action != null) && action.isEnabled())
				action.run();
			break;
		case NEXT_PAGE_ID:
		case PREVIOUS_PAGE_ID:
			if (cmpPreview != null) {
				if (id == NEXT_PAGE_ID)
					cmpPreview.gotoNextPage();
				else
					cmpPreview.gotoPreviousPage();
			}
			break;
		case ZOOM_IN_ID:
		case ZOOM_OUT_ID:
			if (id == ZOOM_IN_ID)
				zoomIn();
			else
				zoomOut();
			// Refreshed at once so a zoom button turns off on reaching the smallest or largest
			// listed factor.
			updateZoomFactorButtons();
			break;
		case CLOSE_ID:
			getShell().close();
			break;
		default:
			// Any ID not listed above throws.
			throw new IllegalArgumentException();
		}
	}

	protected void handleKeyDown(Event event) {
		// MOD1 (Ctrl, or Command on macOS) with Home or End jumps to the first or last page; with
		// 5 pages End sets index 4, and with no pages nothing happens.
		if ((event.stateMask & SWT.MOD1) != 0) {
			if (cmpPreview != null) {
				int pageCount = cmpPreview.getPageCount();
				if (pageCount > 0) {
					if (event.keyCode == SWT.HOME)
						cmpPreview.setPageIndex(0);
					else if (event.keyCode == SWT.END)
						cmpPreview.setPageIndex(pageCount - 1);
				}
			}
		}
		else if (event.stateMask == 0) {
			if (event.keyCode == SWT.PAGE_UP) {
				// Page Up and Page Down with no modifiers send a Selection to the matching button,
				// so they go through handleButtonSelection like a click.
				btnPreviousPage.notifyListeners(SWT.Selection, null);
			}
			else if (event.keyCode == SWT.PAGE_DOWN) {
				btnNextPage.notifyListeners(SWT.Selection, null);
			}
		}
	}

	protected void handleMouseWheel(Event event) {
		// Wheel events from the buttons or the bar are passed on to the preview so scrolling works
		// wherever the pointer is; events from the preview itself are not sent again.
		if (event.widget != cmpPreview)
			cmpPreview.notifyListeners(SWT.MouseWheel, event);
	}

	private void handlePreviewPrintingChanged() {
		if ((cmpPreview == null) || cmpPreview.isDisposed())
			return;

		final Display display = cmpPreview.getDisplay();
		// setPreviewing is called from the preview thread, so off the UI thread this call reposts
		// itself to the display's thread and returns; the disposed check runs again when the
		// reposted call runs.
		if (!Thread.currentThread().equals(display.getThread())) {
			UiExecutor.instance().asyncExec(display, new Runnable() {
				@Override
				public void run() {
					handlePreviewPrintingChanged();
				}
			});
			return;
		}

		// Lets the status line offer cancel for the preview's progress monitor while a preview
		// runs.
		if (isPreviewing() && !statusLine.isCancelEnabled())
			statusLine.setCancelEnabled(true);

		updatePreviewPrintingWidgets();
	}

	@Override
	protected void handleShellCloseEvent() {
		// While a preview runs, closing is refused: a message is shown and the display beeps
		// instead.
		if (!isPreviewing()) {
			for (int parentIx = 0; parentIx < parents.length; parentIx++) {
				Shell parent = parents[parentIx];
				if (!parent.isDisposed()) {
					// Only the root gets this shell's bounds or maximized state, so moving or
					// resizing the preview carries back to the window it stood over.
					if (parentIx == 0) {
						Shell shell = getShell();
						boolean maximized = shell.getMaximized();
						if (!maximized)
							parent.setBounds(shell.getBounds());
						parent.setMaximized(maximized);
					}
					parent.setVisible(true);
					parent.layout();
				}
			}
			// The base handling closes the window last, after the ancestors are visible again.
			super.handleShellCloseEvent();
		}
		else {
			statusLine.setMessage(UIMsg.PrintPreviewWindow_printInProgress);
			cmpPreview.getDisplay().beep();
		}
	}

	private synchronized boolean isPreviewing() {
		return previewing;
	}

	private synchronized void setPreviewing(boolean previewing) {
		boolean changed = false;

		synchronized (this) {
			// Only a real change calls handlePreviewPrintingChanged, so setting the same value
			// twice does nothing.
			if (this.previewing != previewing) {
				this.previewing = previewing;
				changed = true;
			}
		}

		if (changed)
			handlePreviewPrintingChanged();
	}

	private void updatePageIndexWidgets() {
		if (btnNextPage != null)
			btnNextPage.setEnabled((cmpPreview != null) && cmpPreview.hasNextPage());
		if (btnPreviousPage != null)
			btnPreviousPage.setEnabled((cmpPreview != null) && cmpPreview.hasPreviousPage());

		// The page message is left unchanged while previewing; afterwards index 2 of 10 pages
		// reads as page 3 of 10, and with no pages the message is cleared.
		if (!isPreviewing()) {
			String message = null;
			if (cmpPreview != null) {
				int pageCount = cmpPreview.getPageCount();
				if (pageCount > 0) {
					message = NLS.bind(Msg.Common_pageNumberOf, Integer.toString(cmpPreview.getPageIndex() + 1),
							Integer.toString(pageCount));
				}
			}
			statusLine.setMessage(message);
		}
	}

	private void updatePreviewPrintingWidgets() {
		Button[] buttons = { btnPrint, btnPageSetup, btnClose };
		boolean enabled = !isPreviewing();
		for (Button btn : buttons) {
			if (btn != null && !btn.isDisposed()) {
				IAction action = buttonFactory.getButtonAction(btn);
				// Close depends only on the previewing flag; Print and Page Setup also need an
				// action that is enabled.
				btn.setEnabled(enabled && ((btn == btnClose) || ((action != null) && action.isEnabled())));
			}
		}

		updatePageIndexWidgets();
		updateZoomFactorButtons();
	}

	private void updateZoomFactorButtons() {
		if (btnZoomIn != null)
			btnZoomIn.setEnabled(canZoomIn());
		if (btnZoomOut != null)
			btnZoomOut.setEnabled(canZoomOut());
	}

	public void zoomIn() {
		if (cmpPreview != null) {
			float zoomFactor = cmpPreview.getZoomFactor();
			// Picks the smallest listed factor above the current one, so a fitted 0.7 goes to 1.0;
			// at 2.0 or above nothing changes and refit on resize stays on.
			for (int zoomFactorIndex = 0; zoomFactorIndex < ZOOM_FACTORS.length; ++zoomFactorIndex) {
				float z = ZOOM_FACTORS[zoomFactorIndex];

				if (zoomFactor < z) {
					cmpPreview.setZoomFactor(z);
					zoomToFitOnResize = false;
					break;
				}
			}
		}
	}

	public void zoomOut() {
		if (cmpPreview != null) {
			float zoomFactor = cmpPreview.getZoomFactor();
			// Picks the largest listed factor below the current one, so 1.3 goes to 1.0 and 0.5
			// stays at 0.5.
			for (int zoomFactorIndex = ZOOM_FACTORS.length - 1; zoomFactorIndex >= 0; --zoomFactorIndex) {
				float z = ZOOM_FACTORS[zoomFactorIndex];
				if (z < zoomFactor) {
					cmpPreview.setZoomFactor(z);
					zoomToFitOnResize = false;
					break;
				}
			}
		}
	}
}
