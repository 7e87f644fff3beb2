/*
 * Builds the block and line statistics of the comparison summary from a text diff model's deltas.
 * Each delta range is classified as same, added, deleted, changed or conflicting, with separate
 * rules for three-way and two-way comparisons. Line counts come from the model's diff document
 * through lineRangeFromPosition. The totals become two summary items, blocks and lines; the
 * conflicting column is added only in three-way mode.
 */
package com.garmedor.text;

import com.garmedor.Msg;
import com.garmedor.Relation;
import com.garmedor.differencer.range.DiffRange;
import com.garmedor.interfaces.ITextDiffModel;
import com.garmedor.script.Role;
import com.garmedor.ui.DiffSummary;
import com.garmedor.ui.DiffSummaryItem;
import com.garmedor.ui.UIMsg;

import java.util.List;

import org.eclipse.jface.text.Position;

public class TextDiffSummary extends DiffSummary {
	private ITextDiffModel tdModel;

	public TextDiffSummary(ITextDiffModel textDeltaModel) {
		super(textDeltaModel.isThreeWay());

		int deletedBlocks = 0;
		int deletedLines = 0;
		int addedBlocks = 0;
		int addedLines = 0;
		int changedBlocks = 0;
		int changedLines = 0;
		int conflictBlocks = 0;
		int conflictLines = 0;

		this.tdModel = textDeltaModel;
		List<DiffRange> dRanges = textDeltaModel.getDeltas(true);

		Role firstRole = Relation.firstRole(threeWay);
		Role lastRole = Relation.lastRole(threeWay);
		int sameLnCount = 0;

		for (DiffRange dRange : dRanges) {
			if (dRange.isSame()) {
				// Unchanged lines are measured on the last role only, so each one is counted once.
				sameLnCount += getLineCount(lastRole, dRange.position(lastRole));
				continue;
			}

			// Counts every non-same range; added, deleted and conflict blocks are subtracted later
			// to leave plain changed blocks.
			changedBlocks++;
			Position pos1 = dRange.position(firstRole);
			int len1 = pos1 != null ? pos1.length : 0;

			Position pos2 = dRange.position(lastRole);
			int len2 = pos2 != null ? pos2.length : 0;

			if (threeWay) {
				Position pos0 = dRange.position(Role.REF);

				if (dRange.isAdded()) {
					addedBlocks++;

					if (len1 > 0) {
						addedLines += getLineCount(Role.ONE, pos1);
					}
					// For a pseudo conflict the second side's lines are skipped, so only the first
					// side adds lines.
					if (len2 > 0 && !dRange.isPseudoConflict()) {
						addedLines += getLineCount(Role.TWO, pos2);
					}
					continue;
				} else if (dRange.isDeleted()) {
					deletedBlocks++;
					deletedLines += getLineCount(Role.REF, pos0);
					continue;
				} else if (dRange.isConflict()) {
					// Conflicts also fall through to the per-side counts below, so their changed
					// lines hold the REF lines plus the lines of both sides.
					int aLnCount = getLineCount(Role.REF, pos0);
					changedLines += aLnCount;
					if (!dRange.isPseudoConflict()) {
						conflictBlocks++;
						conflictLines += aLnCount;
					}
				}
			} else {
				// In two-way mode an empty first side means added and an empty last side means
				// deleted; for example, len1 = 0 with len2 spanning 2 lines gives one added block
				// and 2 added lines.
				if (len1 == 0) {
					addedBlocks++;
					if (len2 > 0) {
						addedLines += getLineCount(lastRole, pos2);
					}
					continue;
				}
				if (len2 == 0) {
					deletedBlocks++;
					if (len1 > 0) {
						deletedLines += getLineCount(firstRole, pos1);
					}
					continue;
				}
			}
			if (len1 > 0) {
				int lnCount = getLineCount(firstRole, pos1);
				changedLines += lnCount;
				if (dRange.isConflict() && !dRange.isPseudoConflict()) {
					conflictLines += lnCount;
				}
			}
			if (len2 > 0) {
				int lnCount = getLineCount(lastRole, pos2);
				changedLines += lnCount;
				if (dRange.isConflict() && !dRange.isPseudoConflict()) {
					conflictLines += lnCount;
				}
			}
		}

		// build the summary items
		DiffSummaryItem blockItem = new DiffSummaryItem();
		blockItem.setName(Msg.TextDiffSummary_blocks);
		// For example, 5 non-same ranges with 1 added, 1 deleted and 1 conflict block leave 2
		// changed blocks.
		blockItem.setValue(Msg.DeltaKind_changed, changedBlocks - deletedBlocks - addedBlocks - conflictBlocks);
		blockItem.setValue(Msg.DeltaKind_added, addedBlocks);
		blockItem.setValue(Msg.DeltaKind_deleted, deletedBlocks);
		// Same blocks are all ranges minus the non-same ones counted in changedBlocks.
		blockItem.setValue(Msg.DeltaKind_same, (dRanges.size() - changedBlocks));

		DiffSummaryItem lineItem = new DiffSummaryItem();
		lineItem.setName(Msg.TextDiffSummary_lines);
		// Conflict lines are taken out of changed lines; only three-way mode shows them in a
		// column of their own.
		lineItem.setValue(Msg.DeltaKind_changed, changedLines - conflictLines);
		lineItem.setValue(Msg.DeltaKind_added, addedLines);
		lineItem.setValue(Msg.DeltaKind_deleted, deletedLines);
		lineItem.setValue(Msg.DeltaKind_same, sameLnCount);

		if (threeWay) {
			blockItem.setValue(Msg.DeltaKind_conflicting, conflictBlocks);
			lineItem.setValue(Msg.DeltaKind_conflicting, conflictLines);
		}

		addItem(blockItem);
		addItem(lineItem);

		setDescription(UIMsg.CompareSummary_description);
		setTitle(Msg.TextDiffSummary_title);
	}

	private int getLineCount(Role role, Position pos) {
		// Only the y part of the range, the line count, is used; a null position or missing
		// document counts as 0.
		return tdModel.deltaDoc().lineRangeFromPosition(role, pos).y;
	}
}
