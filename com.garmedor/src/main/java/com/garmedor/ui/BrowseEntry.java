package com.garmedor.ui;

import com.garmedor.App;
import com.norvabex.io.FileType;
import com.garmedor.IInput;
import com.garmedor.IOParamFactory;
import com.garmedor.IOParams;
import com.garmedor.Role;
import com.garmedor.interfaces.ISessionBoss;
import com.garmedor.ui.actions.SaveAction;
import com.garmedor.ui.fieldassist.CComboContentAdapter;
import com.garmedor.ui.fieldassist.ContentAssistField;
import com.garmedor.ui.fieldassist.ContentProposal;
import com.garmedor.ui.fieldassist.ContentProposalAdapter;
import com.garmedor.internal.ui.b_2;
import com.norvabex.StringHelper;
import com.norvabex.io.FileHelper;
import com.norvabex.io.VfsHelper;
import com.norvabex.ui.swt.KeyUtil;
import com.norvabex.util.IDisposable;

import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.commands.ActionHandler;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.jface.fieldassist.IControlCreator;
import org.eclipse.jface.util.DelegatingDropAdapter;
import org.eclipse.jface.util.TransferDropTargetListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.TypedListener;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerActivation;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.texteditor.IUpdate;

public abstract class BrowseEntry extends Composite {

	/** Combo for combined text entry and selection history. */
	CCombo combo;

	ContentProposalAdapter	proposalAdapter;
	/** DnD support. */
	private DropTargetListener dropTargetListener;

	private ContentAssistField	contentAssistField;

	protected IOParams ioParams;

	private final ListenerList listenerList = new ListenerList();

	private MergeViewer mergeViewer;

	/** Open entry text as file/folder. */
	protected IAction openAction;

	/** Open entry text activation. */
	private IHandlerActivation openActivation;

	/** ReadOnly flag. */
	private boolean readOnly;

	/** Entry role. */
	Role role;

	/** Save entry text as file/folder; NULL if not applicable. */
	protected IAction saveAction;
	/** Save entry text activation; NULL if saveAction is NULL. */
	private IHandlerActivation saveActivation;

	/** Index of the last history selection; -1 initially. */
	private int selectionIndex = -1;

	/** Browse button toolbar manager. */
	private ToolBarManager toolBarManager;

	public BrowseEntry(
		Composite parent, int style, Role role, boolean readOnly, MergeViewer mergeViewer
	) {
		super(parent, style);

		this.role = role;
		this.readOnly = readOnly;
		this.mergeViewer = mergeViewer;

		createContents();

		// A read-only entry has no activations to undo, so it registers no dispose listener and
		// starts disabled.
		if (!readOnly) {
			// Deactivate the action handlers when the entry is disposed.
			addDisposeListener(new DisposeListener() {
				@Override
				public void widgetDisposed(DisposeEvent event) {
					activateActions(false);
				}
			});
		} else {
			setEnabled(false);
		}

		// The drop target is created after the contents, so the child controls it marks already
		// exist.
		setupDropTarget();
	}

	/**
	 * (De)activates action handlers.
	 * @param activate TRUE -> activate, FALSE -> deactivate
	 */
	public void activateActions(boolean activate) {
		// Updating first lets the save action refresh its enabled state before its handler is
		// re-registered.
		if (saveAction != null) {
			((IUpdate) saveAction).update();
		}
		// Always deactivate first, then reactivate if requested.
		openActivation.getHandlerService().deactivateHandler(openActivation);
		if (saveAction != null) {
			saveActivation.getHandlerService().deactivateHandler(saveActivation);
		}
		if (activate) {
			// Activation returns a new handle, and that handle is what a later deactivation needs.
			openActivation = openActivation.getHandlerService().activateHandler(openActivation);
			if (saveAction != null) {
				saveActivation = saveActivation.getHandlerService().activateHandler(saveActivation);
			}
		}
	}

	@Override
	public void addFocusListener(FocusListener listener) {
		combo.addFocusListener(listener);
	}

	public void addModifyListener(ModifyListener listener) {
		if (listener != null) {
			listenerList.add(listener);
		}
	}

	public void addSelectionListener(SelectionListener listener) {
		TypedListener typedListener = (listener == null) ? null : new TypedListener(listener);
		// Null is passed through to addListener when no listener is given.
		addListener(SWT.DefaultSelection, typedListener);
		addListener(SWT.Selection, typedListener);
	}

	@Override
	public void addTraverseListener(TraverseListener listener) {
		combo.addTraverseListener(listener);
		toolBarManager.getControl().addTraverseListener(listener);
	}

	public void addVerifyListener(VerifyListener listener) {
		if (listener != null) {
			listenerList.add(listener);
		}
	}

	/** @return Index of nearest previous path separator; NEGATIVE if none found. */
	private int previousSeparatorIndex() {
		// Searching back from caret - 2 skips a separator directly before the caret, so repeated
		// Ctrl+Left keeps moving. For "/usr/lib" with the caret at 5 (just after the second '/'),
		// the search starts at 3 and finds 0, so the caret goes to 1 rather than staying at 5.
		return FileHelper.defaultSlashes(combo.getText())
			.lastIndexOf(File.separator, combo.getTextControl().getCaretOffset() - 2);
	}

	/** @return Index of nearest next path separator; NEGATIVE if none found. */
	private int nextSeparatorIndex() {
		// The search starts at the caret itself, so a separator right at the caret is found and
		// the caret lands just after it.
		return FileHelper.defaultSlashes(combo.getText())
			.indexOf(File.separator, combo.getTextControl().getCaretOffset());
	}

	/**
	 * Clears the entry's history.
	 */
	public void clearHistory() {
		combo.removeAll();
		// The history index goes back to its initial -1.
		selectionIndex = -1;
	}

	@SuppressWarnings({ "synthetic-access" })
	private void createAssistField(Composite parent) {
		final int maxUriCount = App.instance().sessionBoss().maxUriCount();
		contentAssistField = new ContentAssistField(
			parent, SWT.BORDER, new IControlCreator() {
				public Control createControl(Composite parent, int style) {
					// This combo is replaced by the control the assist field returns below. Its
					// history comes from the session's recent URIs, not from items stored in the
					// widget.
					combo = new CCombo(parent, style) {
						/**
						 * History items are the session's recent URIs for this entry's type and role.
						 */
						@Override
						public List getItems() {
							return App.instance().sessionBoss().recentUris(type(), role);
						}
					};
					combo.setMaxDropdownItemCount(maxUriCount);

					attachListeners();

					combo.setCallback(new IMenuComboCallback() {
						@Override
						public String getFocusInText() {
							return getIOParams().getUri();
						}
						@Override
						public String getFocusOutText() {
							return getIOParams().getDisplayUri();
						}
					});

					return combo;
				}
			},
			new CComboContentAdapter(),
			getContentProposalProvider(),
			null,
			null
		);
		contentAssistField.getLayoutControl().setLayoutData(
			new GridData(SWT.FILL, SWT.FILL, true, true)
		);

		combo = (CCombo) contentAssistField.getControl();
		// The combo is taken back from the assist field, and the limit is set again on that
		// instance.
		combo.setMaxDropdownItemCount(maxUriCount);

		StyledText control = combo.getTextControl();
		// These Ctrl+arrow bindings are cleared so the StyledText does not do its own word
		// movement. handleKeyDown then moves the caret by path separator instead.
		control.setKeyBinding(SWT.CTRL | SWT.ARROW_RIGHT, SWT.NULL);
		control.setKeyBinding(SWT.CTRL | SWT.ARROW_LEFT, SWT.NULL);
		control.setKeyBinding(SWT.CTRL | SWT.SHIFT | SWT.ARROW_RIGHT, SWT.NULL);
		control.setKeyBinding(SWT.CTRL | SWT.SHIFT | SWT.ARROW_LEFT, SWT.NULL);

		proposalAdapter = contentAssistField.getContentAssistCommandAdapter();
		proposalAdapter.setLabelProvider(new LabelProvider() {
			@Override
			public Image getImage(Object element) {
				return ((ContentProposal) element).getImage();
			}
			@Override
			public String getText(Object element) {
				IContentProposal proposal = (IContentProposal) element;
				String labelText = proposal.getLabel();
				return StringHelper.isEmpty(labelText) ?
					proposal.getContent() : labelText;
			}
		});
		// Accepted proposals replace the entry text.
		proposalAdapter.setProposalAcceptanceStyle(2);
		proposalAdapter.setPropagateKeys(true);
		// The proposal popup uses its own table control for the adapter.
		proposalAdapter.proposalTableCreator = new IControlCreator() {
			public Control createControl(Composite parent, int style) {
				return new b_2(proposalAdapter, parent, style);
			}
		};
	}

	protected void createContents() {
		GridLayout gridLayout = new GridLayout();
		gridLayout.horizontalSpacing = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.numColumns = 2;
		gridLayout.verticalSpacing = 0;
		setLayout(gridLayout);

		createAssistField(this);

		createToolBar(this);
	}

	protected DropTarget createDropTarget() {
		DropTarget target = new DropTarget(
			this, DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK | DND.DROP_TARGET_MOVE
		);

		// Cause children to replicate our DnD.
		Control[] children = ControlHelper.getChildren(this, Control.class);

		for (int i = 0; i < children.length; i++) {
			children[i].setData("DropTarget", target);
		}
		return target;
	}

	protected DropTargetListener createDropTargetListener() {
		return null;
	}

	private void createToolBar(Composite parent) {
		// Actions must exist before the toolbar is built; subclasses set openAction and may leave
		// saveAction null.
		makeActions();

		toolBarManager = new ToolBarManager(SWT.FLAT);
		// A read-only entry gets a manager without a control or handler activations, so
		// getControl() returns null afterwards.
		if (readOnly) {
			return;
		}

		ToolBar toolBar = toolBarManager.createControl(parent);

		final GridData toolBarGridData = new GridData(
				SWT.END, SWT.CENTER, false, false
		);

		toolBar.setLayoutData(toolBarGridData);

		toolBarManager.add(openAction);
		if (saveAction != null) {
			toolBarManager.add(saveAction);
		}
		toolBarManager.update(false);

		IHandlerService handlerService = PlatformUI.getWorkbench().getService(IHandlerService.class);

		// Handle the action's activation.
		ActionHandler actionHandler = new ActionHandler(openAction);
		// The handler is bound to the action's command id. activateActions later swaps this
		// activation for a new one.
		openActivation = handlerService.activateHandler(openAction.getActionDefinitionId(), actionHandler);

		if (saveAction != null) {
			actionHandler = new ActionHandler(saveAction);
			saveActivation = handlerService.activateHandler(saveAction.getActionDefinitionId(), actionHandler);
		}
	}

	@Override
	public void dispose() {
		super.dispose();

		// The save action is disposed after the widget tree and cleared, so a later call sees no
		// action.
		if (saveAction != null) {
			((IDisposable) saveAction).dispose();
			saveAction = null;
		}
	}

	/**
	 * Returns a content proposal provider for autocomplete functions in the entry field.
	 * NULL (default): no proposals.
	 * @return IContentProposalProvider NULL allowed
	 */
	protected IContentProposalProvider getContentProposalProvider() {
		return null;
	}

	/**
	 * Returns the image shown when no image is set.
	 * @return Image NULL (default) allowed
	 */
	protected Image getDefaultImage() {
		return null;
	}

	/**
	 * Returns the drop target listener, creating it on first use.
	 * @return DropTargetListener NULL allowed
	 */
	public DropTargetListener getDropTargetListener() {
		// Created lazily, and again on each call for as long as the subclass returns null.
		if (dropTargetListener == null) {
			dropTargetListener = createDropTargetListener();
		}
		return dropTargetListener;
	}

	/**
	 * Get the background color of the text field.
	 * This method can be overridden to return a color other than the text field's current
	 * background color
	 *
	 * @return the background <code>Color</code> of the text field
	 */
	public Color getEntryBackground() {
		return combo.getBackground();
	}

	/**
	 * Returns the IOParams for the input history item.
	 *
	 * @param index index of the history item
	 * @return IOParams of the item; EMPTY if index is out of range
	 */
	public IOParams getHistoryItem(final int index) {
		ISessionBoss sessionBoss = App.instance().sessionBoss();
		// An out-of-range index yields empty params, never an exception.
		if (index < 0 || index >= sessionBoss.uriCount(type())) {
			return new IOParams();
		}

		return sessionBoss.get(type(), index).ioParams(role);
	}

	public IOParams getIOParams() {
		// The cache is kept while the text matches either the URI or the display URI. Focus in
		// shows the URI and focus out shows the display URI, so both forms must count as
		// unchanged. Any other text builds new params from the text.
		String uri = getText();
		if (ioParams != null &&
			(uri.equals(ioParams.getUri()) || uri.equals(ioParams.getDisplayUri()))
		) {
			return ioParams;
		}
		ioParams = IOParamFactory.create(uri);
		return ioParams;
	}

	/**
	 * @return MergeViewer this entry belongs to
	 */
	public MergeViewer getMergeViewer() {
		return mergeViewer;
	}

	public SaveAction getSaveAction() {
		return (SaveAction) saveAction;
	}

	/**
	 * Typing does not change the selectionIndex.
	 * @return The index of the last history selection, possibly -1.
	 */
	public int getSelectionIndex() {
		return selectionIndex;
	}

	/** @return LHS or RHS of combo selection, whichever is not the caret offset. */
	private int getSelectionAnchor() {
		Point selection = combo.getSelection();
		return (combo.getTextControl().getCaretOffset() == selection.y) ? selection.x : selection.y;
	}

	public String getText() {
		return combo.getText().trim();
	}

	public ToolBarManager getToolBarManager() {
		return toolBarManager;
	}

	private void handleKeyDown(Event event) {
		// Tab is posted again to whichever control has focus, and here it is turned into ESC with
		// doit false. That keeps the text and the proposal popup from taking the tab.
		if (event.character == '\t') {
			// Forward the tab key to the focus control and swallow it here.
			Display display = getDisplay();
			display.post(
				ControlHelper.translateEvent(event, display.getFocusControl())
			);

			event.character = SWT.ESC;
			event.doit = false;
		}
		// A key already consumed, such as the tab above, gets no further handling.
		if (!event.doit) {
			return;
		}

		if (KeyUtil.hasKey(event, SWT.ARROW_LEFT, SWT.CTRL) ||
			KeyUtil.hasKey(event, SWT.ARROW_RIGHT, SWT.CTRL)
		) {
			// Move to the previous/next path separator.
			int caret;
			if (KeyUtil.hasKey(event, SWT.ARROW_LEFT, SWT.CTRL)) {
				// A result of -1 (no separator) gives caret 0, the start of the text.
				caret = previousSeparatorIndex() + 1;
			} else {
				caret = nextSeparatorIndex() + 1;
				// nextSeparatorIndex returned -1, so -1 + 1 is 0.
				if (caret == 0) {
					// No further separator: move to the end.
					caret = combo.getText().length();
				}
			}
			// With Shift held, the far end of the current selection stays fixed and only the caret
			// end moves. Without Shift, anchor equals caret, which collapses the selection.
			int anchor = KeyUtil.hasMask(event, SWT.MOD2) ?
				getSelectionAnchor() : caret;
			// Only highlight is changed, allowing caret to continue extending highlight.
			combo.getTextControl().setSelection(anchor, caret);
			event.doit = false;
		} else if (
			(KeyUtil.hasKey(event, SWT.HOME) ||
			KeyUtil.hasKey(event, SWT.END)) &&
			!KeyUtil.hasMask(event, SWT.MOD2)
		) {
			// Only plain Home and End collapse the selection to one end. With Shift they fall
			// through to the text control's default handling.
			int caret = 0;
			switch (event.keyCode) {
				case SWT.HOME:
					combo.setSelection(new Point(caret, caret));
					break;
				case SWT.END:
					caret = combo.getText().length();
					combo.setSelection(new Point(caret, caret));
					break;
				default:
					break;
			}
			event.doit = false;
		}
	}

	private void handleKeyUp(Event event) {
		if (!event.doit) {
			return;
		}

		// The popup opens only for keys that may have changed the text. Navigation keys, Enter,
		// Escape, modifiers, function keys and chords with a modifier held do not open it.
		if (!(
			// Arrows.
			KeyUtil.hasKey(event, SWT.ARROW_DOWN) || KeyUtil.hasKey(event, SWT.ARROW_UP) ||
			KeyUtil.hasKey(event, SWT.ARROW_LEFT) || KeyUtil.hasKey(event, SWT.ARROW_RIGHT) ||
			// Navigation.
			KeyUtil.hasKey(event, SWT.END) || KeyUtil.hasKey(event, SWT.HOME) ||
			// Control Keys.
			KeyUtil.hasKey(event, SWT.KEYPAD_CR) || KeyUtil.hasKey(event, 40) ||
			KeyUtil.hasKey(event, SWT.CR) ||
			// Modifiers to ignore.
			KeyUtil.hasKey(event, SWT.MOD1) ||
			KeyUtil.hasKey(event, SWT.MOD2) ||
			KeyUtil.hasKey(event, SWT.MOD3) ||
			KeyUtil.hasKey(event, SWT.MOD4) ||
			// Also F1-F15 to ignore by same treatment as above modifiers.
			KeyUtil.hasKey(event, SWT.F1) || KeyUtil.hasKey(event, SWT.F2) ||
			KeyUtil.hasKey(event, SWT.F3) || KeyUtil.hasKey(event, SWT.F4) ||
			KeyUtil.hasKey(event, SWT.F5) || KeyUtil.hasKey(event, SWT.F6) ||
			KeyUtil.hasKey(event, SWT.F7) || KeyUtil.hasKey(event, SWT.F8) ||
			KeyUtil.hasKey(event, SWT.F9) || KeyUtil.hasKey(event, SWT.F10) ||
			KeyUtil.hasKey(event, SWT.F11) || KeyUtil.hasKey(event, SWT.F12) ||
			KeyUtil.hasKey(event, SWT.F13) || KeyUtil.hasKey(event, SWT.F14) ||
			KeyUtil.hasKey(event, SWT.F15) ||
			KeyUtil.hasKey(event, SWT.ESC) ||
			// Modifiers to ignore.
			KeyUtil.hasKey(event, SWT.SCROLL_LOCK) ||
			KeyUtil.hasMask(event, SWT.MOD1) || KeyUtil.hasMask(event, SWT.MOD2) ||
			KeyUtil.hasMask(event, SWT.MOD3) || (SWT.MOD4 != SWT.NULL && KeyUtil.hasMask(event, SWT.MOD4)) ||
			// Also tab character.
			event.character == '\t'
		)) {
			// Open the proposal popup after the text has been typed.
			if (proposalAdapter != null && !VfsHelper.hasRemoteProtocol(getText())) {
				proposalAdapter.openProposalPopup(/* delay */ true);
			}
		}
	}

	/**
	 * Syncs the entry's IOParams with the history selection and notifies selection listeners.
	 */
	@SuppressWarnings("synthetic-access")
	protected void handleDropdownListSelection(Event event) {
		selectionIndex = combo.getSelectionIndex();
		// The params are replaced only for an index below the item count.
		if (selectionIndex < combo.getItemCount()) {
			ioParams = getHistoryItem(selectionIndex);
		}
		// Selection listeners see the event as coming from the combo.
		notifyListeners(SWT.Selection, ControlHelper.translateEvent(event, combo));
	}

	/**
	 * Returns TRUE if the entry has the flag.
	 *
	 * @param mask The flag
	 * @param inAllEntries TRUE - flag must be in all entries, FALSE - flag in any entry
	 * @return boolean TRUE - flag present, FALSE - flag absent
	 */
	public boolean hasEntryMask(int mask, boolean inAllEntries) {
		return KeyUtil.hasMask(combo, mask, inAllEntries);
	}

	/**
	 * (Non-API) For internal use only; installs the combo's listeners when the combo is created.
	 */
	@SuppressWarnings("synthetic-access")
	final void attachListeners() {
		// One shared listener for key and selection events.
		Listener sharedListener = new Listener() {
			@Override
			public void handleEvent(Event event) {
				switch (event.type) {
				case SWT.KeyDown:
					handleKeyDown(event);
					break;
				case SWT.KeyUp:
					handleKeyUp(event);
					break;
				case SWT.Selection:
					handleDropdownListSelection(event);
					break;
				case SWT.DefaultSelection:
					// Enter re-applies the current params with force and sync set, so listeners
					// are notified even when the text is unchanged.
					applyParams(getIOParams(), combo.getText(), true, true, false);
					break;
				default:
					// Only the four event types registered below reach this listener.
					throw new IllegalArgumentException();
				}
			}
		};

		combo.addListener(SWT.DefaultSelection, sharedListener);

		combo.addListener(SWT.KeyDown, sharedListener);
		combo.addListener(SWT.KeyUp, sharedListener);

		combo.addListener(SWT.Selection, sharedListener);

		combo.addFocusListener(new FocusListener() {
			@Override
			@SuppressWarnings("synthetic-access")
			public void focusGained(FocusEvent event) {
				updateTextColor(true);
			}
			@Override
			@SuppressWarnings("synthetic-access")
			public void focusLost(FocusEvent event) {
				updateTextColor(false);
			}
		});
	}

	@Override
	public boolean isFocusControl() {
		return combo.isFocusControl();
	}

	/**
	 * Returns TRUE if the entry text is entirely a placeholder/prompt.
	 * @return boolean TRUE - on prompt, FALSE - not on prompt
	 */
	private boolean isPlaceholderText() {
		String currentText = combo.getText();
		String roleDisplayName = role.displayName();
		// Both file and folder prompts count, since the entry may show either.
		String entryPrompt = NLS.bind(UIMessages.BrowseEntry_name, roleDisplayName, FileType.FILE.toString().toLowerCase());
		String entryPromptFolder = NLS.bind(UIMessages.BrowseEntry_name, roleDisplayName, FileType.FOLDER.toString().toLowerCase());

		return currentText.equals(entryPrompt) || currentText.equals(entryPromptFolder);
	}

	protected abstract void makeActions();

	/**
	 * Notifies the registered modify listeners.
	 * @param event
	 */
	private void notifyModifyListeners(ModifyEvent event) {
		// One list holds both modify and verify listeners; each notifier picks its own kind by
		// type.
		Object[] list = listenerList.getListeners();
		Object listener;
		for (int index = 0, length = list.length; index < length; index++) {
			listener = list[index];
			if (listener instanceof ModifyListener) {
				((ModifyListener) listener).modifyText(event);
			}
		}
	}

	/**
	 * Returns URI with role called out if it corresponds to a placeholder.
	 * @param uri
	 * @return String URI for display purposes.
	 */
	public String prependRoleName(String uri) {
		// Only text exactly equal to a type name is expanded, into the role's display name, a
		// space and the lowercase type name. Any other URI is returned as is.
		if (uri.equals(FileType.FILE.toString())) {
			uri = role.displayName() + ' ' + FileType.FILE.toString().toLowerCase();
		} else if (uri.equals(FileType.FOLDER.toString())) {
			uri = role.displayName() + ' ' + FileType.FOLDER.toString().toLowerCase();
		}
		return uri;
	}

	@Override
	public void removeFocusListener(FocusListener listener) {
		combo.removeFocusListener(listener);
	}

	public void removeModifyListener(ModifyListener listener) {
		if (listener != null) {
			listenerList.remove(listener);
		}
	}

	public void removeSelectionListener(SelectionListener listener) {
		removeListener(SWT.DefaultSelection, listener);
		removeListener(SWT.Selection, listener);
	}

	public void removeVerifyListener(VerifyListener listener) {
		if (listener != null) {
			listenerList.remove(listener);
		}
	}

	public Role role() {
		return role;
	}

	public void setBrowseFocus() {
		toolBarManager.getControl().setFocus();
	}

	/**
	 * Internal method to set the text of the CCombo.
	 */
	private void setEntryText(String text) {
		// Placeholder type names are expanded before display, and the color is refreshed for the
		// current focus.
		combo.setText(prependRoleName(text));
		updateTextColor(isFocusControl());
	}

	@Override
	public void setEnabled (boolean enabled) {
		combo.setEnabled(enabled);
		Control control = toolBarManager.getControl();
		// The toolbar control is null for a read-only entry.
		if (control != null) {
			control.setEnabled(enabled);
		}
	}

	/**
	 * Set the background color of the text field.
	 * @param color the color to be set
	 */
	public void setEntryBackground(Color color) {
		combo.setBackground(color);
	}

	public void setEntryFocus() {
		combo.setFocus();
	}

	public void setImage(Image image) {
		if (!readOnly) {
			// Null falls back to the subclass default image; read-only entries ignore images.
			combo.setImage((image != null) ? image : getDefaultImage());
		}
	}

	@Override
	public void setToolTipText(String text) {
		combo.setToolTipText(text);
	}

	private void setupDropTarget() {
		final DropTarget target = createDropTarget();
		if (target != null) {
			final DropTargetListener dropTargetListener = getDropTargetListener();
			if (dropTargetListener != null) {
				target.addDropListener(dropTargetListener);
				target.addListener(SWT.Dispose, new Listener() {
					@Override
					@SuppressWarnings("synthetic-access")
					public void handleEvent(Event event) {
						// The listener is detached when the target is disposed.
						target.removeDropListener(dropTargetListener);
					}
				});

				// Transfers come from the listener: one for a single transfer listener, all of
				// them for a delegating adapter.
				if (dropTargetListener instanceof TransferDropTargetListener) {
					target.setTransfer(
						new Transfer[] {
							((TransferDropTargetListener) dropTargetListener).getTransfer()
						 }
					);
				} else if (dropTargetListener instanceof DelegatingDropAdapter) {
					target.setTransfer(((DelegatingDropAdapter) dropTargetListener).getTransfers());
				}
			}
		}
	}

	public FileType type() {
		return FileType.FILE;
	}

	/**
	 * Update the text color depending on focus and placeholder text.
	 * @param entryHasFocus
	 */
	@SuppressWarnings("synthetic-access")
	private void updateTextColor(boolean entryHasFocus) {
		// Placeholder text is gray only while the entry lacks focus; typed text and focused
		// entries are black.
		int colorConstant = (!entryHasFocus && isPlaceholderText()) ?
			SWT.COLOR_DARK_GRAY : SWT.COLOR_BLACK;
		combo.getTextControl().setForeground(combo.getDisplay().getSystemColor(colorConstant));
	}

	public void updateParams(IInput input) {
		applyParams(input.getIOParams(), input.getName(), /* force */ false, /* sync */ false, false);
	}

	/**
	 * @param params IOParams
	 * @param force TRUE - ignore unchanged setting, FALSE - do nothing when no changes
	 * @param sync TRUE - notify verify and modify listeners, FALSE - no notification
	 * @param hadIncludeExclude passed as the modify event's data
	 */
	public void updateParams(
		IOParams params, boolean force, boolean sync, boolean hadIncludeExclude
	) {
		applyParams(params, params.getDisplayUri(), force, sync, hadIncludeExclude);
	}

	/**
	 * Sets the params and the entry text.
	 *
	 * @param params IOParams
	 * @param force TRUE - ignore unchanged setting, FALSE - do nothing when no changes
	 * @param sync TRUE - notify verify and modify listeners, FALSE - no notification
	 */
	final void applyParams(
		IOParams params, String text, boolean force, boolean sync, boolean hadIncludeExclude
	) {
		ioParams = params;

		// A null text is turned into a string by getSafeString before comparing.
		String desired = StringHelper.getSafeString(text);
		String current = combo.getText();
		// With force false, text equal to the current text is a no-op. ioParams has already been
		// replaced either way.
		if (!desired.equals(current) || force) {
			if (sync) {
				Event event = new Event();
				event.widget = this;
				// Note: Here we are spoofing, since the entry doesn't change.
				VerifyEvent verifyEvent = new VerifyEvent(event);
				verifyEvent.doit = true;
				verifyEvent.text = desired;
				notifyVerifyListeners(verifyEvent);
				// Any verify listener can veto by clearing doit. The text and params then stay as
				// left above, and no modify event is sent.
				if (!verifyEvent.doit) {
					return;
				}
			}

			setEntryText(desired);

			if (sync) {
				Event event = new Event();
				event.widget = this;
				// Listeners receive the flag boxed as a Boolean in the event data.
				event.data = hadIncludeExclude;

				ModifyEvent modifyEvent = new ModifyEvent(event);
				notifyModifyListeners(modifyEvent);
			}
		}
	}

	protected void updateTabList() {
		Control children[] = new Control[] {
			contentAssistField.getLayoutControl(),
			toolBarManager.getControl()
		};
		setTabList(children);
	}

	/**
	 * Notifies the registered verify listeners.
	 * @param event
	 */
	private void notifyVerifyListeners(VerifyEvent event) {
		Object[] list = listenerList.getListeners();
		Object listener;
		for (int index = 0; index < list.length; index++) {
			listener = list[index];
			if (listener instanceof VerifyListener) {
				((VerifyListener) listener).verifyText(event);
			}
		}
	}
}
