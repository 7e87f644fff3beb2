/*
 * A combo-like composite that puts an image, a single-line StyledText and a dropdown MenuButton
 * side by side in an inner contents composite, and keeps a capped list of history strings. The
 * dropdown entries are rebuilt by getMenuActions: numbered history items, a separator and a
 * clear-history entry, or one history-empty entry. Picking an item writes its text into the field,
 * records its index and fires SWT.Selection on the combo. The single onText listener routes events
 * from the text, the arrow button, the combo and the image to one handler per source; these
 * re-fire key, focus, modify, traverse and mouse events from the combo, so clients listen on the
 * combo alone. An optional IMenuComboCallback can replace the text on focus-in and focus-out.
 */
package com.garmedor.ui;

import com.garmedor.script.Role;
import com.garmedor.ui.actions.ClearHistoryAction;
import com.norvabex.ui.swt.ImageCanvas;
import com.norvabex.ui.swt.StyledTextUndo;
import com.norvabex.util.Const;
import com.norvabex.util.OS;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.accessibility.ACC;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleControlAdapter;
import org.eclipse.swt.accessibility.AccessibleControlEvent;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.accessibility.AccessibleTextAdapter;
import org.eclipse.swt.accessibility.AccessibleTextEvent;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TypedListener;

public class MenuCombo extends Composite {
	private static final int IMAGE_INDENT = 2;
	/**
	 * Inner composite that holds the image, the text, the arrow and any added buttons; the
	 * constructor's paint listener draws its rounded border and fill.
	 */
	private final Composite contents;
	/**
	 * Dropdown button created in createContents with menuAction; getChildren hides it from
	 * callers.
	 */
	public MenuButton btnArrow;
	private ImageCanvas image;
	private StyledText stText;
	private StyledTextUndo stTextUndo;
	/**
	 * Index in items of the last history entry picked from the dropdown, or -1 if its text is not
	 * in the list; getSelectionIndex returns it.
	 */
	private int selIx;
	/**
	 * History strings in insertion order; both add methods trim the tail once the size reaches
	 * maxItemCount.
	 */
	List<String> items = new ArrayList<String>();
	/**
	 * One dispatcher shared by the combo, the text, the arrow and the image; installListeners
	 * creates it and picks the handler by comparing event.widget.
	 */
	private Listener onText;
	// set when focus-in selected a non-empty text; re-applied on the next
	// mouse click
	private boolean hasSelection;
	private IMenuComboCallback callback;

	/**
	 * Caps both the history length kept by add and the number of entries getMenuActions shows;
	 * setMaxDropdownItemCount ignores negative values.
	 */
	private int maxItemCount = 16;
	/**
	 * Holds the VerifyEvent of a key that the combo's KeyDown listeners vetoed, so onTextKeyDown
	 * can recognise the matching KeyDown and swallow it.
	 */
	private VerifyEvent eVerify;
	/**
	 * The arrow's dropdown takes its entries from getMenuActions, so they reflect items as they
	 * are when the list is built.
	 */
	private final DropDownMenuAction menuAction = new DropDownMenuAction() {
		@Override
		protected List<IAction> getMenuActions() {
			return MenuCombo.this.getMenuActions();
		}
	};

	/**
	 * createContents must run before initAccessible, because it creates stText and btnArrow, which
	 * get accessibility listeners there.
	 */
	public MenuCombo(Composite parent, int style) {
		super(parent, style);
		contents = createContents();
		initAccessible();
		// paint the light grey rounded rectangle
		contents.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				GC gc = e.gc;
				Rectangle rc = contents.getBounds();
				boolean focus = false;
				// On macOS, while the text or the arrow has focus, a native focus ring is drawn
				// one pixel outside the area and the fill is inset by 3 so the ring stays visible;
				// otherwise a grey rounded outline is drawn at the edge.
				if (OS.OSX && isFocusControl()) {
					gc.drawFocus(-1, -1, e.width + 2, e.height + 2);
					focus = true;
				} else {
					gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_GRAY));
					gc.drawRoundRectangle(0, 0, rc.width - 1, rc.height - 1, Const.ARC.x, Const.ARC.y);
				}
				Color oldBg = gc.getBackground();
				gc.setBackground(stText.getBackground());
				// Example: for contents 100x30 the fill is (1,1,98,28) without the ring and
				// (3,3,94,24) with it.
				int offset = focus ? 3 : 1;
				gc.fillRoundRectangle(offset, offset, rc.width - 2 * offset, rc.height - 2 * offset, Const.ARC.x,
						Const.ARC.y);
				gc.setBackground(oldBg);
			}
		});
	}

	/**
	 * Returns the lower-cased character after the first '&' that is not part of an escaped "&&",
	 * or '\0' for null, no mnemonic or a trailing '&'. Example: "Save && &Load" skips the pair at
	 * 5-6, finds '&' at 8 and returns 'l'.
	 */
	char _findMnemonic(String string) {
		if (string == null) {
			return '\0';
		}
		int index = 0;
		int length = string.length();
		do {
			while (index < length && string.charAt(index) != '&') {
				index++;
			}
			if (++index >= length) {
				return '\0';
			}
			if (string.charAt(index) != '&') {
				return Character.toLowerCase(string.charAt(index));
			}
			index++;
		} while (index < length);
		return '\0';
	}

	/**
	 * Once the list holds maxItemCount entries (and more than one), the last entry is dropped
	 * before appending. Example: with a cap of 3, [a, b, c] plus d gives [a, b, d]. A null string
	 * raises ERROR_NULL_ARGUMENT.
	 */
	public void add(String string) {
		checkWidget();
		if (string == null) {
			SWT.error(SWT.ERROR_NULL_ARGUMENT);
		}
		int itemCount = items.size();
		if (itemCount >= maxItemCount && itemCount > 1) {
			items.remove(itemCount - 1);
		}
		items.add(string);
	}

	/**
	 * Trims in the same way as add(String), then inserts. The index is checked against the trimmed
	 * list. Example: with a cap of 3, [a, b, c] plus x at 0 gives [x, a, b].
	 */
	public void add(String string, int index) {
		checkWidget();
		if (string == null) {
			SWT.error(SWT.ERROR_NULL_ARGUMENT);
		}
		int itemCount = items.size();
		if (itemCount >= maxItemCount && itemCount > 1) {
			items.remove(itemCount - 1);
		}
		items.add(index, string);
	}

	/**
	 * Adds a GridLayout column so the new button sits to the right of the existing cells. parent
	 * must use a GridLayout, or the cast fails. The button is given stText.
	 */
	private MenuButton addMenuButton(Composite parent, IAction action, Role role) {
		((GridLayout) parent.getLayout()).numColumns++;
		return new MenuButton(parent, action, stText, role);
	}

	/**
	 * Places extra buttons after the arrow inside contents, so they share the rounded border.
	 */
	public MenuButton addMenuButton(IAction action, Role role) {
		return addMenuButton(contents, action, role);
	}

	/**
	 * 
	 * MODIFY
	 * 
	 * @param listener
	 */
	public void addModifyListener(ModifyListener listener) {
		// Modify events are re-fired by textEvent whenever the StyledText reports SWT.Modify.
		checkWidget();
		if (listener == null) {
			SWT.error(SWT.ERROR_NULL_ARGUMENT);
		}
		TypedListener typedListener = new TypedListener(listener);
		addListener(SWT.Modify, typedListener);
	}

	/**
	 * 
	 * DEFAULT, SELECTION
	 * 
	 * @param listener
	 */
	public void addSelectionListener(SelectionListener listener) {
		// Selection comes from picking a dropdown entry, and DefaultSelection from Enter in
		// onTextKeyDown, so one listener receives both.
		checkWidget();
		if (listener == null) {
			SWT.error(SWT.ERROR_NULL_ARGUMENT);
		}
		TypedListener typedListener = new TypedListener(listener);
		addListener(SWT.Selection, typedListener);
		addListener(SWT.DefaultSelection, typedListener);
	}

	@Override
	public void addTraverseListener(TraverseListener listener) {
		super.addTraverseListener(listener);
		// On GTK the arrow button gets the traverse listener too.
		if (OS.GTK) {
			btnArrow.addTraverseListener(listener);
		}
	}

	/**
	 * Only FocusIn and FocusOut are registered on btnArrow, so focus moving onto or off the arrow
	 * reaches onTextFocus like text focus does.
	 */
	void arrowEvent(Event event) {
		switch (event.type) {
		case SWT.FocusIn:
			onTextFocus(SWT.FocusIn);
			break;
		case SWT.FocusOut:
			onTextFocus(SWT.FocusOut);
			break;
		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Collapses the selection to offset 0, which also places the caret there.
	 */
	public void clearSelection() {
		checkWidget();
		stText.setSelection(0, 0);
	}

	/**
	 * Only Resize and Dispose are registered on the combo. Resize fits contents to the client
	 * area; Dispose releases the arrow and the image canvas.
	 */
	void comboEvent(Event event) {
		switch (event.type) {
		case SWT.Resize:
			internalLayout(false);
			break;
		case SWT.Dispose:
			btnArrow.dispose();
			image.dispose();
			break;
		default:
			throw new IllegalArgumentException();
		}
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		// contents is null until createContents returns in the constructor, so earlier calls fall
		// back to Composite's computation.
		if (contents == null || contents.isDisposed()) {
			return super.computeSize(wHint, hHint, changed);
		}
		// The preferred size of contents, enlarged by its trim, becomes the combo's size.
		Point size = contents.computeSize(wHint, hHint, changed);
		Rectangle trim = contents.computeTrim(0, 0, size.x, size.y);
		return new Point(trim.width, trim.height);
	}

	/**
	 * The layout starts with two columns, for the image and the text; addMenuButton adds one for
	 * the arrow and one for each later button.
	 */
	private Composite createContents() {
		final GridLayout layout = new GridLayout();
		layout.horizontalSpacing = 3;
		layout.numColumns = 2; // image and styled text
		layout.verticalSpacing = 0;
		layout.marginWidth = 0;
		layout.marginHeight = 4;
		layout.marginLeft = 5;
		layout.marginRight = 3;
		Composite contents = new Composite(this, SWT.NO_BACKGROUND | SWT.TRANSPARENT);
		contents.setLayout(layout);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		contents.setLayoutData(data);
		image = new ImageCanvas(contents, SWT.NONE);
		boolean osx = OS.OSX;
		image.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		int textStyle = SWT.SINGLE;
		// stText is still null at this point, so getStyle passes the constructor's READ_ONLY flag
		// through, and it reaches the text style.
		int style = this.getStyle();
		if ((style & SWT.READ_ONLY) != 0) {
			textStyle |= SWT.READ_ONLY;
		}
		if ((style & SWT.FLAT) != 0) {
			textStyle |= SWT.FLAT;
		}
		stText = new StyledText(contents, textStyle);
		stText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
		stTextUndo = new StyledTextUndo(stText);
		// The arrow is created after stText because MenuButton receives the text control.
		btnArrow = addMenuButton(contents, menuAction, /* no */null);
		contents.setBackground(stText.getBackground());
		// installListeners needs stText, image and btnArrow to exist, so it runs last.
		installListeners();
		// Tab traversal inside contents stops only at the text; the image and the arrow are
		// skipped.
		contents.setTabList(new Control[] { stText });
		return contents;
	}

	/**
	 * Builds Undo/Redo on stTextUndo, then Cut, Copy, Paste and Select All on the text, and binds
	 * MOD1+X/C/V/A on stText to the same operations. textEvent creates the menu on the first
	 * SWT.MenuDetect when neither the combo nor the text has a menu.
	 */
	private Menu createContextMenu(final StyledText stText) {
		final Menu menu = new Menu(stText);
		// Undo
		MenuItem miUndo = new MenuItem(menu, SWT.PUSH);
		final String undoLabel = UIMsg.constructedKeyBundle().getString("ActionUndo.label"); //$NON-NLS-1$
		miUndo.setText(undoLabel);
		miUndo.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				stTextUndo.undo();
			}
		});
		// Redo
		MenuItem miRedo = new MenuItem(menu, SWT.PUSH);
		final String redoLabel = UIMsg.constructedKeyBundle().getString("ActionRedo.label"); //$NON-NLS-1$
		miRedo.setText(redoLabel);
		miRedo.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				stTextUndo.redo();
			}
		});
		// Separator
		new MenuItem(menu, SWT.SEPARATOR);
		// Cut
		MenuItem miCut = new MenuItem(menu, SWT.PUSH);
		miCut.setText(UIMsg.constructedKeyBundle().getString("ActionCut.label")); //$NON-NLS-1$
		stText.setKeyBinding('X' | SWT.MOD1, ST.CUT);
		miCut.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				stText.cut();
			}
		});
		// Copy
		MenuItem miCopy = new MenuItem(menu, SWT.PUSH);
		miCopy.setText(UIMsg.constructedKeyBundle().getString("ActionCopy.label")); //$NON-NLS-1$
		stText.setKeyBinding('C' | SWT.MOD1, ST.COPY);
		miCopy.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				stText.copy();
			}
		});
		// Paste
		MenuItem miPaste = new MenuItem(menu, SWT.PUSH);
		miPaste.setText(UIMsg.constructedKeyBundle().getString("ActionPaste.label")); //$NON-NLS-1$
		stText.setKeyBinding('V' | SWT.MOD1, ST.PASTE);
		miPaste.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				stText.paste();
			}
		});
		// Separator
		new MenuItem(menu, SWT.SEPARATOR);
		// Select All
		MenuItem selectAll = new MenuItem(menu, SWT.PUSH);
		selectAll.setText(UIMsg.constructedKeyBundle().getString("ActionSelectAll.label")); //$NON-NLS-1$
		stText.setKeyBinding('A' | SWT.MOD1, ST.SELECT_ALL);
		selectAll.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				stText.selectAll();
			}
		});
		// On each show, Undo and Redo are enabled from the undo history; items are found by
		// comparing their text with the two stored labels.
		menu.addListener(SWT.Show, new Listener() {
			@Override
			public void handleEvent(Event event) {
				for (MenuItem mi : menu.getItems()) {
					String text = mi.getText();
					if (text.equals(undoLabel)) {
						mi.setEnabled(stTextUndo.hasUndo());
					}
					if (text.equals(redoLabel)) {
						mi.setEnabled(stTextUndo.hasRedo());
					}
				}
			}
		});
		return menu;
	}

	/**
	 * run is empty; all the work is in runWithEvent, so the action needs the triggering event.
	 */
	private IAction createMenuAction(final String text) {
		IAction action = new Action() {
			@Override
			public String getText() {
				return text;
			}

			@Override
			public void run() {
			}

			@Override
			public void runWithEvent(Event event) {
				String text = getText();
				// The labels of the "Clear history" and "history empty" entries are compared by
				// text. Clicking the empty-history entry only returns focus to the text.
				if (text.equals(UIMsg.MenuCombo_clearHistory)) {
					ClearHistoryAction.clear(null);
				} else if (!text.equals(UIMsg.MenuCombo_historyEmpty)) {
					// A history label keeps everything from its first space on, trimmed. Example:
					// a label "3 foo bar" puts "foo bar" into the field.
					text = text.substring(text.indexOf(" "), text.length()); //$NON-NLS-1$
					text = text.trim();
					stText.setText(text.trim());
					List<String> labels = MenuCombo.this.getItems();
					// If the trimmed text is not an item, selIx becomes -1.
					selIx = labels.indexOf(text);
					stText.selectAll();
					// report the chosen item with a SWT.Selection event
					Event e = new Event();
					// time, stateMask and doit are copied from the menu event; other fields stay
					// at their defaults.
					e.time = event.time;
					e.stateMask = event.stateMask;
					e.doit = event.doit;
					MenuCombo.this.notifyListeners(SWT.Selection, e);
				}
				// Every branch returns focus to the text, including clear history and the
				// empty-history entry.
				stText.setFocus();
			}
		};
		return action;
	}

	@Override
	public void dispose() {
		super.dispose();
	}

	/**
	 * Returns the Label directly before this combo in its parent's child order, or null if the
	 * combo comes first or the previous sibling is not a Label.
	 */
	Label getAssociatedLabel() {
		Control[] siblings = getParent().getChildren();
		for (int i = 0; i < siblings.length; i++) {
			if (siblings[i] == this) {
				if (i > 0 && siblings[i - 1] instanceof Label) {
					return (Label) siblings[i - 1];
				}
			}
		}
		return null;
	}

	public Color getBackground() {
		// Once the text exists, its background is the combo's background, which matches the fill
		// painted inside the border.
		if (stText != null) { // not yet created
			Color background = stText.getBackground();
			if (background != null) {
				return background;
			}
		}
		return super.getBackground();
	}

	/**
	 * To hide the Button.
	 */
	@Override
	public Control[] getChildren() {
		checkWidget();
		// The empty array also hides contents, so callers walking the tree see no children.
		return new Control[0]; // see btnArrow
	}

	public boolean getEditable() {
		checkWidget();
		return stText.getEditable();
	}

	public Image getImage() throws SWTException {
		checkWidget();
		return image.getImage();
	}

	public String getItem(int index) {
		checkWidget();
		return getItems().get(index);
	}

	public int getItemCount() {
		checkWidget();
		return getItems().size();
	}

	public List<String> getItems() {
		checkWidget();
		// A read-only view backed by items, so it reflects later add and remove calls.
		return Collections.unmodifiableList(items);
	}

	/**
	 * Builds a fresh list on each call. Entries are numbered from 1, at most maxItemCount are
	 * shown, and null marks a separator. Example: items [a, b] give "1 a"-style entries for a and
	 * b, a separator and Clear history. With a cap of 0, only the history-empty entry appears.
	 */
	private List<IAction> getMenuActions() {
		List<String> labels = getItems();
		List<IAction> actions = new ArrayList<IAction>(labels.size());
		int itemCount = labels.size() <= maxItemCount ? labels.size() : maxItemCount;
		if (itemCount > 0) {
			final String itemText = UIMsg.MenuCombo_menuItem;
			for (int itemIx = 0; itemIx < itemCount; itemIx++) {
				// NLS.bind fills {0} with the 1-based number and {1} with the item text.
				IAction action = createMenuAction(NLS.bind(itemText, Integer.valueOf(itemIx + 1), labels.get(itemIx)));
				actions.add(action);
			}
			actions.add(null); // separator
			// Delete previous history
			actions.add(createMenuAction(UIMsg.MenuCombo_clearHistory));
		} else {
			actions.add(createMenuAction(UIMsg.MenuCombo_historyEmpty));
		}
		return actions;
	}

	public Point getSelection() {
		checkWidget();
		return stText.getSelection();
	}

	public int getSelectionIndex() {
		checkWidget();
		return selIx;
	}

	public int getStyle() {
		// READ_ONLY is reported from the text's current editability rather than the construction
		// style, so setEditable changes what getStyle returns.
		int style = super.getStyle();
		style &= ~SWT.READ_ONLY;
		if (stText != null) { // not yet created
			if (!stText.getEditable()) {
				style |= SWT.READ_ONLY;
			}
		}
		return style;
	}

	public String getText() {
		checkWidget();
		return stText.getText();
	}

	public StyledText getTextControl() {
		checkWidget();
		return stText;
	}

	public int getTextHeight() {
		checkWidget();
		return stText.getLineHeight();
	}

	public int getTextLimit() {
		checkWidget();
		return stText.getTextLimit();
	}

	/**
	 * A left or right press on the image focuses the text. A menu request asks the text's
	 * MenuDetect handlers, which create the context menu lazily, then shows the same menu on the
	 * image.
	 */
	private void imageEvent(Event event) {
		switch (event.type) {
		case SWT.MouseDown:
			setFocus();
			break;
		case SWT.MenuDetect:
			stText.notifyListeners(SWT.MenuDetect, null);
			image.setMenu(stText.getMenu());
			break;
		default:
			throw new IllegalArgumentException();
		}
	}

	public int indexOf(String string) {
		checkWidget();
		if (string == null) {
			SWT.error(SWT.ERROR_NULL_ARGUMENT);
		}
		// Searches from the start; returns -1 if absent.
		return getItems().indexOf(string);
	}

	/**
	 * The combo and the text share one adapter, whose name and shortcut come from the preceding
	 * Label. The arrow announces open or close from its menu's visibility. The combo reports
	 * itself as a combo box whose value is the current text.
	 */
	void initAccessible() {
		AccessibleAdapter accessibleAdapter = new AccessibleAdapter() {
			@Override
			public void getHelp(AccessibleEvent e) {
				e.result = getToolTipText();
			}

			@Override
			public void getKeyboardShortcut(AccessibleEvent e) {
				String shortcut = null;
				Label label = getAssociatedLabel();
				if (label != null) {
					String text = label.getText();
					if (text != null) {
						// Example: a label "&Find:" yields the shortcut "Alt+f" and the name
						// "Find:".
						char mnemonic = _findMnemonic(text);
						if (mnemonic != '\0') {
							shortcut = "Alt+" + mnemonic; //$NON-NLS-1$
						}
					}
				}
				e.result = shortcut;
			}

			@Override
			public void getName(AccessibleEvent e) {
				String name = null;
				Label label = getAssociatedLabel();
				if (label != null) {
					name = stripMnemonic(label.getText());
				}
				e.result = name;
			}
		};
		getAccessible().addAccessibleListener(accessibleAdapter);
		stText.getAccessible().addAccessibleListener(accessibleAdapter);
		btnArrow.getAccessible().addAccessibleListener(new AccessibleAdapter() {
			@Override
			public void getHelp(AccessibleEvent e) {
				e.result = getToolTipText();
			}

			@Override
			public void getKeyboardShortcut(AccessibleEvent e) {
				e.result = "Alt+Down Arrow"; //$NON-NLS-1$
			}

			@Override
			public void getName(AccessibleEvent e) {
				e.result = btnArrow.isMenuVisible() ? SWT.getMessage("SWT_Close") : SWT.getMessage("SWT_Open"); //$NON-NLS-1$  //$NON-NLS-2$
			}
		});
		getAccessible().addAccessibleTextListener(new AccessibleTextAdapter() {
			@Override
			public void getCaretOffset(AccessibleTextEvent e) {
				e.offset = stText.getCaretOffset();
			}
		});
		getAccessible().addAccessibleControlListener(new AccessibleControlAdapter() {
			@Override
			public void getChildAtPoint(AccessibleControlEvent e) {
				// Hit-testing answers only for the combo itself, never for a child.
				Point testPoint = toControl(e.x, e.y);
				if (getBounds().contains(testPoint)) {
					e.childID = ACC.CHILDID_SELF;
				}
			}

			@Override
			public void getChildCount(AccessibleControlEvent e) {
				// Reports no accessible children, which matches getChildren returning an empty
				// array.
				e.detail = 0;
			}

			@Override
			public void getLocation(AccessibleControlEvent e) {
				Rectangle location = getBounds();
				Point pt = toDisplay(location.x, location.y);
				e.x = pt.x;
				e.y = pt.y;
				e.width = location.width;
				e.height = location.height;
			}

			@Override
			public void getRole(AccessibleControlEvent e) {
				e.detail = ACC.ROLE_COMBOBOX;
			}

			@Override
			public void getState(AccessibleControlEvent e) {
				e.detail = ACC.STATE_NORMAL;
			}

			@Override
			public void getValue(AccessibleControlEvent e) {
				e.result = getText();
			}
		});
		stText.getAccessible().addAccessibleControlListener(new AccessibleControlAdapter() {
			@Override
			public void getRole(AccessibleControlEvent e) {
				// A non-editable text is announced as a label instead of a text field.
				e.detail = stText.getEditable() ? ACC.ROLE_TEXT : ACC.ROLE_LABEL;
			}
		});

		btnArrow.getAccessible().addAccessibleControlListener(new AccessibleControlAdapter() {
			@Override
			public void getDefaultAction(AccessibleControlEvent e) {
				e.result = btnArrow.isMenuVisible() ? SWT.getMessage("SWT_Close") : SWT.getMessage("SWT_Open"); //$NON-NLS-1$  //$NON-NLS-2$
			}
		});
	}

	/**
	 * Along with the dispatcher, a verify-key listener lets the combo's KeyDown listeners veto
	 * keys before the text applies them.
	 */
	private void installListeners() {
		onText = new Listener() {
			public void handleEvent(Event event) {
				if (stText == event.widget) {
					textEvent(event);
				}
				else if (btnArrow == event.widget) {
					arrowEvent(event);
				}
				// SWT.Dispose and SWT.Resize
				else if (MenuCombo.this == event.widget) {
					comboEvent(event);
				}
				else if (image == event.widget) {
					imageEvent(event);
				}
			}
		};
		int[] comboEvents = new int[] { SWT.Dispose, SWT.Resize };
		for (int event : comboEvents) {
			addListener(event, onText);
		}
		int[] textEvents = new int[] { SWT.FocusIn, SWT.FocusOut, SWT.KeyDown, SWT.KeyUp, SWT.MenuDetect,
				SWT.Modify, SWT.MouseDoubleClick, SWT.MouseDown, SWT.Traverse };
		for (int event : textEvents) {
			stText.addListener(event, onText);
		}
		// forward key presses to the combo's SWT.KeyDown listeners
		stText.addVerifyKeyListener(new VerifyKeyListener() {
			public void verifyKey(VerifyEvent event) {
				Event _event = new Event();
				_event.time = event.time;
				_event.character = event.character;
				_event.keyCode = event.keyCode;
				_event.stateMask = event.stateMask;
				// DEL skips the combo's KeyDown listeners. doit is left as it was, so the text
				// still deletes.
				if (event.keyCode == SWT.DEL) {
					onTextKeyDown(_event);
					eVerify = event; // do not fire
					return;
				}
				// A listener can veto the key by clearing doit. The veto is copied back so the
				// text drops the key, and the event is saved so onTextKeyDown swallows the
				// matching KeyDown.
				notifyListeners(SWT.KeyDown, _event);
				event.doit = _event.doit;
				eVerify = event.doit ? null : event;
			}
		});
		btnArrow.addListener(SWT.FocusIn, onText);
		btnArrow.addListener(SWT.FocusOut, onText);
		int[] imageEvents = new int[] { SWT.MenuDetect, SWT.MouseDown };
		for (int event : imageEvents) {
			image.addListener(event, onText);
		}
	}

	/**
	 * See {@link Composite#layout(boolean)}.
	 * 
	 * @param changed
	 */
	void internalLayout(boolean changed) {
		contents.setBounds(getClientArea());
		contents.layout(changed);
	}

	/**
	 * True when the text or the arrow has focus; the macOS border painting depends on it.
	 */
	public boolean isFocusControl() {
		if (isDisposed()) {
			return false;
		}
		if (!stText.isFocusControl() && !btnArrow.isFocusControl()) {
			return false;
		}
		return true;
	}

	public int lastIndexOf(String string) {
		checkWidget();
		if (string == null) {
			SWT.error(SWT.ERROR_NULL_ARGUMENT);
		}
		return getItems().lastIndexOf(string);
	}

	/**
	 * On focus-in, if the field is editable, the callback may replace the text, then all of it is
	 * selected and hasSelection records whether the selection holds more than whitespace. On
	 * focus-out, the callback text is set and listeners are notified before the selection
	 * collapses. Focus moving between the text and the arrow fires both events on the combo.
	 */
	private void onTextFocus(int type) {
		if (isDisposed()) {
			return;
		}
		switch (type) {
		case SWT.FocusIn:
			if (getEditable()) {
				if (callback != null) {
					stText.setText(callback.getFocusInText());
				}
				stText.selectAll();
				hasSelection = stText.getSelectionText().trim().length() != 0;
			}
			// On macOS, redraw so the paint listener draws the focus ring.
			if (OS.OSX) {
				contents.redraw();
			}
			notifyListeners(SWT.FocusIn, new Event());
			break;
		case SWT.FocusOut:
			if (callback != null) {
				stText.setText(callback.getFocusOutText());
			}
			notifyListeners(SWT.FocusOut, new Event());
			// deselect
			stText.setSelection(0, 0);
			break;
		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * A KeyDown that matches the saved vetoed key in character, keyCode and stateMask is
	 * cancelled, and the saved event is consumed. Otherwise Enter ('\r') fires DefaultSelection
	 * with the key's time and stateMask.
	 */
	private void onTextKeyDown(Event event) {
		if (eVerify != null && !eVerify.doit && event.character == eVerify.character
				&& event.keyCode == eVerify.keyCode && event.stateMask == eVerify.stateMask) {
			event.doit = false; // the signal from verifyKey
			eVerify = null;
			return;
		}
		if (event.character == '\r') {
			Event _event = new Event();
			_event.time = event.time;
			_event.stateMask = event.stateMask;
			notifyListeners(SWT.DefaultSelection, _event);
		}
	}

	@Override
	public void redraw() {
		// Repaints the text and the arrow along with the combo.
		super.redraw();
		stText.redraw();
		btnArrow.redraw();
	}

	@Override
	public void redraw(int x, int y, int width, int height, boolean all) {
		// all is always true, so the area's children are repainted whatever the caller passes.
		super.redraw(x, y, width, height, true);
	}

	public void remove(int index) {
		checkWidget();
		// An out-of-range index throws from the list. The text and selIx are left as they are.
		items.remove(index);
	}

	public void remove(String string) {
		checkWidget();
		if (string == null) {
			SWT.error(SWT.ERROR_NULL_ARGUMENT);
		}
		// Removes only the first equal entry; a missing string changes nothing.
		items.remove(string);
	}

	public void removeAll() {
		checkWidget();
		// Clears the field as well as the history.
		stText.setText(""); //$NON-NLS-1$
		items.clear();
	}

	public void removeModifyListener(ModifyListener listener) {
		checkWidget();
		if (listener == null) {
			SWT.error(SWT.ERROR_NULL_ARGUMENT);
		}
		removeListener(SWT.Modify, listener);
	}

	public void removeSelectionListener(SelectionListener listener) {
		checkWidget();
		if (listener == null) {
			SWT.error(SWT.ERROR_NULL_ARGUMENT);
		}
		removeListener(SWT.Selection, listener);
		removeListener(SWT.DefaultSelection, listener);
	}

	@Override
	public void setBackground(Color color) {
		super.setBackground(color);
		// Colours every composite from the text's parent up to, but not including, this combo, so
		// contents and the text share the painted fill.
		if (stText != null) { // not yet created
			// background color of here down to StyledText
			Composite parent = stText.getParent();
			while (parent != this) {
				parent.setBackground(color);
				parent = parent.getParent();
			}
			stText.setBackground(color);
		}
	}

	public void setCallback(IMenuComboCallback callback) {
		this.callback = callback;
	}

	public void setData(String key, Object value) {
		super.setData(key, value);
		if (contents != null) {
			// apply the same data to all Controls, including the StyledText
			for (Control uiControl : ControlUtil.getChildren(contents, Control.class)) {
				uiControl.setData(key, value);
			}
		}
	}

	public void setEditable(boolean editable) {
		checkWidget();
		stText.setEditable(editable);
		// A non-editable combo also disables the arrow, so no history entry can be picked into the
		// field.
		btnArrow.setEnabled(editable);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// The null checks cover calls made before createContents has created the text and the
		// arrow.
		if (stText != null) {
			stText.setEnabled(enabled);
		}
		if (btnArrow != null) {
			btnArrow.setEnabled(enabled);
		}
	}

	public boolean setFocus() {
		checkWidget();
		return stText.setFocus();
	}

	@Override
	public void setFont(Font font) {
		super.setFont(font);
		stText.setFont(font);
		// A new font changes the text's line height, so contents is laid out again with changed
		// set.
		internalLayout(true);
	}

	public void setForeground(Color color) {
		super.setForeground(color);
		if (stText != null) { // not yet created
			stText.setForeground(color);
		}
	}

	public void setImage(Image image) throws IllegalArgumentException, SWTException {
		checkWidget();
		this.image.setImage(image);
	}

	/**
	 * Replaces the entry in place with no null check or trimming; a bad index throws from remove.
	 */
	public void setItem(int index, String string) {
		checkWidget();
		items.remove(index);
		items.add(index, string);
	}

	/**
	 * Appends to the current items without clearing them and without the maxItemCount trimming
	 * that add applies. A read-only field is emptied.
	 */
	public void setItems(String[] items) {
		checkWidget();
		for (int itemIx = 0; itemIx < items.length; itemIx++) {
			this.items.add(items[itemIx]);
		}
		if (!stText.getEditable()) {
			stText.setText(""); //$NON-NLS-1$
		}
	}

	/**
	 * A negative count is ignored. 0 is accepted, and the dropdown then shows only the
	 * history-empty entry.
	 */
	public void setMaxDropdownItemCount(int count) {
		checkWidget();
		if (count < 0) {
			return;
		}
		this.maxItemCount = count;
	}

	public void setSelection(Point selection) {
		checkWidget();
		if (selection == null) {
			SWT.error(SWT.ERROR_NULL_ARGUMENT);
		}
		stText.setSelection(selection.x, selection.y);
	}

	public void setText(String string) {
		checkWidget();
		if (string == null) {
			SWT.error(SWT.ERROR_NULL_ARGUMENT);
		}
		stText.setText(string);
	}

	public void setTextLimit(int limit) {
		checkWidget();
		stText.setTextLimit(limit);
	}

	public void setToolTipText(String string) {
		checkWidget();
		super.setToolTipText(string);
		btnArrow.setToolTipText(string);
		stText.setToolTipText(string);
	}

	/**
	 * Removes the first '&' that is not part of "&&" and leaves "&&" pairs as they are. Example:
	 * "Save && &Load" becomes "Save && Load", and "A && B" is returned unchanged.
	 */
	private String stripMnemonic(String string) {
		int index = 0;
		int length = string.length();
		do {
			while (index < length && string.charAt(index) != '&') {
				index++;
			}
			if (++index >= length) {
				return string;
			}
			if (string.charAt(index) != '&') {
				return string.substring(0, index - 1) + string.substring(index, length);
			}
			index++;
		} while (index < length);
		return string;
	}

	/**
	 * Each case re-fires a new Event from the combo with only the fields it copies, so listeners
	 * see the combo as the source.
	 */
	private void textEvent(Event event) {
		switch (event.type) {
		case SWT.MenuDetect:
			Event e = new Event();
			e.time = event.time;
			notifyListeners(SWT.MenuDetect, e);
			// Show context menu only if a menu does not exist else
			// where
			if (getMenu() == null && stText.getMenu() == null) {
				stText.setMenu(createContextMenu(stText));
			}
			return;
		case SWT.MouseDown:
			// A right click moves focus into the text; only the left button goes further.
			if (event.button == 3) {
				setFocus();
			}
			if (event.button != 1) {
				return;
			}
			// The first left click after focus-in found non-empty text selects everything again,
			// then clears the flag so later clicks are left alone.
			if (hasSelection) {
				stText.selectAll();
				hasSelection = false;
			}
			if (stText.getEditable()) {
				notifyListeners(SWT.MouseDown, new Event());
			} else {
				notifyListeners(SWT.MouseDown, new Event());
			}
			return;
		case SWT.MouseDoubleClick:
			// A double click always selects the whole text, and doit is cleared.
			stText.selectAll();
			event.doit = false;
			return;
		case SWT.KeyDown:
			onTextKeyDown(event);
			return;
		case SWT.KeyUp:
			Event _e = new Event();
			_e.time = event.time;
			_e.character = event.character;
			_e.keyCode = event.keyCode;
			_e.stateMask = event.stateMask;
			notifyListeners(SWT.KeyUp, _e);
			return;
		case SWT.FocusIn:
			onTextFocus(SWT.FocusIn);
			break;
		case SWT.Modify:
			Event _event = new Event();
			_event.time = event.time;
			notifyListeners(SWT.Modify, _event);
			break;
		case SWT.Traverse:
			switch (event.detail) {
			// Return and arrow-key traversals are cancelled before the combo's listeners see them.
			// Those listeners may change doit and detail, which are copied back to the text's
			// event.
			case SWT.TRAVERSE_RETURN: // default button
			case SWT.TRAVERSE_ARROW_PREVIOUS:
			case SWT.TRAVERSE_ARROW_NEXT:
				event.doit = false;
				break;
			}
			Event _traverse = new Event();
			_traverse.time = event.time;
			_traverse.detail = event.detail;
			_traverse.doit = event.doit;
			_traverse.character = event.character;
			_traverse.keyCode = event.keyCode;
			// data is set to MenuCombo.class so traverse listeners can tell this re-fired event
			// apart.
			_traverse.data = MenuCombo.class;
			notifyListeners(SWT.Traverse, _traverse);
			event.doit = _traverse.doit;
			event.detail = _traverse.detail;
			break;
		case SWT.FocusOut:
			onTextFocus(SWT.FocusOut);
			break;
		default:
			// Only the event types registered in installListeners reach this point; with
			// assertions disabled, anything else is ignored.
			assert false;
		}
	}
}
