/*
 * Lets the user pick the URI for one compare role through a MenuCombo wrapped in a
 * ContentAssistField, keeping the chosen value as a UriInfo alongside the visible text. Text
 * reaches the combo through updateUriInfo, which can let the verify listeners veto a change and
 * then tells the modify listeners; uriInfo() works the other way and rebuilds the stored UriInfo
 * from whatever the combo now shows. The combo's dropdown lists the doc boss's recent URIs for
 * this chooser's type and role, and a typed character opens the content-assist popup. Dropping one
 * file fills only this chooser, while dropping several spreads them over the sibling choosers of
 * the same DeltaView. Subclasses supply the menu actions and can override the proposal provider,
 * default image and file type.
 */
package com.garmedor.ui;

import com.garmedor.App;
import com.garmedor.Capability;
import com.garmedor.Doc;
import com.garmedor.Relation;
import com.garmedor.UriInfo;
import com.garmedor.interfaces.IColorProvider;
import com.garmedor.interfaces.IDoc;
import com.garmedor.interfaces.IDocBoss;
import com.garmedor.internal.ui.ContentProposalTable;
import com.garmedor.script.Role;
import com.garmedor.theme.ThemeBoss;
import com.garmedor.ui.fieldassist.ContentAssistField;
import com.garmedor.ui.fieldassist.ContentProposal;
import com.garmedor.ui.fieldassist.ContentProposalAdapter;
import com.garmedor.ui.fieldassist.MenuComboContentAdapter;
import com.norvabex.StringUtil;
import com.norvabex.io.ContentType;
import com.norvabex.io.FileInfo;
import com.norvabex.io.FileType;
import com.norvabex.io.FileUtil;
import com.norvabex.io.IFile;
import com.norvabex.io.StructFileInfo;
import com.norvabex.io.UriInfoKey;
import com.norvabex.io.VfsUtil;
import com.norvabex.ui.dnd.IFileDropTarget;
import com.norvabex.ui.swt.KeyUtil;

import java.io.File;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.jface.fieldassist.IControlCreator;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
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
import org.eclipse.swt.widgets.TypedListener;

public abstract class UriChooser extends Composite implements IFileDropTarget {

	/**
	 * When set, the combo is given a callback that shows the raw uri from uriInfo() on focus in
	 * and focus out.
	 */
	private static boolean SHOW_RAW_URI_ON_FOCUS = false;

	private MenuCombo combo;
	private ContentAssistField caField;
	private ContentProposalAdapter cpAdapter;

	/** The last selected history index. */
	private int lastSelIx = -1;

	/**
	 * Holds the modify and verify listeners of this chooser.
	 */
	private final ListenerList listeners = new ListenerList();

	/**
	 * In preview mode the chooser is disabled, gets no menu buttons, and ignores setImage.
	 */
	private boolean preview;

	private Role role;

	/**
	 * Null until the first update or the first call to uriInfo(); the combo may show its title or
	 * display uri instead of its uri.
	 */
	protected UriInfo uriInfo;

	private DeltaView view;

	protected FileDnDProcessor dndProcessor;

	protected IAction actOpen;
	protected IAction actSave;

	/**
	 * createContents runs before dndProcessor is assigned, so an override of createContents must
	 * not use dndProcessor; combo is null until createCombo has run.
	 */
	public UriChooser(Composite parent, int style, Role role, boolean preview, DeltaView view) {
		super(parent, style | SWT.TRANSPARENT | SWT.NO_BACKGROUND);
		this.role = role;
		this.preview = preview;
		this.view = view;
		createContents();
		if (preview) {
			setEnabled(false);
		}
		dndProcessor = new FileDnDProcessor(this);
	}

	@Override
	public boolean accepts(FileInfo fileInfo) {
		// Any dropped file is accepted; the dropped handlers decide what to do with it.
		return true;
	}

	protected abstract List<IAction> actions();

	@Override
	public void addFocusListener(FocusListener listener) {
		// Focus and traverse listeners go straight to the inner combo, because the composite
		// itself never takes focus.
		combo.addFocusListener(listener);
	}

	public void addModifyListener(ModifyListener listener) {
		if (listener != null)
			listeners.add(listener);
	}

	public void addSelectionListener(SelectionListener listener) {
		TypedListener typedListener = listener == null ? null : new TypedListener(listener);
		// Selection listeners sit on the composite itself; onDropdownListSelection re-fires the
		// combo's selection on this composite so they see it.
		addListener(SWT.DefaultSelection, typedListener);
		addListener(SWT.Selection, typedListener);
	}

	@Override
	public void addTraverseListener(TraverseListener listener) {
		combo.addTraverseListener(listener);
	}

	public void addVerifyListener(VerifyListener listener) {
		if (listener != null)
			listeners.add(listener);
	}

	public void clearHistory() {
		combo.removeAll();
		// Resetting to -1 makes getHistoryItem return an empty UriInfo for the cleared selection.
		lastSelIx = -1;
	}

	private int computeLeftSlashPosition() {
		// The search starts at caret minus 2 so that a separator right before the caret is
		// skipped: in "C:\a\b" with the caret at 5, the search starts at 3, finds the separator at
		// 2, and Ctrl+Left puts the caret at 3, before "a"; with no separator the result is -1 and
		// the caret goes to 0.
		return FileUtil.defaultSlashes(combo.getText()).lastIndexOf(File.separator,
				combo.getTextControl().getCaretOffset() - 2);
	}

	private int computeRightSlashPosition() {
		// Searching from the caret and adding 1 in the caller puts the caret after the next
		// separator: in "C:\a\b" a caret at 3 moves to 5; from 5 nothing is found, -1 + 1 is 0,
		// and the caller moves the caret to the end instead.
		return FileUtil.defaultSlashes(combo.getText()).indexOf(File.separator,
				combo.getTextControl().getCaretOffset());
	}

	/**
	 * Prefixes a plain "File" or "Folder" hint with the display name of this chooser's
	 * role, so the hint tells which input it belongs to.
	 *
	 * @param hint the hint text
	 */
	public String constructHint(String hint) {
		// Any other hint, such as a path, is returned unchanged.
		boolean threeWay = view.isThreeWay();
		if (hint.equals(FileType.FILE.toString())) {
			hint = role.getDisplayName(threeWay) + " " + FileType.FILE.displayName();
		} else if (hint.equals(FileType.FOLDER.toString())) {
			hint = role.getDisplayName(threeWay) + " " + FileType.FOLDER.displayName();
		}
		return hint;
	}

	@Override
	public Control control() {
		return this;
	}

	private void createCombo(Composite parent) {
		// Caps the dropdown at the doc boss's history size; it is set inside the creator and again
		// once the field returns the control.
		int maxUriCount = App.instance().docBoss().maxUriCount();

		// ContentAssistField builds the combo through this creator, so the combo field is assigned
		// inside the callback and the menu buttons and listeners are installed before the field
		// wraps it.
		caField = new ContentAssistField(parent, SWT.BORDER, new IControlCreator() {
			@Override
			public Control createControl(Composite parent, int style) {
				combo = new MenuCombo(parent, SWT.TRANSPARENT | SWT.NO_BACKGROUND) {
					@Override
					public List<String> getItems() {
						// Items are never stored in the combo; every call reads the recent URIs
						// for this chooser's type and role from the doc boss.
						return App.instance().docBoss().recentUris(UriChooser.this.type(), UriChooser.this.role);
					}
				};
				if (!preview) {
					for (IAction action : actions()) {
						combo.addMenuButton(action, role);
					}
				}
				combo.setMaxDropdownItemCount(maxUriCount);
				installComboListeners();
				if (SHOW_RAW_URI_ON_FOCUS) {
					combo.setCallback(new IMenuComboCallback() {
						@Override public String getFocusInText() {return uriInfo().uri();}
						@Override public String getFocusOutText() {return uriInfo().uri();}
					});
				}
				return combo;
			}
		}, new MenuComboContentAdapter(), getContentProposalProvider(), null, null);
		// The field's layout control, not the combo, is the child of this composite, so it gets
		// the grid data.
		caField.getLayoutControl().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				true));
		combo = (MenuCombo) caField.getControl();

		combo.setMaxDropdownItemCount(maxUriCount);

		StyledText stText = combo.getTextControl();

		// <Ctrl+Left>/<Ctrl+Right>, with or without <Shift>, are handled in onComboKeyDown().
		stText.setKeyBinding(SWT.CTRL | SWT.ARROW_RIGHT, 0);
		stText.setKeyBinding(SWT.CTRL | SWT.ARROW_LEFT, 0);

		stText.setKeyBinding(SWT.CTRL | SWT.SHIFT | SWT.ARROW_RIGHT, 0);
		stText.setKeyBinding(SWT.CTRL | SWT.SHIFT | SWT.ARROW_LEFT, 0);

		cpAdapter = caField.getContentAssistCommandAdapter();
		// getImage casts every proposal to ContentProposal, so the proposal provider must return
		// only that type; getText shows the content when a proposal has no label.
		cpAdapter.setLabelProvider(new LabelProvider() {
			@Override
			public Image getImage(Object element) {
				ContentProposal proposal = (ContentProposal) element;
				return proposal.getImage();
			}

			@Override
			public String getText(Object element) {
				IContentProposal proposal = (IContentProposal) element;
				String label = proposal.getLabel();
				return StringUtil.isEmpty(label) ? proposal.getContent() : label;
			}
		});
		// An accepted proposal replaces the field content.
		cpAdapter.setProposalAcceptanceStyle(2);
		// Keys typed while the popup is open still reach the combo, so the text keeps changing as
		// the list is shown.
		cpAdapter.setPropagateKeys(true);
		// Proposals are shown in ContentProposalTable instead of the adapter's default control.
		cpAdapter.proposalTableCreator = new IControlCreator() {
			@Override
			public Control createControl(Composite parent, int style) {
				return new ContentProposalTable(cpAdapter, parent, style);
			}
		};
	}

	protected void createContents() {
		// Zero margins and spacing let the field fill the composite; an override must call this
		// method, because createCombo is private.
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginWidth = 0;
		gridLayout.horizontalSpacing = 0;
		gridLayout.verticalSpacing = 0;
		setLayout(gridLayout);
		createCombo(this);
	}

	public DeltaView deltaView() {
		return view;
	}

	@Override
	public void dropped(DropTargetEvent event) {
		// The files are resolved by the drop processor and handed to the private overload through
		// the callback.
		dndProcessor.getDroppedFiles(event, files -> dropped(event, files));
	}

	private void dropped(DropTargetEvent event, List<IFile> files) {
		if (files.isEmpty()) {
			return;
		}

		// A single file updates only this chooser; since forceSetText is false, dropping the file
		// already shown changes nothing.
		if (files.size() == 1) {
			// Notify listeners only if the drop didn't land on the drop target itself.
			boolean notify = event.widget != dndProcessor.dropTarget();

			UriInfo uriInfo = new UriInfo(files.get(0).getUri(), false);

			updateUriInfo(uriInfo, false, notify, false);
			return;
		}

		// Two files give a two-way compare; three or more give three-way only if the capability is
		// executable, otherwise a notice is shown and the compare stays two-way, so a third file
		// is left out.
		boolean threeWay = files.size() > 2 && Capability.THREE_WAY.isExecutable();
		if (files.size() > 2 && !threeWay) {
			CapabilityNotice.show(Capability.THREE_WAY);
		}
		// The input is switched only when the mode differs, so the role set read next matches the
		// view.
		if (threeWay != view.isThreeWay()) {
			view.getInput().setThreeWay(threeWay);
		}
		Set<Role> roles = Relation.roles(threeWay);

		UriChooserBoss beBoss = view.uriChooserBoss();
		// Only roles in the current set are read from the map, and a role with no file keeps its
		// chooser unchanged.
		Map<Role, UriInfo> uriInfos = FileDnDProcessor.uriInfosFromFiles(files);

		for (Role role : roles) {
			UriInfo uriInfo = uriInfos.get(role);
			if (uriInfo != null) {
				UriChooser chooser = beBoss.uriChooser(role);
				// Each chooser is updated without notifying its listeners; the one launch below
				// covers the whole drop.
				chooser.updateUriInfo(uriInfo, false, false, false);
			}
		}

		// Launch only if the drop didn't land on the drop target itself.
		boolean launchNow = event.widget != dndProcessor.dropTarget();
		if (launchNow) {
			App.instance().viewBoss().viewDoc(view, false, null, null, false, true);
		}

	}

	public DropTargetListener dropTargetListener() {
		return dndProcessor.dropTargetListener();
	}

	@Override
	public Color getBackground() {
		// Before createCombo has run combo is null, so the composite's own color is returned.
		return combo != null ? combo.getBackground() : super.getBackground();
	}

	protected IContentProposalProvider getContentProposalProvider() {
		return null;
	}

	protected Image getDefaultImage() {
		return null;
	}

	@Override
	public Color getForeground() {
		return combo != null ? combo.getForeground() : super.getForeground();
	}

	public UriInfo getHistoryItem(int itemIx) {
		IDocBoss docBoss = App.instance().docBoss();
		// Any index outside the history, such as the -1 of no selection, yields an empty UriInfo
		// rather than an exception.
		if (itemIx >= 0 && itemIx < docBoss.uriCount(type())) {
			return docBoss.get(type(), itemIx).uriInfo(role);
		}
		return new UriInfo();
	}

	public int getSelectionIndex() {
		return lastSelIx;
	}

	private int getSelectionPassiveEnd() {
		Point sel = combo.getSelection();
		// Returns the end of the selection opposite the caret: for selection (2, 7) the result is
		// 2 with the caret at 7, and 7 with the caret at 2.
		return combo.getTextControl().getCaretOffset() == sel.y ? sel.x : sel.y;
	}

	public String getText() {
		// When the UriInfo has a title, the combo shows that title rather than a path, so the uri
		// is read from uriInfo instead.
		if (uriInfo == null || uriInfo.title().isEmpty()) {
			return combo.getText();
		}
		return uriInfo.uri();
	}

	public boolean hasEntryMask(int mask, boolean exclusive) {
		return KeyUtil.hasMask(combo, mask, exclusive);
	}

	private void installComboListeners() {

		// One listener serves all four event types registered below; any other type reaching it
		// throws.
		Listener listener = new Listener() {
			@Override
			public void handleEvent(Event event) {
				switch (event.type) {
				case SWT.DefaultSelection:
					// Re-apply the typed text and notify listeners.
					updateUriInfo(uriInfo(), combo.getText(), true, true, false);
					break;
				case SWT.KeyUp:
					onComboKeyUp(event);
					break;
				case SWT.KeyDown:
					onComboKeyDown(event);
					break;
				case SWT.Selection:
					onDropdownListSelection(event);
					break;

				default:
					throw new IllegalArgumentException();
				}
			}
		};

		combo.addListener(SWT.DefaultSelection, listener);
		combo.addListener(SWT.KeyDown, listener);
		combo.addListener(SWT.KeyUp, listener);
		combo.addListener(SWT.Selection, listener);
		// The text color depends on focus, because a hint is grayed only while the combo is
		// unfocused.
		combo.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				updateForegroundColor(true);
			}

			@Override
			public void focusLost(FocusEvent e) {
				updateForegroundColor(false);
			}
		});
	}

	@Override
	public boolean isFocusControl() {
		return combo.isFocusControl();
	}

	private void modifyText(ModifyEvent event) {
		// Modify and verify listeners share one list, so each is picked out by type here.
		for (Object listener : listeners.getListeners()) {
			if (listener instanceof ModifyListener) {
				((ModifyListener) listener).modifyText(event);
			}
		}
	}

	/**
	 * Handle Tab forwarding, path-segment navigation via Ctrl+Left/Ctrl+Right and
	 * Home/End.
	 * @param e - SWT event data
	 */
	private void onComboKeyDown(Event e) {

		//
		// Forward <Tab> to the focus control and swallow it here:
		//
		if (e.character == SWT.TAB) {
			// Tab is re-posted to the current focus control so focus moves on, then turned into
			// ESC and cancelled so the combo does not insert it; the doit check below then
			// returns.
			Display display = getDisplay();
			Event event = ControlUtil.translateEvent(e, display.getFocusControl());
			display.post(event);

			e.character = SWT.ESC;
			e.doit = false;
		}
		//
		// <Ctrl+Left> / <Ctrl+Right>
		//
		if (!e.doit) {
			return;
		} else if ((KeyUtil.hasKey(e, SWT.ARROW_LEFT, SWT.CTRL) || KeyUtil.hasKey(e, SWT.ARROW_RIGHT,
				SWT.CTRL))) {

			int caretPosition;
			if (KeyUtil.hasKey(e, SWT.ARROW_LEFT, SWT.CTRL)) {
				// Adding 1 places the caret just after the separator found, or at 0 when none is
				// found.
				caretPosition = computeLeftSlashPosition() + 1;
			} else {
				caretPosition = computeRightSlashPosition() + 1;
				if (caretPosition == 0) {
					caretPosition = combo.getText().length();
				}
			}
			// With Shift the far end of the old selection is kept so the selection grows by a
			// segment; without it the selection collapses at the new caret.
			int anchorPosition = KeyUtil.hasMask(e, SWT.MOD2) ? getSelectionPassiveEnd()
					: caretPosition;

			StyledText textCtl = combo.getTextControl();
			textCtl.setSelection(anchorPosition, caretPosition);
			e.doit = false;
		} else if (KeyUtil.hasKey(e, SWT.HOME) || KeyUtil.hasKey(e, SWT.END)) {
			// Home and End with Shift fall through to the text control's own handling; without
			// Shift the caret is moved to 0 or to the text length and the key is consumed.
			if (!KeyUtil.hasMask(e, SWT.MOD2)) {
				switch (e.keyCode) {
				case SWT.HOME:
					combo.setSelection(new Point(0, 0));
					break;
				case SWT.END:
					int caretIx = combo.getText().length();
					combo.setSelection(new Point(caretIx, caretIx));
					break;
				}
				e.doit = false;
			}
		}
	}

	private void onComboKeyUp(Event e) {

		// bail if this event's already been consumed
		if (!e.doit) {
			// Keys already handled in onComboKeyDown, such as Tab, are not considered again.
			return;

			// navigation, modifier and function keys don't open the proposal popup
		} else if (KeyUtil.hasKey(e, SWT.ARROW_DOWN) //
				|| KeyUtil.hasKey(e, SWT.ARROW_UP) //
				|| KeyUtil.hasKey(e, SWT.ARROW_LEFT) //
				|| KeyUtil.hasKey(e, SWT.ARROW_RIGHT) //
				|| KeyUtil.hasKey(e, SWT.END) //
				|| KeyUtil.hasKey(e, SWT.HOME) //
				|| KeyUtil.hasKey(e, SWT.KEYPAD_CR) //
				|| KeyUtil.hasKey(e, 40) //
				|| KeyUtil.hasKey(e, SWT.CR) //
				|| KeyUtil.hasKey(e, SWT.MOD1) //
				|| KeyUtil.hasKey(e, SWT.MOD2) //
				|| KeyUtil.hasKey(e, SWT.MOD3) //
				|| KeyUtil.hasKey(e, SWT.MOD4) //
				|| KeyUtil.hasKey(e, SWT.F1) //
				|| KeyUtil.hasKey(e, SWT.F2) //
				|| KeyUtil.hasKey(e, SWT.F3) //
				|| KeyUtil.hasKey(e, SWT.F4) //
				|| KeyUtil.hasKey(e, SWT.F5) //
				|| KeyUtil.hasKey(e, SWT.F6) //
				|| KeyUtil.hasKey(e, SWT.F7) //
				|| KeyUtil.hasKey(e, SWT.F8) //
				|| KeyUtil.hasKey(e, SWT.F9) //
				|| KeyUtil.hasKey(e, SWT.F10) //
				|| KeyUtil.hasKey(e, SWT.F11) //
				|| KeyUtil.hasKey(e, SWT.F12) //
				|| KeyUtil.hasKey(e, SWT.F13) //
				|| KeyUtil.hasKey(e, SWT.F14) //
				|| KeyUtil.hasKey(e, SWT.F15) //
				|| KeyUtil.hasKey(e, SWT.ESC) //
				|| KeyUtil.hasKey(e, SWT.SCROLL_LOCK) //
				|| KeyUtil.hasMask(e, SWT.MOD1) //
				|| KeyUtil.hasMask(e, SWT.MOD2) //
				|| KeyUtil.hasMask(e, SWT.MOD3) //
				|| SWT.MOD4 != 0 && KeyUtil.hasMask(e, SWT.MOD4) //
				|| e.character == SWT.TAB) {
			// Navigation, Enter, function keys, ESC and any held modifier leave the proposal popup
			// closed.
			return;

			// this had better be some sort of character
		} else {
			// Only text without a remote scheme opens the popup, so no proposals are computed for
			// remote URIs.
			if (cpAdapter != null && !VfsUtil.hasRemoteScheme(getText())) {
				cpAdapter.openProposalPopup(true);
			}
		}
	}

	/**
	 * Load the selected history item and forward the selection to this chooser's
	 * selection listeners.
	 *
	 * @param event the combo's selection event
	 */
	protected void onDropdownListSelection(Event event) {
		// A selection index of -1 passes the check below and loads an empty UriInfo through
		// getHistoryItem.
		lastSelIx = combo.getSelectionIndex();
		if (lastSelIx < combo.getItemCount()) {
			uriInfo = getHistoryItem(lastSelIx);
		}
		// The event is translated onto the combo and re-fired on this composite for the listeners
		// added by addSelectionListener.
		notifyListeners(SWT.Selection, ControlUtil.translateEvent(event, combo));
	}

	@Override
	public void removeFocusListener(FocusListener listener) {
		combo.removeFocusListener(listener);
	}

	public void removeModifyListener(ModifyListener listener) {
		if (listener != null)
			listeners.remove(listener);
	}

	public void removeSelectionListener(SelectionListener listener) {
		// Removes the listener from both event types that addSelectionListener registered.
		removeListener(SWT.DefaultSelection, listener);
		removeListener(SWT.Selection, listener);
	}

	public void removeVerifyListener(VerifyListener listener) {
		if (listener != null)
			listeners.remove(listener);
	}

	public Role role() {
		return role;
	}

	@Override
	public void setBackground(Color color) {
		combo.setBackground(color);
	}

	private void setComboText(String text, boolean editable) {
		// Text naming a file type is replaced by the role-specific hint from Doc, so an empty
		// input shows which input it is.
		FileType fType = FileType.fromString(text);
		boolean threeWay = view.isThreeWay();
		if (fType != FileType.UNKNOWN) {
			text = Doc.constructHint(role, fType, threeWay);
		}
		combo.setText(text);
		setToolTipText(NLS.bind(UIMsg.UriChooser_name, role.getDisplayName(threeWay), type()));
		// The color must follow the new text, because whether a hint is shown decides the gray
		// color.
		updateForegroundColor(isFocusControl());
		// Callers pass editable as false when a title is shown, so a titled input cannot be edited
		// as a path.
		combo.setEditable(editable);
	}

	public void setImage(Image image) {
		if (!preview) {
			// Null falls back to the subclass's default image.
			combo.setImage(image != null ? image : getDefaultImage());
		}
	}

	@Override
	public void setToolTipText(String text) {
		combo.setToolTipText(text);
	}

	@Override
	public String toString() {
		return role().toString();
	}

	public FileType type() {
		// Used to pick the history list, the history count and the tooltip; subclasses may return
		// another type.
		return FileType.FILE;
	}

	private void updateForegroundColor(boolean isFocused) {
		boolean isHint = UriInfo.isHintUri(combo.getText());
		// Snapshot input wins and is shown in blue with " Snapshot" added to the tooltip;
		// otherwise an unfocused hint is grayed, and in all other cases the theme's default
		// foreground is used.
		boolean dark = ThemeBoss.INSTANCE.isEffectiveDarkTheme();
		Display display = combo.getDisplay();
		Color color = ThemeBoss.INSTANCE.getColorProvider(display).getColor(IColorProvider.ColorId.DefaultForeground);
		String text = NLS.bind(UIMsg.UriChooser_name, role.getDisplayName(view.isThreeWay()),
				type());
		// The view must hold an input for this chooser's role, or this lookup fails.
		if (view.getInputs().get(role).isSnapshot()) {
			color = display.getSystemColor(dark
					? SWT.COLOR_BLUE
					: SWT.COLOR_DARK_BLUE);
			text += " Snapshot";
		} else if (!isFocused && isHint) {
			color = display.getSystemColor(dark
					? SWT.COLOR_GRAY
					: SWT.COLOR_DARK_GRAY);
		}
		setToolTipText(text);
		combo.getTextControl().setForeground(color);
		Color bg = ThemeBoss.INSTANCE.getColorProvider(display)
			.getColor(IColorProvider.ColorId.DefaultBackground);
		if (bg != null && !bg.isDisposed()) {
			Control fieldCtl = caField.getLayoutControl();
			// The theme background is applied to the whole field tree once on the next pass of the
			// event loop and again after 100 ms; the second pass is skipped if the chooser has
			// been disposed by then.
			display.asyncExec(() -> applyBackgroundDeep(fieldCtl, bg));
			display.timerExec(100, () -> {
				if (!isDisposed()) {
					applyBackgroundDeep(fieldCtl, bg);
				}
			});
		}
	}

	private static void applyBackgroundDeep(Control control, Color bg) {
		// Disposed or missing controls are skipped, so the delayed pass is harmless after
		// teardown.
		if (control == null || control.isDisposed()) return;
		control.setBackground(bg);
		if (control instanceof Composite) {
			for (Control child : ((Composite)control).getChildren()) {
				applyBackgroundDeep(child, bg);
			}
		}
	}

	protected void updateTabList() {
		// Tab to the field's layout control, which wraps the combo.
		setTabList(new Control[] { caField.getLayoutControl() });
	}

	public void updateUriInfo(IDoc doc) {
		// A doc with an empty uri is shown by its name instead.
		String title = doc.uriInfo().uri();
		if (title.isEmpty()) {
			title = doc.getName();
		}
		updateUriInfo(doc.uriInfo(), title, false, false, false);
	}

	public void updateUriInfo(UriInfo uriInfo, boolean forceSetText, boolean notify,
			boolean openLinked) {
		updateUriInfo(uriInfo, uriInfo.uri(), forceSetText, notify, openLinked);
	}

	/**
	 * Set the uriInfo and the combo text; if asked, let the verify listeners veto the
	 * change and notify the modify listeners afterwards.
	 */
	private void updateUriInfo(UriInfo uriInfo, String text, boolean forceSetText,
			boolean notify, boolean openLinked) {

		// The new UriInfo is stored before the text check, so it is kept even when the text is
		// unchanged and nothing is notified.
		this.uriInfo = uriInfo;
		final String newText = StringUtil.makeSafe(text);
		// With forceSetText false, an unchanged text ends here without verify or modify events.
		if (newText.equals(combo.getText()) && !forceSetText) {
			return;
		}

		if (notify) {
			// Verify listeners see the proposed text and can cancel the change by clearing doit; a
			// veto leaves the combo text unchanged but keeps the new uriInfo.
			Event event0 = new Event();
			event0.widget = this;
			VerifyEvent event = new VerifyEvent(event0);
			event.doit = true;
			event.text = newText;
			verifyText(event);
			if (!event.doit) {
				return;
			}
		}

		String title = uriInfo.title();
		String displayUri = uriInfo.displayUri();

		// Shown text is the title if any, else the display uri when it is non-empty and differs,
		// else the given text: uri "/x/a.txt" with display uri "a.txt" shows "a.txt", and a title
		// "Clipboard" would show "Clipboard" and make the combo read-only.
		String text2 = newText;
		if (!displayUri.isEmpty() && !newText.equals(displayUri)) {
			text2 = displayUri;
		}

		text2 = title.isEmpty() ? text2 : title;
		setComboText(text2, title.isEmpty());

		if (notify) {
			Event event0 = new Event();
			event0.widget = this;
			// The openLinked flag reaches modify listeners through the event's data.
			event0.data = openLinked;
			modifyText(new ModifyEvent(event0));
		}

	}

	/**
	 * Build the uriInfo from the current combo text.
	 * 
	 * If the uri changed, the content type and PDF compare mode are reset, and for a
	 * snapshot input this role's snapshot data is dropped.
	 *
	 * @return uriInfo
	 */
	public UriInfo uriInfo() {
		String uri = getText();
		// Hint text counts as an empty uri; anything else is resolved as a path.
		String newUri = UriInfo.isHintUri(uri) ? "" : FileUtil.resolvePath(uri, null);

		if (uriInfo == null) {
			uriInfo = new UriInfo(newUri);
		} else {
			// The display uri is compared first because that is what the combo shows when set.
			String prevUri = uriInfo.displayUri().isEmpty() ? uriInfo.uri() : uriInfo.displayUri();

			boolean newInput = !newUri.equals(prevUri);

			// For a snapshot input, a new uri clears the snapshot path and removes only this
			// role's snapshot tree, leaving other roles' trees in place.
			if (newInput && view.getInputs().get(role).isSnapshot()) {
				// A changed uri drops this role's snapshot data.
				uriInfo = uriInfo.cloneUpdateSnapshotPath("");
				Map<Role, StructFileInfo> ssTrees = new EnumMap<>(Role.class);
				ssTrees.putAll(uriInfo.snapshotTrees());
				ssTrees.remove(role);
				uriInfo = uriInfo.cloneUpdateSnapshotTrees(ssTrees);
			}

			if (newInput) {
				// A new uri also drops the PDF compare mode; an unchanged uri only clears the
				// stored error.
				uriInfo = uriInfo.cloneUpdateUri(newUri, true);
				uriInfo = uriInfo.cloneRemoveProperty(UriInfoKey.PDF_COMPARE_MODE);
			} else {
				uriInfo = uriInfo.cloneUpdateError(null);
			}
			// The content type is reset whenever it is known, whether or not the uri changed; the
			// result is stored in the field, so every call changes the chooser's state.
			if (!uriInfo.contentType().isUnknown()) {
				uriInfo = uriInfo.cloneUpdateContentType(ContentType.UNKNOWN);
			}

		}

		return uriInfo;
	}

	/**
	 * Pass the event to all verify listeners.
	 */
	private void verifyText(VerifyEvent event) {
		Object[] listenerArray = listeners.getListeners();
		// Every verify listener is called even after one clears doit, and each sees the current
		// doit value.
		for (int i = 0; i < listenerArray.length; i++) {
			Object listener = listenerArray[i];
			if (listener instanceof VerifyListener) {
				((VerifyListener) listener).verifyText(event);
			}
		}
	}

}
