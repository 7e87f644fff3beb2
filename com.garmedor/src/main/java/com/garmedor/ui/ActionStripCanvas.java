package com.garmedor.ui;

import com.garmedor.App;
import com.garmedor.interfaces.IColorProvider;
import com.garmedor.theme.ThemeBoss;
import com.garmedor.ui.actions.DropdownMenuAction;
import com.norvabex.util.IDisposable;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.ACC;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleControlAdapter;
import org.eclipse.swt.accessibility.AccessibleControlEvent;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Flat action strip drawn on a single canvas: one cell per action, a shared hover model,
 * explicit tooltips, and an overflow ({@code \u00bb}) cell that takes the trailing actions
 * into a menu when space is tight.
 */
public final class ActionStripCanvas extends Canvas {

    /** Hit index of the overflow cell. */
    private static final int OVERFLOW_INDEX = -2;

    /**
     * Copied at construction, so the listeners registered here are exactly the ones removed on
     * dispose even if the caller's list later changes.
     */
    private final List<IAction> actions;
    /**
     * Specs and items are rebuilt together in reload() and replaced as a pair; index i in both
     * refers to actions.get(i).
     */
    private List<ActionStripLayout.Spec> specs = new ArrayList<>();
    private List<ActionStripPainter.Item> items = new ArrayList<>();
    /**
     * Null until the first reload(); cells holds only the actions that fit, and actions past
     * cells().size() go to the overflow menu.
     */
    private ActionStripLayout layout;
    /**
     * preferredWidth is the unconstrained width; stripHeight and overflowLabelWidth come from the
     * current font and are refreshed on each reload().
     */
    private int preferredWidth, stripHeight, overflowLabelWidth;
    /**
     * Set lazily by hookFolder() and cleared on dispose so the resize listener is removed exactly
     * once.
     */
    private CTabFolder folder;
    private ActionStripLayout.Hit hover = ActionStripLayout.Hit.NONE;
    /** A button is armed on mouse-down and fires on mouse-up over the same cell
     *  ({@code Hit.NONE} = nothing armed), so a press dragged off the strip can be cancelled by
     *  releasing off it. */
    private ActionStripLayout.Hit armed = ActionStripLayout.Hit.NONE;

    /**
     * Kept in a field so the same listener instance can be removed from the folder on dispose.
     */
    private final Listener onFolderResize = e -> adjustToRoom();

    /** Any property change of an action re-measures and repaints the strip, asynchronously on
     *  the UI thread. */
    private final IPropertyChangeListener onAction = e -> {
        // Property changes may arrive off the UI thread, so the refresh is posted rather than run
        // inline; refresh() itself re-checks disposal.
        Display d = getDisplay();
        if (!d.isDisposed()) d.asyncExec(this::refresh);
    };

    public ActionStripCanvas(Composite parent, List<IAction> actions) {
        super(parent, SWT.DOUBLE_BUFFERED | SWT.NO_FOCUS | SWT.NO_BACKGROUND);
        // Registered here and removed in the Dispose listener below, so every action that gets a
        // listener also loses it.
        this.actions = new ArrayList<>(actions);
        for (IAction a : this.actions) a.addPropertyChangeListener(onAction);

        addListener(SWT.Dispose, e -> {
            for (IAction a : this.actions) a.removePropertyChangeListener(onAction);
            if (folder != null && !folder.isDisposed()) folder.removeListener(SWT.Resize, onFolderResize);
            folder = null;
        });
        addListener(SWT.Paint, this::paint);
        // A resize refits cells to the new width, and by then the parent chain is settled enough
        // to look up the tab folder.
        addListener(SWT.Resize, e -> { relayout(); redraw(); hookFolder(); });
        // Re-skinning repaints the strip.
        addListener(SWT.Skin, e -> redraw());
        // A system settings change (colours, fonts) re-measures and repaints immediately,
        // not only on the next hover.
        Display disp = getDisplay();
        // The Display outlives this control, so the listener guards against a disposed canvas and
        // is removed on dispose below.
        Listener themeListener = e -> { if (!isDisposed()) { relayout(); redraw(); } };
        disp.addListener(SWT.Settings, themeListener);
        addListener(SWT.Dispose, e -> disp.removeListener(SWT.Settings, themeListener));

        addListener(SWT.MouseMove, e -> setHover(hitAt(e.x, e.y)));
        // Leaving the strip cancels any pending press, so releasing outside never fires an action.
        addListener(SWT.MouseExit, e -> { armed = ActionStripLayout.Hit.NONE; setHover(ActionStripLayout.Hit.NONE); });
        addListener(SWT.MouseDown, e -> {
            if (e.button != 1) return;
            ActionStripLayout.Hit h = hitAt(e.x, e.y);
            // Only an enabled cell or the overflow cell can be armed; anything else arms NONE.
            armed = isEnabled(h) ? h : ActionStripLayout.Hit.NONE;
            redraw();   // disabled cells are inert: no press gesture either
        });
        addListener(SWT.MouseUp, e -> {
            if (e.button != 1) return;
            ActionStripLayout.Hit was = armed;
            armed = ActionStripLayout.Hit.NONE;
            redraw();
            // The action fires only when the release lands on the same cell and part that was
            // pressed; a SPLIT button half and its chevron are different hits.
            if (!was.equals(ActionStripLayout.Hit.NONE) && was.equals(hitAt(e.x, e.y)))
                activate(was, e.stateMask);   // armed is cleared first, so no pressed tint survives a menu's modal loop
        });

        installAccessibility();
        reload();
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        // A changed request or the first call measures again; otherwise the cached size is
        // returned.
        if (changed || layout == null) reload();
        return new Point(preferredWidth, stripHeight);
    }

    /** Unconstrained natural width of all cells. */
    public int preferredWidth() { return preferredWidth; }

    /** Smallest width the strip may be given: enough for the overflow cell. */
    public int minimumWidth() { return ActionStripLayout.minimumWidth(overflowLabelWidth); }

    /** The preferred width, clamped to the room left in the enclosing tab folder, but never
     *  below the minimum width. */
    public int widthToUse() {
        // For example, a preferred width of 300, 180 room in the folder and a minimum of 24 give
        // 180; with only 10 room the result is 24, so the overflow cell always stays reachable.
        return Math.max(minimumWidth(), Math.min(preferredWidth, roomInFolder()));
    }

    /** The labels of all actions, in order. */
    List<String> labels() {
        List<String> out = new ArrayList<>();
        for (ActionStripPainter.Item it : items) out.add(it.label());
        return out;
    }

    private void refresh() {
        if (isDisposed()) return;
        int beforeWidth = preferredWidth;
        reload();
        updateToolTip();
        // The folder room and tool item width need recomputing only when the natural width
        // changed; otherwise a repaint is enough.
        if (beforeWidth != preferredWidth) { adjustToRoom(); requestLayout(); }
        redraw();
    }

    /** Measure the actions' labels and kinds and refit. Layout-affecting caches only: this may
     *  run from inside a layout pass (computeSize), so view state (hover, tooltip) moves only
     *  in refresh() and on mouse events. */
    private void reload() {
        List<ActionStripLayout.Spec> newSpecs = new ArrayList<>(actions.size());
        List<ActionStripPainter.Item> newItems = new ArrayList<>(actions.size());
        // A GC is needed to measure text; it is created per reload and always disposed.
        GC gc = new GC(this);
        try {
            gc.setFont(getFont());
            stripHeight = ActionStripPainter.stripHeight(gc);
            overflowLabelWidth = ActionStripPainter.labelWidth(gc, "\u00bb");
            for (IAction action : actions) {
                String label = ActionStripLayout.labelOf(action.getText());
                newItems.add(new ActionStripPainter.Item(label, action.isEnabled()));
                newSpecs.add(new ActionStripLayout.Spec(kindOf(action), ActionStripPainter.labelWidth(gc, label)));
            }
        } finally {
            gc.dispose();
        }
        // Specs and items are swapped in together so paint and hit-testing never see lists of
        // different lengths.
        specs = newSpecs;
        items = newItems;
        preferredWidth = ActionStripLayout.layout(specs, stripHeight).width();   // unconstrained size → computeSize
        relayout();   // the fit tracks the current width; every relayout point refreshes it
    }

    /** Fit the cells into the current canvas width (called on resize). */
    private void relayout() {
        Rectangle ca = getClientArea();
        // Before the first real layout the client height is 0, so the measured strip height is
        // used instead.
        int height = ca.height > 0 ? ca.height : stripHeight;
        // With no width yet, every cell is laid out unconstrained; with a width, trailing cells
        // may move to the overflow.
        layout = ca.width > 0
                ? ActionStripLayout.fitOrOverflow(specs, height, ca.width, overflowLabelWidth)
                : ActionStripLayout.layout(specs, height);
        // A dropped cell invalidates a hover index; clear rather than risk a stale one.
        if (hover.index() >= layout.cells().size() || (hover.index() == OVERFLOW_INDEX && layout.overflow() == null))
            hover = ActionStripLayout.Hit.NONE;
    }

    /** Plain actions are buttons; a DropdownMenuAction with a primary action is a split
     *  control; any other menu action is a single menu control. */
    private static ActionStripLayout.Kind kindOf(IAction action) {
        // A button needs both: no drop-down style and no menu creator. Either one makes it a menu
        // kind.
        if (action.getStyle() != IAction.AS_DROP_DOWN_MENU && action.getMenuCreator() == null)
            return ActionStripLayout.Kind.BUTTON;
        if (action instanceof DropdownMenuAction)
            return ((DropdownMenuAction) action).hasPrimaryAction()
                    ? ActionStripLayout.Kind.SPLIT : ActionStripLayout.Kind.MENU;
        return ActionStripLayout.Kind.MENU;
    }

    /** Give the tool item only the width the folder has room for, so the strip folds into
     *  the overflow instead of crowding the folder's header. */
    private void adjustToRoom() {
        if (isDisposed()) return;
        hookFolder();
        ToolItem item = toolItem();
        // Computed before the item check so hookFolder() and the room measurement run even when
        // there is no tool item yet.
        int width = widthToUse();   // the measured bar never overshoots the shared region
        // The folder is re-laid out only when the width actually changes; this avoids a resize
        // loop through onFolderResize.
        if (item != null && item.getWidth() != width) {
            item.setWidth(width);
            relayoutFolder();
        }
    }

    private ToolItem toolItem() {
        if (!(getParent() instanceof ToolBar)) return null;
        for (ToolItem item : ((ToolBar) getParent()).getItems())
            if (item.getControl() == this) return item;
        return null;
    }

    private CTabFolder tabFolder() {
        for (Composite c = getParent(); c != null; c = c.getParent())
            if (c instanceof CTabFolder) return (CTabFolder) c;
        return null;
    }

    private void hookFolder() {
        // Hooks the folder at most once; the first successful lookup also queues a size adjustment
        // for after the current event.
        if (folder != null) return;
        folder = tabFolder();
        if (folder != null) {
            folder.addListener(SWT.Resize, onFolderResize);
            getDisplay().asyncExec(this::adjustToRoom);
        }
    }

    /** The most the strip may take: the folder's client width less what the rest of the
     *  folder's top-right control needs. Unbounded when there is no folder, tool item or
     *  enclosing top-right composite to measure against. */
    private int roomInFolder() {
        hookFolder();
        ToolItem item = toolItem();
        // With nothing to measure against the room is unbounded, so widthToUse() falls back to the
        // preferred width.
        if (folder == null || item == null) return Integer.MAX_VALUE;
        int fw = folder.getClientArea().width;
        Control right = folder.getTopRight();
        // The strip is clamped only when it sits inside the folder's top-right composite; any
        // other placement is not bounded by it.
        if (fw <= 0 || !(right instanceof Composite) || !isDescendantOf(right))
            return Integer.MAX_VALUE;
        // The top-right control's natural width, minus the width currently set on our item.
        int natural = right.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x;
        // For example, a folder width of 800, a top-right natural width of 350 and a current item
        // width of 200 give 800 - 150 = 650 available for the strip.
        return fw - (natural - item.getWidth());
    }

    /** Re-lay out and pack the top-right control holding the strip, then the folder, so a new
     *  item width takes effect. */
    private void relayoutFolder() {
        if (folder == null || folder.isDisposed()) return;
        Control right = folder.getTopRight();
        // The inner composite is laid out and packed first, so the folder then lays out against
        // its new size.
        if (right instanceof Composite && isDescendantOf(right)) { ((Composite) right).layout(true, true); ((Composite) right).pack(); }
        folder.layout(true);
    }

    private boolean isDescendantOf(Control ancestor) {
        for (Control c = getParent(); c != null; c = c.getParent()) if (c == ancestor) return true;
        return false;
    }

    private ActionStripLayout.Hit hitAt(int x, int y) {
        return layout == null ? ActionStripLayout.Hit.NONE : layout.hit(x, y);
    }

    private boolean isEnabled(ActionStripLayout.Hit h) {
        // The overflow cell has no action of its own and is always enabled.
        if (h.index() == OVERFLOW_INDEX) return true;
        return h.index() >= 0 && h.index() < actions.size() && actions.get(h.index()).isEnabled();
    }

    private void setHover(ActionStripLayout.Hit h) {
        if (h.equals(hover)) return;
        hover = h;
        updateToolTip();
        // The hand cursor shows only over cells that would react to a click.
        setCursor(isEnabled(h) ? getDisplay().getSystemCursor(SWT.CURSOR_HAND) : null);
        redraw();   // painter derives every tint; no SWT-owned control state may fight it
    }

    private void updateToolTip() {
        String tip = null;
        if (hover.index() == OVERFLOW_INDEX) tip = UIMsg.ActionStrip_moreActions;
        else if (hover.index() >= 0 && hover.index() < actions.size()) tip = actions.get(hover.index()).getToolTipText();
        // An empty tooltip is passed as null, which clears the tooltip instead of showing a blank
        // one.
        setToolTipText(tip == null || tip.isEmpty() ? null : tip);
    }

    /** Enabled-only activation. A button runs its action; a menu control or a split
     *  control's chevron half opens the menu below the hit cell; the overflow cell opens the
     *  overflow menu. */
    private void activate(ActionStripLayout.Hit h, int stateMask) {
        if (h.index() == OVERFLOW_INDEX) {
            // Both the menu and the split-chevron paths anchor below the cell in screen
            // coordinates.
            openOverflow(displayBounds(layout.overflow()));
            finishActivation();
            return;
        }
        IAction action = actions.get(h.index());
        // Rechecked because the enabled state may have changed between press and release.
        if (!action.isEnabled()) return;
        ActionStripLayout.Cell cell = layout.cells().get(h.index());
        Rectangle anchor = displayBounds(cell);
        if (cell.kind() == ActionStripLayout.Kind.MENU
                || (cell.kind() == ActionStripLayout.Kind.SPLIT && h.part() == ActionStripLayout.Part.CHEVRON))
            openMenu(action, anchor);
        else
            run(action, anchor, stateMask);
        finishActivation();
    }

    /** After an activation returns, re-derive hover from the pointer's live position: a
     *  cancelled menu can leave the cursor over the strip without a following MouseMove. */
    private void finishActivation() {
        if (isDisposed()) return;
        // Menus run a modal loop, so the pointer may have moved; hover is re-read from the real
        // cursor position.
        Point p = toControl(getDisplay().getCursorLocation());
        setHover(hitAt(p.x, p.y));
        redraw();
    }

    private void run(IAction action, Rectangle anchor, int stateMask) {
        if (action.getStyle() == IAction.AS_CHECK_BOX)
            action.setChecked(!action.isChecked());   // pre-apply the toggle before running
        Event e = new Event();
        e.widget = this;
        e.display = getDisplay();
        e.type = SWT.Selection;
        e.stateMask = stateMask;
        // The anchor travels in the event's data so the action can place popups relative to the
        // cell.
        e.data = anchor;
        action.runWithEvent(e);
    }

    private void openMenu(IAction action, Rectangle anchor) {
        if (action instanceof DropdownMenuAction) {
            ((DropdownMenuAction) action).openDropdown(this, anchor);
            return;
        }
        IMenuCreator creator = action.getMenuCreator();   // bare push-menu actions
        if (creator == null) return;
        Menu menu = creator.getMenu(this);
        if (menu != null) { menu.setLocation(anchor.x, anchor.y + anchor.height); menu.setVisible(true); }
    }

    /** "More actions" menu with the actions that did not fit: plain actions as flat items,
     *  menu actions as cascades. The popup is disposed once hidden. */
    private void openOverflow(Rectangle anchor) {
        Menu menu = new Menu(getShell(), SWT.POP_UP);
        // Disposal is deferred because Hide fires before the selected item's Selection event;
        // disposing at once would drop that selection.
        menu.addListener(SWT.Hide, e -> getDisplay().asyncExec(() -> { if (!menu.isDisposed()) menu.dispose(); }));
        // Only the actions past the shown cells go in, in their original order.
        for (int i = layout.cells().size(); i < actions.size(); i++)
            addOverflowItem(menu, actions.get(i), anchor);
        menu.setLocation(anchor.x, anchor.y + anchor.height);
        menu.setVisible(true);
    }

    private void addOverflowItem(Menu menu, IAction action, Rectangle anchor) {
        ActionStripLayout.Kind kind = kindOf(action);
        if (kind == ActionStripLayout.Kind.BUTTON) {   // plain action entry
            addActionItem(menu, action, anchor);
            return;
        }
        MenuItem cascade = new MenuItem(menu, SWT.CASCADE);
        cascade.setText(overflowText(action));
        cascade.setEnabled(action.isEnabled());
        if (!(action instanceof DropdownMenuAction)) {   // bare push-menu
            IMenuCreator creator = action.getMenuCreator();
            Menu sub = creator != null ? creator.getMenu(menu) : null;
            // A push-menu with no menu stays visible but is disabled, so the entry cannot open an
            // empty cascade.
            if (sub != null) cascade.setMenu(sub); else cascade.setEnabled(false);
            return;
        }
        Menu sub = new Menu(cascade);
        cascade.setMenu(sub);
        // Rebuilt each time it opens; a split action gets its own item and a separator first.
        boolean split = kind == ActionStripLayout.Kind.SPLIT;
        sub.addListener(SWT.Show, e -> {
            // The dropdown content is rebuilt on every show, so it reflects the current state of
            // the action.
            for (MenuItem old : sub.getItems()) {   // clear the previous contents
                if (old.getData() instanceof ActionContributionItem) {
                    IAction held = ((ActionContributionItem) old.getData()).getAction();
                    if (held instanceof IDisposable) ((IDisposable) held).dispose();
                }
                old.dispose();
            }
            if (split) { addActionItem(sub, action, anchor); new MenuItem(sub, SWT.SEPARATOR); }
            ((DropdownMenuAction) action).populateMenu(sub);
        });
        // Disposable actions held by the submenu's contribution items are disposed with it.
        sub.addListener(SWT.Dispose, e -> {
            for (MenuItem old : sub.getItems()) {
                if (old.getData() instanceof ActionContributionItem) {
                    IAction held = ((ActionContributionItem) old.getData()).getAction();
                    // Data is cleared before dispose so the disposed action cannot be reached
                    // again through this item.
                    old.setData(null);
                    if (held instanceof IDisposable)
                        ((IDisposable) held).dispose();
                }
            }
        });
    }

    private void addActionItem(Menu menu, IAction action, Rectangle anchor) {
        boolean check = action.getStyle() == IAction.AS_CHECK_BOX;
        MenuItem item = new MenuItem(menu, check ? SWT.CHECK : SWT.PUSH);
        item.setText(overflowText(action));
        item.setEnabled(action.isEnabled());
        if (check) item.setSelection(action.isChecked());
        // The strip may be disposed while the menu is open, so the run is skipped then.
        item.addListener(SWT.Selection, e -> { if (!isDisposed()) run(action, anchor, e.stateMask); });
    }

    private static String overflowText(IAction action) {
        String text = action.getText();
        // Menu items cannot take null text, so a null text becomes an empty label.
        return text == null ? "" : text;
    }

    /** A cell's canvas bounds as screen coordinates, for Menu.setLocation. */
    private Rectangle displayBounds(ActionStripLayout.Cell cell) {
        Rectangle b = cell.bounds();
        Point p = toDisplay(b.x, b.y);
        return new Rectangle(p.x, p.y, b.width, b.height);
    }

    private void paint(Event e) {
        // A paint can come before any layout has happened, so one is computed here.
        if (layout == null) relayout();
        GC gc = e.gc;
        Rectangle ca = getClientArea();
        // Fill with the inherited background colour.
        RGB bg = background();
        RGB fg = foreground();
        // The colour is created per paint and disposed at once, so no native handle outlives the
        // fill.
        Color bgColor = new Color(getDisplay(), bg);
        try { gc.setBackground(bgColor); gc.fillRectangle(ca); } finally { bgColor.dispose(); }
        gc.setFont(getFont());   // draw with the same font the labels were measured with
        // A cell is drawn pressed only while it is armed and the pointer is still over it;
        // dragging off shows it unpressed.
        ActionStripLayout.Hit pressedNow = !armed.equals(ActionStripLayout.Hit.NONE) && armed.equals(hover) ? armed : ActionStripLayout.Hit.NONE;
        ActionStripPainter.paint(gc, layout, items, hover, pressedNow,
                ActionStripPainter.Palette.of(fg, bg, isDark(bg)));
    }

    /** The nearest set background among this control and its ancestors, else the system
     *  widget background. */
    private RGB background() {
        for (Control c = this; c != null; c = c.getParent())
            if (c.getBackground() != null) return c.getBackground().getRGB();
        return getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND).getRGB();
    }

    /** The theme's default foreground, falling back to the parent's foreground when no theme
     *  is available. */
    private RGB foreground() {
        try {
            return App.instance().themeBoss().getColorProvider(getDisplay())
                    .getColor(IColorProvider.ColorId.DefaultForeground).getRGB();
        } catch (RuntimeException | LinkageError ex) {
            return getParent().getForeground().getRGB();
        }
    }

    /** Dark-ness for tint direction, from the active theme; a luminance fallback covers
     *  bare-widget harnesses that never install one. */
    private static boolean isDark(RGB bg) {
        try {
            return ThemeBoss.INSTANCE.isEffectiveDarkTheme();
        } catch (RuntimeException | LinkageError ex) {
            // Rec. 601 luma weights; for example, the grey RGB 100,100,100 gives 100, which counts
            // as dark.
            int luma = (bg.red * 299 + bg.green * 587 + bg.blue * 114) / 1000;
            return luma < 128;
        }
    }

    /** Exposes each shown cell, plus the overflow cell, as an accessible push-button child
     *  with its label, tooltip and state. */
    private void installAccessibility() {
        getAccessible().addAccessibleListener(new AccessibleAdapter() {
            @Override public void getName(AccessibleEvent e) {
                int child = childIndex(e.childID);
                // Children 0 to shownCount()-1 map to cells; the next id is the overflow cell (see
                // childIndex).
                if (child >= 0) e.result = items.get(child).label();
                else if (child == OVERFLOW_INDEX) e.result = UIMsg.ActionStrip_moreActions;
            }
            @Override public void getHelp(AccessibleEvent e) {
                int child = childIndex(e.childID);
                if (child >= 0) e.result = actions.get(child).getToolTipText();
            }
        });
        getAccessible().addAccessibleControlListener(new AccessibleControlAdapter() {
            @Override public void getChildCount(AccessibleControlEvent e) { e.detail = childCount(); }
            @Override public void getChildren(AccessibleControlEvent e) {
                Object[] ids = new Object[childCount()];
                for (int i = 0; i < ids.length; i++) ids[i] = Integer.valueOf(i);
                e.children = ids;
            }
            @Override public void getChildAtPoint(AccessibleControlEvent e) {
                Point p = toControl(e.x, e.y);
                ActionStripLayout.Hit h = hitAt(p.x, p.y);
                // The overflow cell is reported with the id just past the shown cells, matching
                // childIndex().
                e.childID = h.index() == OVERFLOW_INDEX
                        ? Integer.valueOf(shownCount())
                        : (h.index() >= 0 ? Integer.valueOf(h.index()) : Integer.valueOf(-1));
            }
            @Override public void getLocation(AccessibleControlEvent e) {
                int child = childIndex(e.childID);
                Rectangle r = child >= 0 && layout != null ? layout.cells().get(child).bounds()
                        : (child == OVERFLOW_INDEX && layout != null ? layout.overflow().bounds() : getClientArea());
                Point p = toDisplay(r.x, r.y);
                e.x = p.x; e.y = p.y; e.width = r.width; e.height = r.height;
            }
            @Override public void getRole(AccessibleControlEvent e) {
                // Any valid child is a push button; the control itself has the toolbar role.
                e.detail = childIndex(Integer.valueOf(e.childID)) != -1 ? ACC.ROLE_PUSHBUTTON : ACC.ROLE_TOOLBAR;
            }
            @Override public void getState(AccessibleControlEvent e) {
                int child = childIndex(e.childID);
                if (child < 0) { e.detail = ACC.STATE_NORMAL; return; }
                IAction action = actions.get(child);
                int state = action.isEnabled() ? ACC.STATE_NORMAL : ACC.STATE_DISABLED;
                if (action.getStyle() == IAction.AS_CHECK_BOX && action.isChecked()) state |= ACC.STATE_CHECKED;
                e.detail = state;
            }
            @Override public void getDefaultAction(AccessibleControlEvent e) {
                if (childIndex(Integer.valueOf(e.childID)) != -1) e.result = "Press";
            }
        });
    }

    private int shownCount() {
        return layout == null ? actions.size() : layout.cells().size();
    }

    private int childCount() {
        return shownCount() + (layout != null && layout.overflow() != null ? 1 : 0);
    }

    private int childIndex(Object childId) {
        if (childId instanceof Integer) {
            int i = ((Integer) childId).intValue();
            // Also bounded by items.size(), because before the first layout shownCount() falls
            // back to the number of actions.
            if (i >= 0 && i < shownCount() && i < items.size()) return i;
            if (i == shownCount() && layout != null && layout.overflow() != null) return OVERFLOW_INDEX;
        }
        return -1;
    }
}
