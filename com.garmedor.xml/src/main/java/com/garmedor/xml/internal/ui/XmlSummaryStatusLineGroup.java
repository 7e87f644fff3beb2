package com.garmedor.xml.internal.ui;

import com.garmedor.Msg;
import com.garmedor.ui.IDeltaSummary;
import com.garmedor.ui.IDeltaSummaryItem;
import com.garmedor.ui.IDeltaSummaryProvider;
import com.garmedor.ui.SummaryStatusLineGroup;
import com.garmedor.xml.XMLMessages;

import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;

/**
 * Shows status line messages for different kind of changes of XML delta.
 */
public class XmlSummaryStatusLineGroup extends SummaryStatusLineGroup {

    /**
     * Wide enough for the three counts in a panel label.
     */
    private static final int PANEL_WIDTH_IN_CHARS = 24;


    /**
     * Creates a group of status line items for delta information.
     *
     * @param shell  the shell for any required dialog
     * @param bars   the ActionBars needed for the StatusLineManager
     */
    public XmlSummaryStatusLineGroup(Shell shell, IActionBars bars) {
        super(shell, bars);
    }

    /**
     * Creates a group of status line items for delta information.
     *
     * @param shell  the shell for any required dialog
     * @param bars   the ActionBars needed for the StatusLineManager
     * @param contributionIdSuffix suffix of the status line contribution ids
     */
    public XmlSummaryStatusLineGroup(Shell shell, IActionBars bars, String contributionIdSuffix) {
        super(shell, bars, contributionIdSuffix);
    }


    /**
     * dsItems must hold at least three items: elements, attributes and character data, at indices
     * 0, 1 and 2. A missing count shows as "0".
     */
    private String getLabelText(List<IDeltaSummaryItem> dsItems, String deltaKind) {

        /* elements */
        Object value = dsItems.get(0).getValue(deltaKind);
        String nrElements = value != null ? value.toString() : "0"; //$NON-NLS-1$

        /* attributes */
        value = dsItems.get(1).getValue(deltaKind);
        String nrAttributes = value != null ? value.toString() : "0"; //$NON-NLS-1$

        /* character data */
        value = dsItems.get(2).getValue(deltaKind);
        String nrCharData = value != null ? value.toString() : "0"; //$NON-NLS-1$

        String text = XMLMessages.SummaryPanel_text;

        return NLS.bind(text, new Object[] { nrElements, nrAttributes, nrCharData });
    }


    /**
     * Tooltip for given panel
     * 
     * @param deltaKind One of {@link Msg#DeltaKind_deleted},
     *                  {@link Msg#DeltaKind_added},
     *                  {@link Msg#DeltaKind_changed} or
     *                  {@link Msg#DeltaKind_conflicting}
     * @return the tooltip
     */
    private String getToolTipText(List<IDeltaSummaryItem> dsItems, String deltaKind) {

        /* elements */
        Object value = dsItems.get(0).getValue(deltaKind);
        String nrElements = value != null ? value.toString() : "0"; //$NON-NLS-1$

        /* attributes */
        value = dsItems.get(1).getValue(deltaKind);
        String nrAttributes = value != null ? value.toString() : "0"; //$NON-NLS-1$

        /* character data */
        value = dsItems.get(2).getValue(deltaKind);
        String nrCharData = value != null ? value.toString() : "0"; //$NON-NLS-1$

        /* deltaKind */
        String kind = ""; //$NON-NLS-1$

        if (deltaKind.equals(Msg.DeltaKind_deleted)) {

            kind = XMLMessages.SummaryPanel_deletions;
        } else if (deltaKind.equals(Msg.DeltaKind_added)) {

            kind = XMLMessages.SummaryPanel_additions;
        } else if (deltaKind.equals(Msg.DeltaKind_changed)) {

            kind = XMLMessages.SummaryPanel_diffs;
        } else if (deltaKind.equals(Msg.DeltaKind_conflicting)) {

            kind = XMLMessages.SummaryPanel_conflicts;
        } else {
            assert false;
        }

        return NLS.bind(XMLMessages.SummaryPanel_tooltip,
                new Object[] { kind, nrElements, nrAttributes, nrCharData });
    }


    @Override
    public String toString() {
        // Includes both this object's hash and the superclass hash.
        return "XML (" + hashCode() + ") " + super.hashCode();
    }

    /**
     * Updates the tooltips of the elements/attributes/characterData changes
     * in the status line.
     * 
     * @param dsProvider    The object that knows the delta model of the comparison
     * @param deleted       Label text for deleted deltas
     * @param added         Label text for added deltas
     * @param changed       Label text for changed deltas
     * @param conflict      Label text for conflict deltas
     */
    @Override
    protected void updatePanelTooltips(IDeltaSummaryProvider dsProvider, String deleted, String added,
            String changed, String conflict) {

        IDeltaSummary summary = dsProvider.summary();
        List<IDeltaSummaryItem> dsItems = summary == null ? null : summary.getItems();

        // With no summary, the existing tooltips are kept.
        if (dsItems == null || dsItems.isEmpty()) {
            return;
        }

        deletedItem().setTooltip(getToolTipText(dsItems, Msg.DeltaKind_deleted));
        addedItem().setTooltip(getToolTipText(dsItems, Msg.DeltaKind_added));
        changedItem().setTooltip(getToolTipText(dsItems, Msg.DeltaKind_changed));
        conflictItem().setTooltip(getToolTipText(dsItems, Msg.DeltaKind_conflicting));
    }


    @Override
    public void updateSummary(IDeltaSummaryProvider dsProvider, IAction actSummary, boolean threeWay) {

        IDeltaSummary summary = dsProvider.summary();
        List<IDeltaSummaryItem> dsItems = summary != null ? summary.getItems() : null;

        IContributionItem[] cItems = actionBars().getStatusLineManager().getItems();

        // hide status line items that are not delta panels
        for (IContributionItem cItem : cItems) {

            if (!delta2id.containsValue(cItem.getId())) {

                cItem.setVisible(false);
            } else {

                setItemWidth(cItem, widthInChars());
            }
        }


        String deletionsMsg = null;
        String additionsMsg = null;
        String changesMsg   = null;
        String conflictMsg  = null;

        // With no summary, every panel shows zero for all three counts.
        if (dsItems == null || dsItems.isEmpty()) {

            String text = XMLMessages.SummaryPanel_text;
            String nullString = NLS.bind(text, new Object[] { "0", "0", "0" });
            deletionsMsg = nullString;
            additionsMsg = nullString;
            changesMsg   = nullString;
            conflictMsg  = nullString;

        } else {

            deletionsMsg = getLabelText(dsItems, Msg.DeltaKind_deleted);
            additionsMsg = getLabelText(dsItems, Msg.DeltaKind_added);
            changesMsg   = getLabelText(dsItems, Msg.DeltaKind_changed);
            conflictMsg  = getLabelText(dsItems, Msg.DeltaKind_conflicting);
        }

        updateSummaryPanels(dsProvider, deletionsMsg, additionsMsg, changesMsg, conflictMsg, actSummary, threeWay);
    }


    @Override
    protected int widthInChars() {
        return PANEL_WIDTH_IN_CHARS;
    }
}
