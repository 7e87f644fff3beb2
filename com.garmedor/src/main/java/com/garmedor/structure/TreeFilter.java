package com.garmedor.structure;

import com.garmedor.Msg;
import com.garmedor.script.Role;
import com.garmedor.ui.actions.ClearSearchAction;
import com.norvabex.StringUtil;
import com.norvabex.util.OS;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.accessibility.AccessibleListener;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.progress.WorkbenchJob;

/**
 * A mechanism for filtering the elements of a tree. The actual filtering is left to
 * the sub classes. This class manages the UI search (filter) text field and
 * schedules a refresh job whenever the filter text changes.
 */
public class TreeFilter
{

	protected Text				txtSearch;
	protected boolean			textCleared;
	protected String			text		= "";
	private String				oldText		= "";
	private final String		toolTip;
	private String				initialText	= "";
	protected Composite			tree;
	protected boolean			textChanged;

	private Job					refreshJob;
	private IAction				clearAction;
	private Font				boldFont;
	private Font				oldFont;
	private boolean				connected;
	private boolean				hasSelection;
	protected IToolBarManager	toolBar;

	/**
	 * Create a new instance of this class.
	 * 
	 * @param toolTip
	 *            - The text that the UI search control should use as a tool tip.
	 */
	public TreeFilter(String toolTip)
	{
		this.toolTip = toolTip;
	}

	protected void clearText()
	{
		// The trimmed text decides the path: text equal to the initial prompt is left alone, and
		// an emptied field that last held the prompt is only refilled, with no refresh scheduled.
		String text = txtSearch.getText().trim();
		if (text.length() > 0) {
			if (text.equals(initialText))
				return;
		} else if (oldText.equals(initialText)) {
			setFilterText(initialText);
			txtSearch.selectAll();
			return;
		}

		// Any other case restores the prompt, marks the field as cleared and schedules a refresh
		// so the tree shows everything again.
		setFilterText(initialText);
		txtSearch.selectAll();
		textCleared = true;
		textChanged();
	}

	/**
	 * Prepare this filter to support the UI for filtering. This method does nothing
	 * if the specified search control is already connected.
	 * 
	 * @param toolBar
	 *            - The tool bar that holds the search control.
	 * @param searchControl
	 *            - The text field used as the filter control.
	 * @param connect
	 *            - Whether to connect to or disconnect from the specified control.
	 */
	public void connectSearchControl(IToolBarManager toolBar, Text searchControl,
	                                 boolean connect)
	{
		if (searchControl == null)
			return;
		// A second call with the same connected control is a no-op; a different control, or the
		// same one after a disconnect, triggers a reconnect.
		boolean needConnect = connect &&
		        (this.txtSearch == null || this.txtSearch != searchControl || !connected);
		if (needConnect) {
			boolean wasFirstConnect = txtSearch == null;
			// Listeners move from the previous control to the new one, so events from the old
			// field cannot still drive this filter.
			if (txtSearch != null && !txtSearch.isDisposed())
				installTextListeners(false);
			this.toolBar = toolBar;
			this.txtSearch = searchControl;

			if (clearAction == null)
				createClearTextAction();

			installTextListeners(true);

			// Only the first connection shows the prompt text, and not on macOS; later connections
			// restore whatever the user last typed.
			if (wasFirstConnect && !OS.OSX) {
				setInitialText(Msg.SearchContributionItem_text);
			} else if (!wasFirstConnect) {
				setFilterText(oldText);
			}

			searchControl.setToolTipText(toolTip);
			searchControl.setEditable(true);

			connected = true;
		} else if (!connect && connected) {
			installTextListeners(false);
			searchControl.setToolTipText(Msg.SearchContributionItem_toolTip);
			connected = false;
		}
	}

	private void createClearTextAction()
	{
		clearAction = new ClearSearchAction() {

			@Override
			public void run()
			{
				TreeFilter.this.clearText();
			}
		};
	}

	private Job createRefreshJob()
	{

		// The refresh runs in the UI thread behind a busy cursor; the one-element array carries
		// the status out of the inner Runnable.
		final Job refreshJob = new WorkbenchJob("Refresh Filter") {

			public IStatus runInUIThread(final IProgressMonitor pm)
			{

				final IStatus[] result = new IStatus[1];

				BusyIndicator.showWhile(null, new Runnable() {

					public void run()
					{

						result[0] = runRefreshJob(pm);
					}
				});
				return result[0];
			}
		};
		// A system job stays out of the progress views, since it is scheduled on every keystroke.
		refreshJob.setSystem(true);

		DisposeListener onDispose = new DisposeListener() {

			public void widgetDisposed(DisposeEvent e)
			{

				refreshJob.cancel();

			}
		};

		// Cancelling on tree disposal keeps a pending refresh from touching a disposed tree.
		tree.addDisposeListener(onDispose);

		return refreshJob;
	}

	/**
	 * The viewer has been disposed. Clean up.
	 */
	public void dispose()
	{
		// The bold font is the only resource this class creates, so it is the only one disposed
		// here; oldFont belongs to the tree.
		clearAction = null;

		if (boldFont != null && !boldFont.isDisposed()) {
			boldFont.dispose();
			boldFont = null;
		}
		oldFont = null;

		if (txtSearch != null)
			installTextListeners(false);
	}

	/**
	 * Get a bold variant of the tree's font, recreating it when the tree font has
	 * changed or the cached font has been disposed.
	 * 
	 * @return {@link Font}
	 */
	public Font getBoldFont()
	{

		boolean update = shouldUpdateFont();

		// The bold font is rebuilt when the tree font changed or the cached copy is gone; the old
		// copy is disposed first so it does not leak.
		if (update || boldFont == null || boldFont.isDisposed()) {
			if (boldFont != null)
				boldFont.dispose();

			if (update)
				oldFont = tree.getFont();

			FontData[] fontData = oldFont.getFontData();
			FontData[] boldData = new FontData[fontData.length];

			for (int datumIx = 0; datumIx < fontData.length; datumIx++) {
				FontData datum = fontData[datumIx];
				// Each FontData keeps name, height and style with BOLD added, e.g. an italic
				// 10-point face becomes bold italic 10-point.
				boldData[datumIx] = new FontData(datum.getName(), datum.getHeight(),
				                                 datum.getStyle()
				                                         | SWT.BOLD);

			}

			boldFont = new Font(oldFont.getDevice(), boldData);
		}

		return boldFont;

	}

	public Text getFilterControl()
	{
		return txtSearch;
	}

	protected String getFilterText()
	{
		return text;
	}

	/**
	 * Get the first matching item in the tree that matches the filter text and any
	 * additional filtering that is implemented by sub-classes.
	 * 
	 * @return {@link TreeItem}, or <code>null</code> by default
	 */
	protected TreeItem getFirstMatchingItem(TreeItem[] items, Role currentRole)
	{
		return null;
	}

	protected String getInitialText()
	{
		return initialText;
	}

	/**
	 * Must run before any refresh is scheduled; until then refreshJob is null and
	 * scheduleRefreshJob does nothing.
	 */
	protected void initialize(Composite tree)
	{
		this.tree = tree;
		this.oldFont = tree.getFont();
		this.refreshJob = createRefreshJob();
	}

	protected void installTextListeners(boolean install)
	{
		// Removal is skipped when there is no control or it is already disposed; installing needs
		// a live control.
		if (!(install == false && (txtSearch == null || txtSearch.isDisposed()))) {
			if (install) {
				txtSearch.getAccessible().addAccessibleListener(onAccessible);
				txtSearch.addFocusListener(onFocus);
				txtSearch.addKeyListener(onKey);
				txtSearch.addTraverseListener(onTraverse);
				txtSearch.addModifyListener(onModify);
				txtSearch.addMouseListener(onMouse);
				txtSearch.addSelectionListener(onSelection);
			} else {
				txtSearch.getAccessible().removeAccessibleListener(onAccessible);
				txtSearch.removeFocusListener(onFocus);
				txtSearch.removeKeyListener(onKey);
				txtSearch.removeTraverseListener(onTraverse);
				txtSearch.removeModifyListener(onModify);
				txtSearch.removeMouseListener(onMouse);
				txtSearch.removeSelectionListener(onSelection);
			}
		}
	}

	/**
	 * Check whether the control has been disposed.
	 * 
	 * @return <code>true</code> if it has been disposed
	 */
	protected boolean isDisposed()
	{
		if (tree.isDisposed()) {
			return true;
		}

		return false;
	}

	protected void onKey(KeyEvent e)
	{
		// do nothing
	}

	protected void onTraverse(TraverseEvent event)
	{
		// do nothing
	}

	/**
	 * Run the refresh in the UI thread. Sub classes perform the actual filtering;
	 * the default implementation does nothing.
	 * 
	 * @param monitor
	 *            - A progress monitor for the job.
	 * @return An {@link IStatus} object indicating the result of this operation.
	 */
	protected IStatus runRefreshJob(IProgressMonitor monitor)
	{
		return Status.CANCEL_STATUS;
	}

	/**
	 * Schedule the refresh job to be run after the specified delay.
	 * 
	 * @param delay
	 *            - The delay to wait before running the job.
	 */
	protected void scheduleRefreshJob(long delay)
	{
		if (refreshJob != null) {
			// Cancelling before rescheduling restarts the delay, so typing quickly yields one
			// refresh after the last key.
			refreshJob.cancel();
			refreshJob.schedule(delay);
		}

	}

	private void selectText()
	{
		txtSearch.selectAll();
	}

	private void setFilterText(String text)
	{
		// Setting equal text is skipped so no extra modify event fires and the selection is kept.
		if (!txtSearch.getText().equals(text)) {
			txtSearch.setText(text);
			selectText();
		}
	}

	/**
	 * Set the initial text to display in the filter control;
	 * 
	 * @param text
	 *            The initial text
	 */
	public void setInitialText(String text)
	{
		// initialText is kept non-null so the equals calls elsewhere can use it without a null
		// check.
		this.initialText = StringUtil.makeSafe(text);
		this.oldText = initialText;
		setFilterText(initialText);
		textChanged();
	}

	/**
	 * Whether the <code>oldFont</code> need to be updated
	 * 
	 * @return <code>true</code> if the tree font has changed
	 */
	protected boolean shouldUpdateFont()
	{
		// Compares font identity, so any new Font object set on the tree counts as a change.
		if (oldFont != null && oldFont != tree.getFont())
			return true;

		return false;
	}

	/**
	 * Show or hide the clear search button in the tool bar.
	 * 
	 * @param visible
	 */
	protected void showClearButton(boolean visible)
	{
		// SHOW_CLEAR_SEARCH_BUTTON is false and never reassigned here, so only the textCleared
		// reset below takes effect.
		if (toolBar != null && SHOW_CLEAR_SEARCH_BUTTON) {
			IContributionItem clearItem = toolBar.find(clearAction.getId());

			if (visible) {
				if (clearItem == null) {
					toolBar.add(clearAction);
					toolBar.update(true);
				}
			} else {
				if (clearItem != null) {
					toolBar.remove(clearItem);
					toolBar.update(true);
					// Assumes the tool bar is a ToolBarManager; a repaint removes the gap left by
					// the removed button.
					Control tbControl = ((ToolBarManager) toolBar).getControl();
					tbControl.redraw();
					tbControl.update();
				}
			}

		}

		textCleared = false;
	}

	/**
	 * Schedule refreshing the tree for filtering;
	 */
	protected void textChanged()
	{
		text = txtSearch != null ? txtSearch.getText().trim() : "";
		// The prompt text counts as no filter, so textChanged is false while it is shown.
		textChanged = !initialText.equals(text);
		// 200 ms of delay lets fast typing merge into one refresh.
		scheduleRefreshJob(200);
	}

	protected Composite tree()
	{
		return tree;
	}

	private final AccessibleListener	onAccessible	= new AccessibleAdapter() {

															public void getName(AccessibleEvent e)
															{
																String filterText = getFilterText();
																// With an empty filter, screen readers announce the
																// prompt text as the field's name.
																e.result = filterText.length() > 0
																        ? filterText
																        : initialText;
															}
														};

	private final FocusListener			onFocus			= new FocusListener() {

															public void focusGained(FocusEvent e)
															{
																// Focus selects all the text so typing replaces it;
																// hasSelection lets the next click keep that
																// selection.
																if (txtSearch.getEditable()) {
																	selectText();
																	hasSelection = txtSearch.getSelectionText()
																	        .trim().length() != 0;
																}
															}

															public void focusLost(FocusEvent e)
															{
																// Losing focus collapses the selection so the field
																// does not show highlighted text while inactive.
																txtSearch.setSelection(0, 0);
															}
														};

	private final KeyListener			onKey			= new KeyAdapter() {
															public void keyPressed(
																    KeyEvent e)
															{
																TreeFilter.this.onKey(e);
															}
														};

	private final ModifyListener		onModify		= new ModifyListener() {
															@Override
															public void modifyText(
																    ModifyEvent e)
															{
																String text = txtSearch
																        .getText()
																        .trim();
																// Emptying the field is handled as a clear, which
																// restores the prompt; the prompt itself is not
																// stored as oldText.
																if (text.length() == 0) {
																	clearText();
																} else {
																	if (!text.equals(
																	                 initialText))
																		textChanged();
																	oldText = text;
																}
															}
														};

	private final SelectionListener		onSelection		= new SelectionAdapter() {
															@Override
															public void widgetDefaultSelected(
																    SelectionEvent e)
															{
																// ICON_CANCEL is the cancel icon inside a native
																// search field, and it clears the filter.
																if (e.detail == SWT.ICON_CANCEL)
																	clearText();
															}
														};

	private final MouseAdapter			onMouse			= new MouseAdapter() {

															public void mouseDoubleClick(
																    MouseEvent e)
															{
																selectText();
															}

															@Override
															public void mouseDown(
																    MouseEvent event)
															{
																Point size = txtSearch
																        .getSize();
																// a click near the right edge clears the text
																if (event.x > size.x - 24) {
																	clearText();
																}
															}

															@Override
															public void mouseUp(
																    MouseEvent event)
															{
																// GTK gives focus inside the click and places the
																// caret after the listeners, so the text that focus
																// selected, or the prompt the field shows, is selected
																// again once the click is done.
																if (hasSelection || txtSearch.getText().equals(initialText)) {
																	hasSelection = false;
																	txtSearch.getDisplay().asyncExec(() -> {
																		if (!txtSearch.isDisposed())
																			selectText();
																	});
																}
															}

														};

	private final TraverseListener		onTraverse		= new TraverseListener() {
															public void keyTraversed(
																    TraverseEvent e)
															{
																TreeFilter.this.onTraverse(e);
															}

														};

	private boolean						SHOW_CLEAR_SEARCH_BUTTON	= false;

}
