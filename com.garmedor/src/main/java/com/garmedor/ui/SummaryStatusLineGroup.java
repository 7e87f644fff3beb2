/*
 * Shows four status-line panels with the counts of deleted, added, changed and conflicting deltas,
 * each with a small colored icon drawn on demand and cached. The constructor gets a DeltaColor for
 * the shell's display, listens to it so the icons are redrawn when its colors change, and then
 * creates or finds the panels under ids built from the action bars' identity plus an optional
 * suffix. updateSummary reads the counts from the first row of a summary and passes them to
 * updateSummaryPanels, which sets the texts, visibility, widths and tooltips. The conflict panel
 * is shown only in three-way mode. dispose removes the panels, disposes them and the cached icons,
 * and releases the color.
 */
package com.garmedor.ui;

import com.garmedor.Delta;
import com.garmedor.DeltaUtil;
import com.garmedor.Msg;
import com.garmedor.Relation;
import com.norvabex.ClassUtil;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.actions.ActionGroup;

public class SummaryStatusLineGroup extends ActionGroup {
    /**
     * Cache key for one icon: the simplified delta kind, the DeltaColor in use, and the resolved
     * background and border colors, so a change of colors produces a new key instead of reusing a
     * stale image.
     */
    private static class ImageKey {
        public enum SimpleKind {

            ADDED, CHANGED, CONFLICT, DELETED;

            /**
             * The checks run in a fixed order (added, deleted, changed, conflict) and the first
             * match wins; a delta that matches none of them throws IllegalArgumentException.
             */
            public static SimpleKind fromKind(Delta delta) {
                if (delta.isAdded()) return ADDED;
                if (delta.isDeleted()) return DELETED;
                if (delta.isChanged()) return CHANGED;
                if (delta.isConflict()) return CONFLICT;
                throw new IllegalArgumentException("delta");
            }
        }

        private final SimpleKind kind;
        private final DeltaColor color;
        private final Color bg;
        private final Color fg;

        public ImageKey(SimpleKind kind, DeltaColor color, Color bg, Color fg) {
            this.kind = kind;
            this.color = color;
            this.bg = bg;
            this.fg = fg;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) return true;
            if (obj == null || !getClass().equals(obj.getClass())) return false;
            ImageKey other = (ImageKey) obj;
            if (kind != other.kind) return false;
            if (!color.equals(other.color)) return false;
            if (!bg.equals(other.bg)) return false;
            if (!fg.equals(other.fg)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Shifts each part's hash a byte further left before summing, so keys that differ only
            // in color still tend to spread; overflow simply wraps, as it does for any int hash.
            return kind.hashCode() + (color.hashCode() << 8) + (bg.hashCode() << 16) + (fg.hashCode() << 24);
        }
    }

    /**
     * Holds icons made by createImage; removeImage drops entries when a panel is disposed or an
     * icon is replaced, and dispose() disposes whatever is left.
     */
    private final Map<ImageKey, Image> imageCache = new HashMap<>(4);

    private final static Logger LOG = LoggerFactory.getLogger(SummaryStatusLineGroup.class);

    /**
     * Default panel width, returned by widthInChars(), which subclasses may override.
     */
    private static final int PANEL_WIDTH_IN_CHARS = 14;

    private IActionBars actionBars;

    private final String contributionIdSuffix;

    private StatusLineCLabelContribution ciAdded;

    private StatusLineCLabelContribution ciChanged;

    private StatusLineCLabelContribution ciConflict;

    private StatusLineCLabelContribution ciDeleted;

    private final DeltaColor color;

    // Map Delta -> status line item id
    protected Map<Delta, String> delta2id = new HashMap<>(4);

    /**
     * Reacts only to events whose source is this group's own DeltaColor and rebuilds every icon;
     * events from any other source are ignored.
     */
    private final IPropertyChangeListener onProp = new IPropertyChangeListener() {

        @Override
        public void propertyChange(final PropertyChangeEvent event) {
            final Object source = event.getSource();
            assert source != null;
            if (source == color) {
                updateColors();
            }
        }
    };

    public SummaryStatusLineGroup(final Shell shell, final IActionBars actionBars) {
        // A null suffix makes actionBarsId() return only the class name and identity hash.
        this(shell, actionBars, (String) null);
    }

    public SummaryStatusLineGroup(final Shell shell, final IActionBars actionBars, final String contributionIdSuffix) {
        this.actionBars = actionBars;
        this.contributionIdSuffix = contributionIdSuffix;
        // The color must exist before addSummaryPanels runs, because creating labels calls
        // createImage, which draws with it.
        color = DeltaColor.forDevice(shell.getDisplay());
        color.addListener(onProp);
        addSummaryPanels();
    }

    protected IActionBars actionBars() {
        return actionBars;
    }

    protected StatusLineCLabelContribution addedItem() {
        return ciAdded;
    }

    /**
     * delta2id is filled before getItem runs, because getItem looks items up by these ids;
     * createLabel builds the same "name + delta" id, so found items and new items match.
     */
    protected void addSummaryPanels() {
        final IStatusLineManager slBoss = actionBars.getStatusLineManager();
        final String name = actionBarsId();

        // fill the Delta <> id map
        delta2id.put(DeltaUtil.DELETED, name + DeltaUtil.DELETED.toString());
        delta2id.put(DeltaUtil.ADDED, name + DeltaUtil.ADDED.toString());
        delta2id.put(DeltaUtil.CHANGED, name + DeltaUtil.CHANGED.toString());
        delta2id.put(DeltaUtil.CONFLICT, name + DeltaUtil.CONFLICT.toString());

        ciDeleted = getItem(DeltaUtil.DELETED, true);
        ciAdded = getItem(DeltaUtil.ADDED, true);
        ciChanged = getItem(DeltaUtil.CHANGED, true);
        ciConflict = getItem(DeltaUtil.CONFLICT, true);

        // Forces the status line to lay out the items just added.
        slBoss.update(true);

        if (LOG.isDebugEnabled()) {
            LOG.debug("addSummaryPanels():" + toString());
        }
    }

    /**
     * For example, action bars of class ViewActionBars with identity hash 1234 and suffix "left"
     * give "ViewActionBars_1234_left"; a null or empty suffix adds nothing.
     */
    private String actionBarsId() {
        String id = actionBars.getClass().getSimpleName() + "_" + System.identityHashCode(actionBars);

        if (contributionIdSuffix != null && !contributionIdSuffix.isEmpty()) {
            id += "_" + contributionIdSuffix;
        }

        return id;
    }

    protected StatusLineCLabelContribution changedItem() {
        return ciChanged;
    }

    protected StatusLineCLabelContribution conflictItem() {
        return ciConflict;
    }

    private static final int ADORNMENT_INSET = 3;

    private static final int IMAGE_HEIGHT = 12;

    private static final int IMAGE_WIDTH = 16;

    /**
     * Resolves the background and border colors for the delta, returns a cached image for that key
     * if there is one, and otherwise draws a new 16x12 image and caches it.
     */
    private Image createImage(Delta delta) {
        final Color bg = color.colorFromRgb(DeltaColor.getColor(delta, DeltaPart.BG, false));
        final Color fg = color.colorFromRgb(DeltaColor.getColor(delta, DeltaPart.BORDER, false));
        ImageKey key = new ImageKey(ImageKey.SimpleKind.fromKind(delta), color, bg, fg);
        Image image = imageCache.get(key);

        if (image != null) {
            return image;
        }

        // A disposed or missing device cannot create images, so this fails fast instead of
        // throwing inside the SWT Image constructor.
        final Device device = color.device();
        if (device == null || device.isDisposed()) {
            throw new IllegalStateException("'device' null or disposed.");
        }

        image = new Image(device, IMAGE_WIDTH, IMAGE_HEIGHT);
        final Rectangle rcImage = image.getBounds();
        final Color clrWhite = device.getSystemColor(SWT.COLOR_WHITE);
        // Uses the foreground color as the border when no border color is derived from the
        // background.
        Color clrBorder = color.borderColorFromBgColor(bg);
        if (clrBorder == null) {
            clrBorder = fg;
        }

        final GC gc = new GC(image);
        try {
            gc.setBackground(bg);
            gc.fillRectangle(rcImage);

            // With the 16x12 image this is min(16, 12) - 2 * 3 = 6 pixels.
            final int adornmentSize = Math.min(rcImage.width, rcImage.height) - 2 * ADORNMENT_INSET;
            if (delta.isAdded()) {
                gc.setForeground(clrWhite);
                // For the plus sign, x1 = (16 - 6) / 2 - 1 = 4 and y1 = 5, so the horizontal bar
                // runs from (4,5) to (10,5); x2 = 7 and y2 = 2 give the vertical bar from (7,2) to
                // (7,8).
                int x1 = (rcImage.width - adornmentSize) / 2 - 1;
                int y1 = rcImage.height / 2 - 1;
                gc.drawLine(x1, y1, x1 + adornmentSize, y1);
                int x2 = rcImage.width / 2 - 1;
                int y2 = (rcImage.height - adornmentSize) / 2 - 1;
                gc.drawLine(x2, y2, x2, y2 + adornmentSize);

                // Java evaluates arguments left to right, so the pre-increments shift both bars
                // one pixel down and right before the end point is computed, e.g. (5,6) to (11,6).
                // This draws a border-colored shadow under the white stroke.
                gc.setForeground(clrBorder);
                gc.drawLine(++x1, ++y1, x1 + adornmentSize, y1);
                gc.drawLine(++x2, ++y2, x2, y2 + adornmentSize);
            } else if (delta.isDeleted()) {
                gc.setForeground(clrWhite);
                // A minus sign uses the same horizontal bar as the plus, from (4,5) to (10,5), and
                // gets the same one-pixel shadow.
                int x = (rcImage.width - adornmentSize) / 2 - 1;
                int y = rcImage.height / 2 - 1;
                gc.drawLine(x, y, x + adornmentSize, y);

                gc.setForeground(clrBorder);
                gc.drawLine(++x, ++y, x + adornmentSize, y);
            }
            gc.setForeground(fg);
            // drawRectangle covers width + 1 pixels, so subtracting one keeps the outline inside
            // the 16x12 bounds.
            gc.drawRectangle(rcImage.x, rcImage.y, rcImage.width - 1, rcImage.height - 1);
        } finally {
            // The GC is released in finally even if drawing throws; the image itself stays alive
            // for the cache and the label.
            gc.dispose();
        }
        imageCache.put(key, image);

        return image;
    }

    /**
     * Each new label starts with the text "0" and is added to the status line under the same id
     * that delta2id maps the delta to.
     */
    private StatusLineCLabelContribution createLabel(IStatusLineManager slBoss, Delta delta) {
        final Image image = createImage(delta);
        final String name = actionBarsId();
        // On disposal the item drops its icon from the cache and disposes it, so the cache keeps
        // no entry for a panel that is gone.
        StatusLineCLabelContribution item = new StatusLineCLabelContribution(name + delta.toString(), true, widthInChars()) {

            @Override
            public void dispose() {
                super.dispose();
                removeImage(image);
                image.dispose();
            }
        };

        item.setText("0");
        item.setImage(image);
        slBoss.add(item);

        return item;
    }

    protected StatusLineCLabelContribution deletedItem() {
        return ciDeleted;
    }

    /**
     * Does nothing until all four panels exist.
     */
    public void setSummaryContributionsVisible(final boolean visible) {
        if (ciDeleted == null || ciAdded == null || ciChanged == null || ciConflict == null) {
            return;
        }

        ciDeleted.setVisible(visible);
        ciAdded.setVisible(visible);
        ciChanged.setVisible(visible);
        ciConflict.setVisible(visible);

        actionBars.getStatusLineManager().update(true);
    }

    /**
     * The panels are removed from the status line first, while actionBars is still set, because
     * removeSummaryPanels reads it. Each item is then disposed, then the color is released, and
     * finally the remaining cached icons are disposed. super.dispose() runs in finally even if a
     * step throws.
     */
    @Override
    public void dispose() {
        try {
            removeSummaryPanels(true);

            if (ciAdded != null) {
                ciAdded.clearImage();
                ciAdded.dispose();
            }

            if (ciDeleted != null) {
                ciDeleted.clearImage();
                ciDeleted.dispose();
            }

            if (ciChanged != null) {
                ciChanged.clearImage();
                ciChanged.dispose();
            }

            if (ciConflict != null) {
                ciConflict.clearImage();
                ciConflict.dispose();
            }

            color.removeListener(onProp);
            color.dispose();

            delta2id.clear();
            // After this, toString() prints "null" as the name.
            actionBars = null;

            imageCache.values().forEach(v -> v.dispose());
            imageCache.clear();
        } finally {
            super.dispose();
        }
    }

    protected IContributionItem findItem(Delta delta) {
        IStatusLineManager slBoss = actionBars.getStatusLineManager();
        return slBoss.find(delta2id.get(delta));
    }

    /**
     * When createIfView is true and the action bars are of the ViewActionBars class, this always
     * creates a new label. Otherwise it reuses the status-line item with the mapped id and creates
     * one only if none is found. Any item found under that id is cast to
     * StatusLineCLabelContribution.
     */
    protected StatusLineCLabelContribution getItem(Delta delta, boolean createIfView) {
        boolean create = createIfView && ClassUtil.isClassOf(actionBars, "org.eclipse.ui.internal.ViewActionBars");
        StatusLineCLabelContribution item;
        IStatusLineManager slBoss = actionBars.getStatusLineManager();
        if (create) {
            item = createLabel(slBoss, delta);
        } else {
            item = (StatusLineCLabelContribution) slBoss.find(delta2id.get(delta));
            if (item == null) {
                item = createLabel(slBoss, delta);
            }
        }
        assert item != null;

        return item;
    }

    /**
     * Compares with equals and drops every cache entry that holds this image, so createImage never
     * hands back an image that is about to be disposed.
     */
    private void removeImage(Image image) {
        imageCache.values().removeIf(v -> v.equals(image));
    }

    private void removeSummaryPanels(boolean updateBars) {
        final IStatusLineManager slBoss = actionBars.getStatusLineManager();
        slBoss.remove(ciDeleted);
        slBoss.remove(ciAdded);
        slBoss.remove(ciChanged);
        slBoss.remove(ciConflict);

        slBoss.update(true);
    }

    /**
     * All four panels share one action. This needs the panels to exist, which the constructor
     * ensures.
     */
    private void setActionHandlers(final IAction action) {
        ciAdded.setActionHandler(action);
        ciDeleted.setActionHandler(action);
        ciConflict.setActionHandler(action);
        ciChanged.setActionHandler(action);
    }

    protected void setItemWidth(IContributionItem cItem, int widthInChars) {
        ((StatusLineCLabelContribution) cItem).setWidthInChars(widthInChars());
    }

    protected void showStatusLineText(IStatusLineManager slManager) {
        slManager.setMessage("");
    }

    /**
     * Needs all four items to be set. When actionBars is null, the name is "null" and the hash is
     * 0.
     */
    @Override
    public String toString() {
        String name = actionBars != null ? actionBarsId() : "null";
        int hash = actionBars != null ? actionBars.hashCode() : 0;
        return name + " (" + hash + " ) DELETED: " + ciDeleted.isVisible() //
                + ", ADDED: " + ciAdded.isVisible() //
                + ", CHANGED: " + ciChanged.isVisible() //
                + ", CONFLICTS: " + ciConflict.isVisible();
    }

    /**
     * Items and deltas pair up by index: changed, added, deleted, and a ONE_TWO changed delta for
     * the conflict panel. The new icons are set and the status line is updated before the old
     * icons are disposed. An old icon is disposed only if it differs from the new one, because the
     * cache returns the same image when the colors did not change.
     */
    private void updateColors() {
        StatusLineCLabelContribution[] items = { ciChanged, ciAdded, ciDeleted, ciConflict };
        Delta[] deltas = { //
                new Delta(com.garmedor.script.Delta.Kind.CHANGED), //
                new Delta(com.garmedor.script.Delta.Kind.ADDED), //
                new Delta(com.garmedor.script.Delta.Kind.DELETED), //
                new Delta(Relation.ONE_TWO, com.garmedor.script.Delta.Kind.CHANGED) //
        };

        Image[] oldImages = new Image[items.length];
        for (int i = 0; i < items.length; i++) {
            oldImages[i] = items[i].getImage();
            items[i].setImage(createImage(deltas[i]));
        }
        if (actionBars != null) {
            actionBars.getStatusLineManager().update(true);
        }
        for (int i = 0; i < items.length; i++) {
            final Image old = oldImages[i];
            if (old != null && old != items[i].getImage()) {
                removeImage(old);
                old.dispose();
            }
        }
    }

    /**
     * Picks the singular text only when the count string is exactly "1": "1" gives
     * SummaryPanel_addition, while "0" or "2" give SummaryPanel_additions.
     */
    protected void updatePanelTooltips(final IDeltaSummaryProvider dsProvider, //
            final String deletion, final String addition, //
            final String different, final String conflict) {
        String message;
        final String one = String.valueOf(1);

        message = deletion.equals(one) ? UIMsg.SummaryPanel_deletion : UIMsg.SummaryPanel_deletions;
        ciDeleted.setTooltip(NLS.bind(message, deletion));

        message = addition.equals(one) ? UIMsg.SummaryPanel_addition : UIMsg.SummaryPanel_additions;
        ciAdded.setTooltip(NLS.bind(message, addition));

        message = different.equals(one) ? UIMsg.SummaryPanel_diff : UIMsg.SummaryPanel_diffs;
        ciChanged.setTooltip(NLS.bind(message, different));

        message = conflict.equals(one) ? UIMsg.SummaryPanel_conflict : UIMsg.SummaryPanel_conflicts;
        ciConflict.setTooltip(NLS.bind(message, conflict));
    }

    /**
     * A null provider, a null summary, or a null or empty item list give "0" for every count.
     * Otherwise the counts come from the first row, and a missing conflicting value also becomes
     * "0".
     */
    public void updateSummary(final IDeltaSummaryProvider dsProvider, final IAction actSummary,
            final boolean threeWay) {
        IDeltaSummary summary = dsProvider != null ? dsProvider.summary() : null;
        String deleted, added, changed, conflicting;

        setActionHandlers(actSummary);

        List<IDeltaSummaryItem> items = summary != null ? summary.getItems() : null;

        if (items != null && !items.isEmpty()) {
            // use the first row
            IDeltaSummaryItem dsItem = items.get(0);

            deleted = dsItem.getValue(Msg.DeltaKind_deleted).toString();
            added = dsItem.getValue(Msg.DeltaKind_added).toString();
            changed = dsItem.getValue(Msg.DeltaKind_changed).toString();

            // may not have this field
            Object conflictVal = dsItem.getValue(Msg.DeltaKind_conflicting);
            conflicting = conflictVal == null ? "0" : conflictVal.toString();
        } else {
            // no items or an empty list: use a "0" string
            conflicting = changed = added = deleted = "0";
        }

        // update summary panels
        updateSummaryPanels(dsProvider, deleted, added, changed, conflicting, actSummary, threeWay);
    }

    /**
     * First makes sure each panel exists (finding it by id or creating it) and sets its
     * visibility. It then scans the status-line items whose ids are in delta2id and sets their
     * width and their text for that kind, which is where the deleted count is written. Tooltips
     * and a forced update follow.
     */
    protected void updateSummaryPanels(IDeltaSummaryProvider dsProvider, //
            String deleted, String added, String changed, String conflicts, //
            IAction actSummary, boolean threeWay) {
        IStatusLineManager slBoss = actionBars.getStatusLineManager();

        StatusLineCLabelContribution item = getItem(DeltaUtil.DELETED, false);
        item.setVisible(true);
        item = getItem(DeltaUtil.ADDED, false);
        item.setVisible(true);
        item.setText(added);
        item = getItem(DeltaUtil.CHANGED, false);
        item.setVisible(true);
        item.setText(changed);

        item = getItem(DeltaUtil.CONFLICT, false);
        // Sets visibility only when it differs, so an unchanged conflict panel is not toggled.
        if (item.isVisible() != threeWay) {
            item.setVisible(threeWay);
        }
        if (threeWay) {
            item.setText(conflicts);
            item.setWidthInChars(widthInChars());
        }

        // Every panel found in the loop below gets this width; the default is 14 characters.
        int widthInChars = widthInChars();
        // the inner loop to pick out the panel to update
        for (IContributionItem cItem : slBoss.getItems()) {
            for (Map.Entry<Delta, String> entry : delta2id.entrySet()) {
                if (entry.getValue().equals(cItem.getId())) {
                    // prefer the items to have 'sensible' default width
                    setItemWidth(cItem, widthInChars);

                    if (entry.getKey().equals(DeltaUtil.DELETED)) {
                        item = (StatusLineCLabelContribution) cItem;
                        item.setText(deleted);
                    }
                    if (entry.getKey().equals(DeltaUtil.ADDED)) {
                        item = (StatusLineCLabelContribution) cItem;
                        item.setText(added);
                    }
                    if (entry.getKey().equals(DeltaUtil.CHANGED)) {
                        item = (StatusLineCLabelContribution) cItem;
                        item.setText(changed);
                    }
                    if (entry.getKey().equals(DeltaUtil.CONFLICT)) {
                        item = (StatusLineCLabelContribution) cItem;
                        item.setText(conflicts);
                        cItem.setVisible(threeWay);
                    }
                }
            }
        }

        updatePanelTooltips(dsProvider, deleted, added, changed, conflicts);

        slBoss.update(true);

        if (LOG.isDebugEnabled()) {
            LOG.debug("updateSummaryPanels():    widthInChars=" + widthInChars + "   " + toString());
        }
    }

    /**
     * Hook for subclasses; the default is PANEL_WIDTH_IN_CHARS.
     */
    protected int widthInChars() {
        return PANEL_WIDTH_IN_CHARS;
    }
}
