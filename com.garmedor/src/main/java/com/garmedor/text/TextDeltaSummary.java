/*
 * Builds a summary of a text comparison for display, counting blocks and lines. The constructor
 * walks each delta range of the model once. It sorts every non-same range into added, deleted or
 * changed, and in three-way mode into conflicting as well, and adds up line counts taken through
 * getLineCount. It then stores two DeltaSummaryItem rows, one for blocks and one for lines, and
 * sets the title and description on the DeltaSummary base. The model is kept only so getLineCount
 * can reach its delta document.
 */
package com.garmedor.text;

import com.garmedor.Msg;
import com.garmedor.Relation;
import com.garmedor.differencer.range.DiffRange;
import com.garmedor.interfaces.ITextDeltaModel;
import com.garmedor.script.Role;
import com.garmedor.ui.DeltaSummary;
import com.garmedor.ui.DeltaSummaryItem;
import com.garmedor.ui.UIMsg;

import java.util.List;

import org.eclipse.jface.text.Position;

public class TextDeltaSummary extends DeltaSummary
{
  private ITextDeltaModel tdModel;


  public TextDeltaSummary(ITextDeltaModel tdModel)
  {
    // The threeWay flag read below comes from the base class, which receives this value, so it
    // decides which roles are first and last.
    super(tdModel.isThreeWay());
    int deletedBlocks = 0;
    int deletedLines = 0;
    int addedBlocks = 0;
    int addedLines = 0;
    int changedBlocks = 0;
    int changedLines = 0;
    int conflictBlocks = 0;
    int conflictLines = 0;
    this.tdModel = tdModel;
    List<DiffRange> dRanges = tdModel.getDeltas(true);
    Role firstRole = Relation.firstRole(threeWay);
    Role lastRole = Relation.lastRole(threeWay);
    int sameLnCount = 0;

    for (DiffRange dRange : dRanges)
    {
      if (dRange.isSame())
      {
        // Unchanged ranges count the lines of the last role only, so each shared line is counted
        // once, and these ranges add to no other tally.
        sameLnCount += getLineCount(lastRole, dRange.position(lastRole));
        continue;
      }
      // Counts every non-same range; the added, deleted and conflict counts are later subtracted
      // from it to leave purely changed blocks.
      changedBlocks++;

      Position pos1 = dRange.position(firstRole);
      // A missing position counts as zero length, which is how an empty side of an added or
      // deleted range is recognised.
      int length1 = (pos1 != null) ? pos1.length : 0;
      Position pos2 = dRange.position(lastRole);
      int length2 = (pos2 != null) ? pos2.length : 0;

      if (threeWay)
      {
        Position pos0 = dRange.position(Role.REF);
        if (dRange.isAdded())
        {
          addedBlocks++;

          if (length1 > 0)
          {
            addedLines += getLineCount(Role.ONE, pos1);
          }

          // For a pseudo-conflict only the ONE side's added lines are counted and the TWO side is
          // left out.
          if (length2 > 0 && !dRange.isPseudoConflict())
          {
            addedLines += getLineCount(Role.TWO, pos2);
          }
          continue;
        }

        if (dRange.isDeleted())
        {
          deletedBlocks++;
          deletedLines += getLineCount(Role.REF, pos0);
          continue;
        }

        if (dRange.isConflict())
        {
          // A conflict adds its REF lines to changedLines, and a real conflict adds them to
          // conflictLines too. There is no continue, so control falls through to the changed
          // section below, which adds the ONE and TWO lines to both totals in the same way.
          int aLineCount = getLineCount(Role.REF, pos0);
          changedLines += aLineCount;

          if (!dRange.isPseudoConflict())
          {
            conflictBlocks++;
            conflictLines += aLineCount;
          }
        }
      }
      else
      {
        // for 2-way comparison, an added delta is when length1 = 0 and
        // a removed delta is when length2 = 0
        if (length1 == 0)
        {
          addedBlocks++;

          if (length2 > 0)
          {
            addedLines += getLineCount(lastRole, pos2);
          }
          continue;
        }

        if (length2 == 0)
        {
          deletedBlocks++;

          if (length1 > 0)
          {
            deletedLines += getLineCount(firstRole, pos1);
          }
          continue;
        }
      }

      // none of the above cases apply, so changed
      if (length1 > 0)
      {
        // Both sides of a changed range are counted, so replacing one line with one other line
        // adds 2 to changedLines.
        int firstLineCount = getLineCount(firstRole, pos1);
        changedLines += firstLineCount;

        if (dRange.isConflict() && !dRange.isPseudoConflict())
        {
          conflictLines += firstLineCount;
        }
      }

      if (length2 > 0)
      {
        int secondLineCount = getLineCount(lastRole, pos2);
        changedLines += secondLineCount;

        if (dRange.isConflict() && !dRange.isPseudoConflict())
        {
          conflictLines += secondLineCount;
        }
      }
    }

    DeltaSummaryItem blockItem = new DeltaSummaryItem();
    blockItem.setName(Msg.TextDiffSummary_blocks);
    // Example: 10 ranges with 3 same give 7 changedBlocks. With 2 added, 1 deleted and 1 conflict,
    // the changed value stored is 3. In two-way mode conflictBlocks stays 0.
    blockItem.setValue(Msg.DeltaKind_changed, changedBlocks - deletedBlocks - addedBlocks - conflictBlocks);
    blockItem.setValue(Msg.DeltaKind_added, addedBlocks);
    blockItem.setValue(Msg.DeltaKind_deleted, deletedBlocks);
    blockItem.setValue(Msg.DeltaKind_same, dRanges.size() - changedBlocks);

    DeltaSummaryItem lineItem = new DeltaSummaryItem();
    lineItem.setName(Msg.TextDiffSummary_lines);
    // A real conflict added the same counts to both totals, so subtracting leaves only lines
    // outside real conflicts.
    lineItem.setValue(Msg.DeltaKind_changed, changedLines - conflictLines);
    lineItem.setValue(Msg.DeltaKind_added, addedLines);
    lineItem.setValue(Msg.DeltaKind_deleted, deletedLines);
    lineItem.setValue(Msg.DeltaKind_same, sameLnCount);

    // The conflicting column is filled only for three-way comparisons.
    if (threeWay)
    {
      blockItem.setValue(Msg.DeltaKind_conflicting, conflictBlocks);
      lineItem.setValue(Msg.DeltaKind_conflicting, conflictLines);
    }

    addItem(blockItem);
    addItem(lineItem);
    setDescription(UIMsg.CompareSummary_description);
    setTitle(Msg.TextDiffSummary_title);
  }


  private int getLineCount(Role role, Position pos)
  {
    // Uses the y component of the line range that the delta document derives for this role and
    // position as the line count.
    return tdModel.deltaDoc().lineRangeFromPosition(role, pos).y;
  }
}
