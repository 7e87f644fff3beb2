/*
 * Builds a combo-like control from an image canvas, a single-line StyledText and a down-arrow
 * button laid out in one inner composite, with a history of strings shown in a popup menu. Strings
 * go into the items list through add or setItems, and showMenu rebuilds the popup from that list
 * each time it opens. Choosing an entry copies its string into the text field and fires Selection
 * on the CCombo. Events from the text, arrow, canvas and the CCombo itself all pass through one
 * listener that sends each to a per-source handler, and those handlers re-fire most events on the
 * CCombo. An optional callback replaces the text whenever focus enters or leaves.
 */
package com.garmedor.ui;

import com.norvabex.ui.swt.ImageCanvas;
import com.norvabex.ui.swt.KeyUtil;
import com.norvabex.util.OSHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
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
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TypedListener;

/**
 * A Composite whose real children live in innerComposite; getChildren hides them and setLayout is
 * a no-op, so callers cannot add children or change the layout.
 */
@SuppressWarnings("all")
public class CCombo extends Composite {
    /**
     * Measured height of a native Combo, cached for all instances. -1 means not yet measured; 0
     * means measuring failed and is not retried until setFont resets it to -1.
     */
    private static int comboHeight = -1;
    public Button arrow;
    private IMenuComboCallback callback;
    /**
     * Holds the canvas, text and arrow. Stays null while the super constructor runs, which is why
     * computeSize and setData test it for null.
     */
    private final Composite innerComposite;
    StyledText text;
    Font font;
    /**
     * Set on FocusIn when the selected text is not blank, and cleared by the first left click
     * after that. The click then selects everything instead of only placing the caret.
     */
    private boolean selectAllOnClick;
    ImageCanvas imageCanvas;
    /**
     * History strings. Index i here matches the position of the i-th history entry in the dropdown
     * built by showMenu.
     */
    List items = new ArrayList<>();
    /**
     * The last key event that a KeyDown listener on the CCombo vetoed from the verify step, kept
     * so the matching KeyDown on the text can be cancelled too.
     */
    private VerifyEvent vetoedEvent;
    Listener eventHandler;
    /**
     * Upper bound on how many items add keeps and on how many entries showMenu lists; set through
     * setMaxDropdownItemCount.
     */
    private int maxDropdownItems = 16;
    Menu dropdownMenu;
    /**
     * Menu position of the dropdown entry chosen last, stored by the shared menu selection
     * listener and returned by getSelectionIndex.
     */
    int selectionIndex;
    private SelectionListener menuSelectionListener;
    /**
     * Time in milliseconds when the dropdown was last hidden; isMenuOpen reads it.
     */
    long menuHiddenTime;

    // keeps only the style bits supported by the outer composite
    static int filterStyle(final int style) {
        return style & 0x6800818;
    }

    /**
     * Measures the client height of a throwaway Combo built with styleHint inside inner. The
     * result is cached in the static field, so later calls with a different parent or style return
     * the first result. The GridData has exclude set so the temporary combo does not shift the
     * inner layout before it is disposed. The finally block stores 0 when any step throws, so a
     * failed measurement is not retried, and it always disposes the combo.
     */
    static int getComboHeight(final Composite inner, final int styleHint) {
        if (CCombo.comboHeight == -1) {
            final GridData data = new GridData(SWT.CENTER, SWT.CENTER, false, false);
            data.exclude = true;
            final Combo combo = new Combo(inner, styleHint);
            try {
                combo.setLayoutData(data);
                combo.setText("WXQ");
                final Point size = combo.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
                combo.setSize(size);
                CCombo.comboHeight = combo.getClientArea().height;
            } finally {
                if (CCombo.comboHeight == -1) {
                    CCombo.comboHeight = 0;
                }
                combo.dispose();
            }
        }
        return CCombo.comboHeight;
    }

    /**
     * Filters the style before passing it to Composite, then builds the children. Accessibility
     * listeners are added last because they attach to text and arrow, which exist only once
     * createInnerComposite has returned.
     */
    public CCombo(final Composite parent, final int style) {
        super(parent, CCombo.filterStyle(style));
        innerComposite = createInnerComposite(this);
        addAccessibleListeners();
    }

    /**
     * Returns the lower-cased character after the first single '&'; a doubled "&&" is skipped as a
     * literal ampersand. Example: for "&&Save &As", index stops at 0, the next char is '&' so the
     * pair is skipped, the scan resumes at 2 and stops at 6, and 'A' at 7 gives 'a'. A trailing
     * '&', no '&' at all, or null gives '\0'.
     */
    char getMnemonic(final String string) {
        if (string == null) {
            return '\0';
        }
        int index = 0;
        final int length = string.length();
        do {
            while ((index < length) && (string.charAt(index) != '&')) {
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
     * Appends to the end of the history. When the list already holds at least maxDropdownItems
     * entries and more than one, the last entry is dropped first. Example: with the limit 16 and
     * 16 items, index 15 is removed and the new string becomes index 15, so the count stays at 16.
     * With a limit of 1 the count > 1 check lets the list reach two items before trimming starts.
     */
    public void add(final String string) {
        checkWidget();
        if (string == null) {
            SWT.error(SWT.ERROR_NULL_ARGUMENT);
        }
        final int count = items.size();
        if ((count >= maxDropdownItems) && (count > 1)) {
            items.remove(count - 1);
        }
        items.add(string);
    }

    /**
     * Same trimming as the one-argument add, then inserts at index. The trim runs before the
     * insert, so an index equal to the old size can be out of range after the removal and make
     * List.add throw.
     */
    public void add(final String string, final int index) {
        checkWidget();
        if (string == null) {
            SWT.error(SWT.ERROR_NULL_ARGUMENT);
        }
        final int count = items.size();
        if ((count >= maxDropdownItems) && (count > 1)) {
            items.remove(count - 1);
        }
        items.add(index, string);
    }

    public void addModifyListener(final ModifyListener listener) {
        checkWidget();
        if (listener == null) {
            SWT.error(SWT.ERROR_NULL_ARGUMENT);
        }
        final TypedListener typedListener = new TypedListener(listener);
        addListener(SWT.Modify, typedListener);
    }

    /**
     * Registers the same TypedListener for both Selection and DefaultSelection, so
     * widgetDefaultSelected is reached when Enter in the text fires DefaultSelection.
     */
    public void addSelectionListener(final SelectionListener listener) {
        checkWidget();
        if (listener == null) {
            SWT.error(SWT.ERROR_NULL_ARGUMENT);
        }
        final TypedListener typedListener = new TypedListener(listener);
        addListener(SWT.Selection, typedListener);
        addListener(SWT.DefaultSelection, typedListener);
    }

    /**
     * Under OSHelper.IS_GTK the listener is also attached to the arrow, so traversal keys that
     * reach the arrow are reported as well.
     */
    @Override
    public void addTraverseListener(final TraverseListener listener) {
        super.addTraverseListener(listener);
        if (OSHelper.IS_GTK) {
            arrow.addTraverseListener(listener);
        }
    }

    /**
     * Arrow focus is handled like text focus. A mouse press toggles the dropdown based on
     * isMenuOpen, including its 10 ms grace period after hiding. Any other event type throws, so
     * the arrow must only be registered for the three types listed in addListeners.
     */
    void handleArrowEvent(final Event event) {
        switch (event.type) {
        case SWT.FocusIn:
            handleFocus(SWT.FocusIn);
            break;
        case SWT.FocusOut:
            handleFocus(SWT.FocusOut);
            break;
        case SWT.MouseDown:
            showMenu(!isMenuOpen());
            break;
        default:
            throw new IllegalArgumentException();
        }
    }

    public void clearSelection() {
        checkWidget();
        text.setSelection(0, 0);
    }

    /**
     * Dispose also disposes the dropdown menu, whose parent is the arrow. Resize fits the inner
     * composite to the new client area.
     */
    void handleOwnEvent(final Event event) {
        switch (event.type) {
        case SWT.Dispose:
            dropdownMenu.dispose();
            break;
        case SWT.Resize:
            layoutInnerComposite(false);
            break;
        default:
            throw new IllegalArgumentException();
        }
    }

    @Override
    public Point computeSize(final int wHint, final int hHint, final boolean changed) {
        checkWidget();
        if (innerComposite != null) {
            final Point size = innerComposite.computeSize(wHint, hHint, changed);
            final Rectangle rect = computeTrim(0, 0, size.x, size.y);
            return new Point(rect.width, rect.height);
        }
        return super.computeSize(wHint, hHint, changed);
    }

    /**
     * Lays out three columns: image canvas, text that takes the extra width, and arrow.
     * super.getStyle() is read instead of the override because text is still null here, and the
     * override would strip READ_ONLY. The dropdown menu's hide listener records menuHiddenTime for
     * isMenuOpen. The tab list holds only the text, and the arrow is NO_FOCUS, so Tab never stops
     * on the arrow.
     */
    private Composite createInnerComposite(final Composite parent) {
        final GridLayout layout = new GridLayout();
        layout.horizontalSpacing = 3;
        layout.marginLeft = 2;
        layout.marginRight = 0;
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.numColumns = 3;
        layout.verticalSpacing = 0;
        final Composite inner = new Composite(parent, SWT.NONE);
        inner.setLayout(layout);
        final int style = super.getStyle();
        GridData data = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
        imageCanvas = new ImageCanvas(inner, SWT.NONE);
        imageCanvas.setLayoutData(data);
        int textStyle = SWT.SINGLE;
        if ((style & SWT.READ_ONLY) != 0) {
            textStyle |= SWT.READ_ONLY;
        }
        if ((style & SWT.FLAT) != 0) {
            textStyle |= SWT.FLAT;
        }
        text = new StyledText(inner, textStyle) {
            @Override
            public Point computeSize(final int wHint, final int hHint, final boolean changed) {
                // Under OSHelper.IS_CARBON the text is at least as tall as the cached native combo
                // height, so the row matches a Combo's height.
                final Point size = super.computeSize(wHint, hHint, changed);
                if (OSHelper.IS_CARBON) {
                    final int comboMinimumHeight = CCombo.getComboHeight(inner, SWT.BORDER);
                    if (size.y < comboMinimumHeight) {
                        size.y = comboMinimumHeight;
                    }
                }
                return size;
            }
        };
        data = new GridData(SWT.FILL, SWT.CENTER, true, true);
        if (OSHelper.IS_MACOSX) {
            data.verticalIndent = 2;
        }
        text.setLayoutData(data);
        int arrowStyle = SWT.ARROW | SWT.DOWN | SWT.NO_FOCUS;
        if ((style & SWT.FLAT) != 0) {
            arrowStyle |= SWT.FLAT;
        }
        arrow = new Button(inner, arrowStyle);
        if (OSHelper.IS_COCOA) {
            data = new GridData(SWT.END, SWT.FILL, false, false);
            data.widthHint = 16;
        } else {
            data = new GridData(SWT.END, SWT.FILL, false, true);
        }
        arrow.setLayoutData(data);
        dropdownMenu = new Menu(arrow);
        dropdownMenu.addMenuListener(new MenuListener() {
            @Override
            public void menuHidden(final MenuEvent event) {
                menuHiddenTime = System.currentTimeMillis();
            }

            @Override
            public void menuShown(final MenuEvent event) {
            }
        });
        inner.setBackground(text.getBackground());

        addListeners();
        inner.setTabList(new Control[] { text });

        return inner;
    }

    /**
     * Builds a Cut/Copy/Paste/Select All context menu for the text. It also binds MOD1+X/C/V/A to
     * the matching StyledText actions, so the shortcuts work once this menu has been created. The
     * labels come from UIMessages' resource bundle.
     */
    private Menu createTextMenu(final StyledText text) {
        final Menu menuText = new Menu(text);
        MenuItem item = new MenuItem(menuText, SWT.PUSH);
        item.setText(UIMessages.getBundleForConstructedKeys().getString("CutAction.label")); //$NON-NLS-1$
        text.setKeyBinding(SWT.MOD1 | 'X', ST.CUT);
        item.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(final Event event) {
                text.cut();
            }
        });

        item = new MenuItem(menuText, SWT.PUSH);
        item.setText(UIMessages.getBundleForConstructedKeys().getString("CopyAction.label")); //$NON-NLS-1$
        text.setKeyBinding(SWT.MOD1 | 'C', ST.COPY);
        item.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(final Event event) {
                text.copy();
            }
        });

        item = new MenuItem(menuText, SWT.PUSH);
        item.setText(UIMessages.getBundleForConstructedKeys().getString("PasteAction.label")); //$NON-NLS-1$
        text.setKeyBinding(SWT.MOD1 | 'V', ST.PASTE);
        item.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(final Event event) {
                text.paste();
            }
        });

        @SuppressWarnings("unused")
        final
        MenuItem separator = new MenuItem(menuText, SWT.SEPARATOR);
        item = new MenuItem(menuText, SWT.PUSH);
        item.setText(UIMessages.getBundleForConstructedKeys().getString("SelectAllAction.label")); //$NON-NLS-1$
        text.setKeyBinding(SWT.MOD1 | 'A', ST.SELECT_ALL);
        item.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(final Event event) {
                text.selectAll();
            }
        });
        return menuText;
    }

    /**
     * Inserts a menu item at position 0, so items appear in reverse order of the calls. An empty
     * string adds a separator with no listener. The selection listener is created once and shared
     * by all entries.
     */
    private MenuItem addDropdownItem(final String item) {
        if (menuSelectionListener == null) {
            menuSelectionListener = new SelectionListener() {
                @Override
                public void widgetDefaultSelected(final SelectionEvent event) {
                    text.setText(((MenuItem) event.widget).getText());
                }

                @Override
                public void widgetSelected(final SelectionEvent event) {
                    // The menu position of the chosen entry is used directly as an index into
                    // items. Example: with items [a,b,c], showMenu leaves the menu as a,b,c,
                    // separator, clear-history, so choosing b gives 1 and items.get(1) is b.
                    // Clear-history gives 4, which is not below 3, so the text is left as it is,
                    // but Selection still fires with selectionIndex 4.
                    selectionIndex = dropdownMenu.indexOf((MenuItem) event.widget);
                    final List items = getItems();
                    final int count = items.size();
                    if (selectionIndex < count) {
                        final String item = (String) items.get(selectionIndex);
                        text.setText(item);
                        text.selectAll();
                    }
                    final Event e = new Event();
                    e.time = event.time;
                    e.stateMask = event.stateMask;
                    e.doit = event.doit;

                    notifyListeners(SWT.Selection, e);
                    // Listeners notified above may have disposed the text, so it is checked before
                    // focus is restored.
                    if (!text.isDisposed()) {
                        text.setFocus();
                    }
                }
            };
        }
        final int style = item.length() > 0 ? SWT.NONE : SWT.SEPARATOR;
        final MenuItem menuItem = new MenuItem(dropdownMenu, style, 0);
        if (item.length() > 0) {
            menuItem.setText(item);
            menuItem.addSelectionListener(menuSelectionListener);
        }
        return menuItem;
    }

    /**
     * Returns the Label just before this control in the parent's child order, or null if that
     * sibling is not a Label or this control is first. The accessible name and shortcut come from
     * this label.
     */
    Label getLabel() {
        final Control[] children = getParent().getChildren();
        for (int i = 0; i < children.length; i++) {
            if (children[i] == this) {
                if ((i > 0) && (children[i - 1] instanceof Label)) {
                    return (Label) children[i - 1];
                }
                break;
            }
        }
        return null;
    }

    /**
     * Prefers the text's background, which setBackground keeps in sync, and falls back to the
     * composite's own colour.
     */
    @Override
    public Color getBackground() {
        if (text != null) {
            final Color color = text.getBackground();
            if (color != null) {
                return color;
            }
        }
        return super.getBackground();
    }

    /**
     * Return an empty array since CCombo doesn't allow children
     */
    @Override
    public Control[] getChildren() {
        checkWidget();
        return new Control[0];
    }

    public boolean getEditable() {
        checkWidget();
        return text.getEditable();
    }

    public Image getImage() {
        checkWidget();
        return imageCanvas.getImage();
    }

    public String getItem(final int index) {
        checkWidget();
        return (String) getItems().get(index);
    }

    public int getItemCount() {
        checkWidget();
        return getItems().size();
    }

    public List getItems() {
        checkWidget();
        return Collections.unmodifiableList(items);
    }

    public Point getSelection() {
        checkWidget();
        return text.getSelection();
    }

    public int getSelectionIndex() {
        checkWidget();
        return selectionIndex;
    }

    /**
     * Derives READ_ONLY from the text's current editability instead of the creation style, so a
     * later setEditable call is reflected here.
     */
    @Override
    public int getStyle() {
        int style = super.getStyle();
        style &= ~SWT.READ_ONLY;
        if (text != null) {
            if (!text.getEditable()) {
                style |= SWT.READ_ONLY;
            }
        }
        return style;
    }

    public String getText() {
        checkWidget();
        return text.getText();
    }

    /**
     * Returns the widget that is used for text based interactions.
     * 
     * @return {@link StyledText} The contained {@link StyledText}
     */
    public StyledText getTextControl() {
        checkWidget();
        return text;
    }

    public int getTextHeight() {
        checkWidget();
        return text.getLineHeight();
    }

    public int getTextLimit() {
        checkWidget();
        return text.getTextLimit();
    }

    /**
     * On FocusIn, if editable, the callback text (when a callback is set) replaces the content and
     * everything is selected. selectAllOnClick is set only when that selection is not blank. On
     * FocusOut the callback text is applied before listeners are notified, and the selection is
     * collapsed afterwards. Both events are re-fired on the CCombo with a fresh Event.
     */
    void handleFocus(final int type) {
        if (isDisposed()) {
            return;
        }
        switch (type) {
        case SWT.FocusIn:
            if (getEditable()) {
                if (callback != null) {
                    text.setText(callback.getFocusInText());
                }
                text.selectAll();
                final String selectionText = text.getSelectionText();
                final boolean b = selectionText.trim().length() == 0;
                selectAllOnClick = !b;
            }
            notifyListeners(SWT.FocusIn, new Event());
            break;
        case SWT.FocusOut:
            if (callback != null) {
                text.setText(callback.getFocusOutText());
            }
            notifyListeners(SWT.FocusOut, new Event());
            text.setSelection(0, 0);
            break;
        default:
            throw new IllegalArgumentException();
        }
    }

    /**
     * A press on the image moves focus to the text. On MenuDetect the text is made to run its own
     * MenuDetect handling first, which may create the default text menu, and that menu is then
     * shown for the canvas too.
     */
    final void handleImageEvent(final Event event) {
        switch (event.type) {
        case SWT.MouseDown:
            setFocus();
            break;
        case SWT.MenuDetect:
            text.notifyListeners(SWT.MenuDetect, null);
            imageCanvas.setMenu(text.getMenu());
            break;
        default:
            throw new IllegalArgumentException();
        }
    }

    public int indexOf(final String string) {
        checkWidget();
        if (string == null) {
            SWT.error(SWT.ERROR_NULL_ARGUMENT);
        }
        final List items = getItems();
        return items.indexOf(string);
    }

    /**
     * Adds listeners to three accessibles. The composite and the text share one adapter whose name
     * and keyboard shortcut come from the preceding Label: getKeyboardShortcut turns "&Find" into
     * "Alt+f", and getName strips the mnemonic marker. The arrow reports Open or Close through
     * SWT's messages, depending on isMenuOpen.
     */
    void addAccessibleListeners() {
        final AccessibleAdapter accessibleAdapter = new AccessibleAdapter() {
            @Override
            public void getHelp(final AccessibleEvent e) {
                e.result = getToolTipText();
            }

            @Override
            public void getKeyboardShortcut(final AccessibleEvent e) {
                String shortcut = null;
                final Label label = getLabel();
                if (label != null) {
                    final String text = label.getText();
                    if (text != null) {
                        final char mnemonic = getMnemonic(text);
                        if (mnemonic != '\0') {
                            shortcut = "Alt+" + mnemonic; //$NON-NLS-1$
                        }
                    }
                }
                e.result = shortcut;
            }

            @Override
            public void getName(final AccessibleEvent e) {
                String name = null;
                final Label label = getLabel();
                if (label != null) {
                    name = stripMnemonic(label.getText());
                }
                e.result = name;
            }
        };
        getAccessible().addAccessibleListener(accessibleAdapter);

        text.getAccessible().addAccessibleListener(accessibleAdapter);

        arrow.getAccessible().addAccessibleListener(new AccessibleAdapter() {
            @Override
            public void getHelp(final AccessibleEvent e) {
                e.result = getToolTipText();
            }

            @Override
            public void getKeyboardShortcut(final AccessibleEvent e) {
                e.result = "Alt+Down Arrow"; //$NON-NLS-1$
            }

            @Override
            public void getName(final AccessibleEvent e) {
                e.result = isMenuOpen() ? SWT.getMessage("SWT_Close") : SWT.getMessage("SWT_Open"); //$NON-NLS-2$ //$NON-NLS-1$
            }
        });

        getAccessible().addAccessibleTextListener(new AccessibleTextAdapter() {
            @Override
            public void getCaretOffset(final AccessibleTextEvent e) {
                e.offset = text.getCaretOffset();
            }
        });

        getAccessible().addAccessibleControlListener(new AccessibleControlAdapter() {
            @Override
            public void getChildAtPoint(final AccessibleControlEvent e) {
                // e.x and e.y are in display coordinates, so the point is mapped into the parent's
                // coordinates to compare it with getBounds. A hit reports the combo itself,
                // because it exposes no accessible children.
                final Point testPoint = getParent().toControl(e.x, e.y);
                if (getBounds().contains(testPoint)) {
                    e.childID = ACC.CHILDID_SELF;
                }
            }

            @Override
            public void getChildCount(final AccessibleControlEvent e) {
                e.detail = 0;
            }

            @Override
            public void getLocation(final AccessibleControlEvent e) {
                // getBounds is relative to the parent, so the origin is converted through the
                // parent to display coordinates.
                final Rectangle location = getBounds();
                final Point pt = getParent().toDisplay(location.x, location.y);
                e.x = pt.x;
                e.y = pt.y;
                e.width = location.width;
                e.height = location.height;
            }

            @Override
            public void getRole(final AccessibleControlEvent e) {
                e.detail = ACC.ROLE_COMBOBOX;
            }

            @Override
            public void getState(final AccessibleControlEvent e) {
                e.detail = ACC.STATE_NORMAL;
            }

            @Override
            public void getValue(final AccessibleControlEvent e) {
                e.result = getText();
            }
        });

        text.getAccessible().addAccessibleControlListener(new AccessibleControlAdapter() {
            @Override
            public void getRole(final AccessibleControlEvent e) {
                e.detail = text.getEditable() ? ACC.ROLE_TEXT : ACC.ROLE_LABEL;
            }
        });

        arrow.getAccessible().addAccessibleControlListener(new AccessibleControlAdapter() {
            @Override
            public void getDefaultAction(final AccessibleControlEvent e) {
                e.result = isMenuOpen() ? SWT.getMessage("SWT_Close") : SWT.getMessage("SWT_Open"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        });
    }

    private void addListeners() {
        // One listener handles every source. It is dispatched by comparing event.widget with each
        // child, so each handler sees only events from its own widget.
        eventHandler = new Listener() {
            @Override
            public void handleEvent(final Event event) {
                if (text == event.widget) {
                    handleTextEvent(event);
                } else if (arrow == event.widget) {
                    handleArrowEvent(event);
                } else if (CCombo.this == event.widget) {
                    handleOwnEvent(event);
                } else if (imageCanvas == event.widget) {
                    handleImageEvent(event);
                }
            }
        };

        // Only Dispose and Resize are taken from the CCombo itself; handleOwnEvent throws on any
        // other type.
        int[] events = new int[] { SWT.Dispose, SWT.Resize };
        for (int i = 0; i < events.length; i++) {
            addListener(events[i], eventHandler);
        }

        events = new int[] { SWT.FocusIn, SWT.FocusOut, SWT.KeyDown, SWT.KeyUp, SWT.MenuDetect, SWT.Modify, SWT.MouseDoubleClick, SWT.MouseDown, SWT.Traverse };
        for (int i = 0; i < events.length; i++) {
            text.addListener(events[i], eventHandler);
        }

        // Verify-key events are passed to notifyVerify, which lets KeyDown listeners on the CCombo
        // veto the key before the text applies it.
        text.addVerifyKeyListener(new VerifyKeyListener() {
            @Override
            public void verifyKey(final VerifyEvent event) {
                notifyVerify(event);
            }
        });

        events = new int[] { SWT.MouseDown, SWT.FocusIn, SWT.FocusOut };
        for (int i = 0; i < events.length; i++) {
            arrow.addListener(events[i], eventHandler);
        }

        events = new int[] { SWT.MenuDetect, SWT.MouseDown };
        for (int i = 0; i < events.length; i++) {
            imageCanvas.addListener(events[i], eventHandler);
        }
    }

    /**
     * Gives the inner composite the whole client area and lays it out again. Passing true also
     * relays nested children, which setFont needs after a font change.
     */
    void layoutInnerComposite(final boolean all) {
        innerComposite.setBounds(getClientArea());
        innerComposite.layout(all);
    }

    /**
     * Counts the combo as focused when either the text or the arrow has focus.
     */
    @Override
    public boolean isFocusControl() {
        return text.isFocusControl() || arrow.isFocusControl();
    }

    /**
     * Reports open for 10 ms after the menu hides. A mouse press on the arrow that dismissed the
     * menu then yields showMenu(false) instead of reopening it at once. After that window it
     * reports the menu's real visibility.
     */
    final boolean isMenuOpen() {
        final long time = System.currentTimeMillis();
        return (time - menuHiddenTime) > 10 ? dropdownMenu.isVisible() : true;
    }

    public int lastIndexOf(final String string) {
        checkWidget();
        if (string == null) {
            SWT.error(SWT.ERROR_NULL_ARGUMENT);
        }
        final List items = getItems();
        return items.lastIndexOf(string);
    }

    @Override
    public void redraw() {
        super.redraw();
        text.redraw();
        arrow.redraw();
    }

    @Override
    public void redraw(final int x, final int y, final int width, final int height, final boolean all) {
        // The all argument is ignored and true is always passed, so the redraw request also
        // reaches the inner children.
        super.redraw(x, y, width, height, true);
    }

    public void remove(final int index) {
        checkWidget();
        items.remove(index);
    }

    public void remove(final String string) {
        checkWidget();
        if (string == null) {
            SWT.error(SWT.ERROR_NULL_ARGUMENT);
        }
        items.remove(string);
    }

    /**
     * Clears the text as well as the history.
     */
    public void removeAll() {
        checkWidget();
        text.setText(""); //$NON-NLS-1$
        items.clear();
    }

    public void removeModifyListener(final ModifyListener listener) {
        checkWidget();
        if (listener == null) {
            SWT.error(SWT.ERROR_NULL_ARGUMENT);
        }
        removeListener(SWT.Modify, listener);
    }

    public void removeSelectionListener(final SelectionListener listener) {
        checkWidget();
        if (listener == null) {
            SWT.error(SWT.ERROR_NULL_ARGUMENT);
        }
        removeListener(SWT.Selection, listener);
        removeListener(SWT.DefaultSelection, listener);
    }

    /**
     * Colours every composite between the text and this control, here the inner composite, then
     * the text. The loop relies on text being a descendant of this control.
     */
    @Override
    public void setBackground(final Color color) {
        super.setBackground(color);
        if (text != null) {
            Composite p = text.getParent();
            while (p != this) {
                p.setBackground(color);
                p = p.getParent();
            }
            text.setBackground(color);
        }
    }

    public void setCallback(final IMenuComboCallback callback) {
        this.callback = callback;
    }

    /**
     * Besides this control, each control that ControlHelper.getChildren returns for the inner
     * composite gets the same key and value, so lookups on the text or arrow find it too.
     */
    @Override
    public void setData(final String key, final Object value) {
        super.setData(key, value);
        if (innerComposite != null) {
            final Control[] controls = ControlHelper.getChildren(innerComposite, Control.class);
            for (int i = 0; i < controls.length; i++) {
                controls[i].setData(key, value);
            }
        }
    }

    public void setEditable(final boolean editable) {
        checkWidget();
        text.setEditable(editable);
    }

    @Override
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);
        if (text != null) {
            text.setEnabled(enabled);
        }
        if (arrow != null) {
            arrow.setEnabled(enabled);
        }
    }

    @Override
    public boolean setFocus() {
        checkWidget();
        return text.setFocus();
    }

    @Override
    public void setFont(final Font font) {
        // Setting the font resets the shared combo height cache, then applies the font to the text
        // and relays everything with the new height.
        super.setFont(font);
        this.font = font;
        // the cached combo height depends on the font - force it to be recomputed
        CCombo.comboHeight = -1;
        text.setFont(font);
        layoutInnerComposite(true);
    }

    @Override
    public void setForeground(final Color color) {
        super.setForeground(color);
        if (text != null) {
            text.setForeground(color);
        }
    }

    public void setImage(final Image image) {
        checkWidget();
        imageCanvas.setImage(image);
    }

    public void setItem(final int index, final String string) {
        checkWidget();
        items.remove(index);
        items.add(index, string);
    }

    /**
     * Appends the strings without clearing existing items and without the maxDropdownItems
     * trimming that add applies. A read-only combo also has its text cleared.
     */
    public void setItems(final String[] strings) {
        checkWidget();
        for (int i = 0; i < strings.length; i++) {
            items.add(strings[i]);
        }
        if (!text.getEditable()) {
            text.setText(""); //$NON-NLS-1$
        }
    }

    @Override
    public void setLayout(final Layout layout) {
        checkWidget();
    }

    /**
     * Negative counts are ignored. Zero is accepted, and showMenu then lists no history entries
     * and shows only the empty-history item.
     */
    public void setMaxDropdownItemCount(final int count) {
        checkWidget();
        if (count < 0) {
            return;
        }
        maxDropdownItems = count;
    }

    public void setSelection(final Point selection) {
        checkWidget();
        if (selection == null) {
            SWT.error(SWT.ERROR_NULL_ARGUMENT);
        }
        text.setSelection(selection.x, selection.y);
    }

    public void setText(final String string) {
        checkWidget();
        if (string == null) {
            SWT.error(SWT.ERROR_NULL_ARGUMENT);
        }
        text.setText(string);
    }

    public void setTextLimit(final int limit) {
        checkWidget();
        text.setTextLimit(limit);
    }

    @Override
    public void setToolTipText(final String string) {
        checkWidget();
        super.setToolTipText(string);
        arrow.setToolTipText(string);
        text.setToolTipText(string);
    }

    /**
     * Hiding the combo also hides an open dropdown, which would otherwise stay on screen. The 10
     * ms window in isMenuOpen can report open just after it has already closed.
     */
    @Override
    public void setVisible(final boolean visible) {
        super.setVisible(visible);
        if (!visible && isMenuOpen()) {
            dropdownMenu.setVisible(false);
        }
    }

    /**
     * Closing only hides the menu. Opening disposes every existing entry and rebuilds the menu
     * from items, limited to the first maxDropdownItems. When there are items it adds the
     * clear-history action and a separator first; since each insert goes to position 0, those end
     * up last. The menu opens at the control's bottom-left corner in display coordinates, shifted
     * by (-1, -2).
     */
    public void showMenu(final boolean open) {
        if (!open) {
            dropdownMenu.setVisible(false);
            return;
        }

        final MenuItem[] items = dropdownMenu.getItems();
        for (int i = items.length - 1; i >= 0; i--) {
            final MenuItem item = items[i];
            item.removeSelectionListener(menuSelectionListener);
            item.dispose();
        }

        final List elements = getItems();
        final int count = elements.size() <= maxDropdownItems ? elements.size() : maxDropdownItems;
        if (count > 0) {

            // add the "special" actions
            addDropdownItem(UIMessages.CCombo_clearHistory);

            // add in a separator
            addDropdownItem(""); //$NON-NLS-1$

            String menuEntryFormat = UIMessages.CCombo_menuItem;

            for (int i = count - 1; i >= 0; i--) {
                // Entries are added from last to first so that, after each insert at position 0,
                // menu position i holds items[i]. Each label is formatted with the 1-based number
                // i+1 and the item string.
                addDropdownItem(NLS.bind(menuEntryFormat, Integer.valueOf(i + 1), elements.get(i)));
            }
        } else {
            addDropdownItem(UIMessages.CCombo_historyEmpty);
        }

        final Point location = toDisplay(0, getSize().y);
        dropdownMenu.setLocation(location.x - 1, location.y - 2);
        dropdownMenu.setVisible(true);
    }

    /**
     * Removes the first single '&' and keeps the string otherwise unchanged. Example: "Save &As"
     * becomes "Save As". A doubled "&&" is left as two characters, and a string with no single '&'
     * is returned as is.
     */
    String stripMnemonic(final String string) {
        int index = 0;
        final int length = string.length();
        do {
            while ((index < length) && (string.charAt(index) != '&')) {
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

    void handleTextEvent(final Event event) {
        switch (event.type) {
        case SWT.FocusIn:
            handleFocus(SWT.FocusIn);
            break;
        case SWT.FocusOut:
            handleFocus(SWT.FocusOut);
            break;
        case SWT.KeyDown:
            // A KeyDown that matches the event vetoed in notifyVerify by character, keyCode and
            // stateMask is cancelled here and the stored veto is cleared. A non-matching key keeps
            // the stored veto.
            if (vetoedEvent != null) {
                if (!vetoedEvent.doit && (event.character == vetoedEvent.character) && (event.keyCode == vetoedEvent.keyCode) && (event.stateMask == vetoedEvent.stateMask)) {
                    event.doit = false;
                    vetoedEvent = null;
                    break;
                }
            }
            // Up and Down never move the caret in the single-line text. With MOD3 held they toggle
            // the dropdown and select all text, and the CR check below is skipped.
            if (KeyUtil.hasKey(event, SWT.ARROW_DOWN) || KeyUtil.hasKey(event, SWT.ARROW_UP)) {
                event.doit = false;
                if (KeyUtil.hasMask(event, SWT.MOD3)) {
                    showMenu(!isMenuOpen());
                    text.selectAll();
                    break;
                }
            }
            // Enter fires DefaultSelection on the CCombo; the key itself is still passed on to the
            // text.
            if (event.character == SWT.CR) {
                final Event newEvent = new Event();
                newEvent.time = event.time;
                newEvent.stateMask = event.stateMask;
                notifyListeners(SWT.DefaultSelection, newEvent);
            }
            break;
        case SWT.KeyUp:
            final Event e = new Event();
            e.time = event.time;
            e.character = event.character;
            e.keyCode = event.keyCode;
            e.stateMask = event.stateMask;
            notifyListeners(SWT.KeyUp, e);
            break;
        case SWT.MenuDetect:
            final Event newEvent1 = new Event();
            newEvent1.time = event.time;
            notifyListeners(SWT.MenuDetect, newEvent1);
            // The default Cut/Copy/Paste menu is created lazily on the first MenuDetect, and only
            // when neither the CCombo nor the text has a menu.
            if ((getMenu() == null) && (text.getMenu() == null)) {
                final Menu textMenu = createTextMenu(text);
                text.setMenu(textMenu);

            }
            break;
        case SWT.Modify:
            final Event newEvent2 = new Event();
            newEvent2.time = event.time;
            notifyListeners(SWT.Modify, newEvent2);
            break;
        case SWT.MouseDoubleClick:
            text.selectAll();
            event.doit = false;
            break;
        // A right press moves focus to the text. Only a left press goes further: it applies the
        // select-all set up on FocusIn once, then fires MouseDown on the CCombo.
        case SWT.MouseDown:
            if (event.button == 3) {
                this.setFocus();
            }
            if (event.button != 1) {
                return;
            }
            if (selectAllOnClick) {
                text.selectAll();
                selectAllOnClick = false;
            }
            if (text.getEditable()) {
                notifyListeners(SWT.MouseDown, new Event());
                return;
            }
            notifyListeners(SWT.MouseDown, new Event());
            break;
        case SWT.Traverse:
            switch (event.detail) {
            // Return and arrow-key traversals are cancelled so that those keys stay in the text,
            // though listeners may re-enable them below.
            case SWT.TRAVERSE_RETURN:
            case SWT.TRAVERSE_ARROW_NEXT:
            case SWT.TRAVERSE_ARROW_PREVIOUS:
                event.doit = false;
                break;
            default:
                break;
            }
            final Event traverseEvent = new Event();
            traverseEvent.time = event.time;
            traverseEvent.detail = event.detail;
            traverseEvent.doit = event.doit;
            traverseEvent.character = event.character;
            traverseEvent.keyCode = event.keyCode;
            // The forwarded event carries CCombo.class in data so that a Traverse listener can
            // tell it came from this combo. Its doit and detail are copied back, which lets
            // listeners allow or redirect the traversal.
            traverseEvent.data = CCombo.class;
            notifyListeners(SWT.Traverse, traverseEvent);
            event.doit = traverseEvent.doit;
            event.detail = traverseEvent.detail;
            break;
        default:
            throw new IllegalArgumentException();
        }
    }

    // forwards the key as a KeyDown event and remembers it if a listener vetoed it
    private void notifyVerify(final VerifyEvent event) {
        final Event newEvent = new Event();
        newEvent.time = event.time;
        newEvent.character = event.character;
        newEvent.keyCode = event.keyCode;
        newEvent.stateMask = event.stateMask;
        // A KeyDown listener on the CCombo can set doit false to block the key. The blocked
        // VerifyEvent is kept so that handleTextEvent can also cancel the text's matching KeyDown.
        // An allowed key clears any earlier veto.
        notifyListeners(SWT.KeyDown, newEvent);
        event.doit = newEvent.doit;
        vetoedEvent = event.doit ? null : event;
    }

}
