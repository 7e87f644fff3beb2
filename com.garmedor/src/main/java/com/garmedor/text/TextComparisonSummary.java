/*
 * Builds a block and line summary of a text comparison from the position diffs of the tree's root
 * node. One pass over the diffs sorts each change diff into added, deleted or changed, and in
 * three-way mode also conflicting, adding block counts and line counts as it goes. A second pass
 * sums the lines of the unchanged diffs. Both totals then fill a blocks item and a lines item, and
 * the title and a two-way or three-way description are set.
 */
package com.garmedor.text;

import com.garmedor.IMergeTree;
import com.garmedor.Messages;
import com.garmedor.Role;
import com.garmedor.rangedifferencer.IPositionDiffProvider;
import com.garmedor.rangedifferencer.PositionDiff;
import com.garmedor.ui.ComparisonSummary;
import com.garmedor.ui.ComparisonSummaryItem;
import com.garmedor.ui.UIMessages;
import com.norvabex.AdaptableHelper;

import org.eclipse.jface.text.Position;

public class TextComparisonSummary extends ComparisonSummary
{
  /**
   * Takes the y of the line range that DocumentHelper computes for the position in that role's
   * document as the line count.
   */
  private static int lineCount(IPositionDiffProvider manager, Role role, Position pos)
  {
    return DocumentHelper.getLineRange(manager.getDocument(role), pos).y;
  }

  public TextComparisonSummary(IMergeTree tree)
  {
    // The superclass stores the three-way flag that the classification below reads as threeWay.
    super(tree.threeWay());
    
    IPositionDiffProvider manager = (IPositionDiffProvider)AdaptableHelper.getAdapter(tree.rootNode(),
      IPositionDiffProvider.class);
    
    PositionDiff[] diffs = manager.getDiffs();
    
    // A null diff array counts as zero diffs, so both passes are skipped and every value stays
    // zero.
    int diffCount = diffs != null ? diffs.length : 0;
    
    int deletedBlockCount = 0;
    int deletedLineCount = 0;
    int addedBlockCount = 0;
    int addedLineCount = 0;
    
    int changedBlockCount = 0;
    int changedLineCount = 0;
    
    int conflictingBlockCount = 0;
    int conflictingLineCount = 0;
    
    if (diffCount > 0)
    {
      for (PositionDiff diff : diffs)
      {
        // Diffs that are not changes are skipped here and counted as same lines in the second
        // pass.
        if (manager.isChange(diff))
        {
          ++changedBlockCount;
        }
        else
        {
          continue;
        }

        Position firstPos = diff.getPosition(Role.FIRST);
        // A missing position counts as length zero, so that side is treated as empty.
        int firstLength = firstPos != null ? firstPos.length : 0;
        
        Position secondPos = diff.getPosition(Role.SECOND);
        int secondLength = secondPos != null ? secondPos.length : 0;

        // Bits 0xc hold the direction (4, 8, or 12 for both); bit 0x10 flags a conflict that is not a real one.
        int typeAndRelation = diff.getTypeAndDirection();
        int diffType = typeAndRelation & 0xc;

        // In three-way mode the ancestor length decides between added and deleted. For example, a
        // diff with direction 4 and an empty ancestor range counts as added.
        if (threeWay)
        {
          Position ancestorPos = diff.getPosition(Role.ANCESTOR);
          int ancestorLength = ancestorPos != null ? ancestorPos.length : 0;
  
          // Added vs Deleted analysis
          //
          if (ancestorLength == 0 &&
            (diffType != 12 || (typeAndRelation & 0x10) == 0x10))
          {
            ++addedBlockCount;

            if (firstLength > 0)
            {
              addedLineCount += lineCount(manager, Role.FIRST, firstPos);
            }

            // When the 0x10 flag is set, only the first side's lines count toward added lines.
            if (secondLength > 0 && ((typeAndRelation & 0x10) == 0))
            {
              addedLineCount += lineCount(manager, Role.SECOND, secondPos);
            }

            continue;
          }
          else if (diffType == 4 && firstLength == 0 ||
            diffType == 8 && secondLength == 0 ||
            (firstLength == 0 && secondLength == 0))
          {
            // A deletion is a side in the diff's direction that is empty, or both sides empty. Its
            // lines are measured in the ancestor.
            ++deletedBlockCount;
            deletedLineCount += lineCount(manager, Role.ANCESTOR, ancestorPos);
            
            continue;
          }
          else if (diffType == 12)
          {
            // Ancestor lines count once here. Because there is no continue, the first-side and
            // second-side lines below are added as well.
            int lineCount = lineCount(manager, Role.ANCESTOR, ancestorPos);
            changedLineCount += lineCount;
            
            if ((typeAndRelation & 0x10) == 0)
            {
              ++conflictingBlockCount;
              conflictingLineCount += lineCount;
            }
          }
        }
        else
        {
          // In two-way mode an empty first side is an addition, so a diff with both sides empty
          // also counts as added.
          if (firstLength == 0)
          {
            ++addedBlockCount;
            if (secondLength > 0)
            {
              addedLineCount += lineCount(manager, Role.SECOND, secondPos);
            }
            continue;
          }
          else if (secondLength == 0)
          {
            ++deletedBlockCount;
            if (firstLength > 0)
            {
              deletedLineCount += lineCount(manager, Role.FIRST, firstPos);
            }
            continue;
          }
        }
        
        // Reached by three-way changes that are neither added nor deleted, and by two-way diffs
        // with both sides non-empty.
        if (firstLength > 0)
        {
          int lineCount = lineCount(manager, Role.FIRST, firstPos);

          changedLineCount += lineCount;
          
          if (diffType == 12 &&
            (typeAndRelation & 0x10) == 0)
          {
            conflictingLineCount += lineCount;
          }
        }
        
        if (secondLength > 0)
        {
          int lineCount = lineCount(manager, Role.SECOND, secondPos);

          changedLineCount += lineCount;
          
          if (diffType == 12 &&
            (typeAndRelation & 0x10) == 0)
          {
            conflictingLineCount += lineCount;
          }
        }
      }
    }

    int sameLineCount = 0;

    if (diffCount > 0)
    {
      // Unchanged lines are measured only in the second document.
      Role role = Role.SECOND;
        
      for (PositionDiff diff : diffs)
      {
        if (!manager.isChange(diff))
        {
          sameLineCount += lineCount(manager, role, diff.getPosition(role));
        }
      }
    }

    ComparisonSummaryItem blocksItem = new ComparisonSummaryItem();
    blocksItem.setName(Messages.TextComparisonSummary_blocks);
    // Different blocks are the changes left after added, deleted and conflicting blocks are
    // removed. For example, 10 changes with 2 added, 1 deleted and 3 conflicting give 4.
    blocksItem.setValue(DIFFERENT, changedBlockCount - deletedBlockCount - addedBlockCount - conflictingBlockCount);
    blocksItem.setValue(ADDED, addedBlockCount);    
    blocksItem.setValue(DELETED, deletedBlockCount);
    blocksItem.setValue(SAME, diffCount - changedBlockCount);
    
    ComparisonSummaryItem linesItem = new ComparisonSummaryItem();
    linesItem.setName(Messages.TextComparisonSummary_lines);
    // Conflicting lines are removed from the different lines so that no line counts twice.
    linesItem.setValue(DIFFERENT, changedLineCount - conflictingLineCount);
    linesItem.setValue(ADDED, addedLineCount);
    linesItem.setValue(DELETED, deletedLineCount);
    linesItem.setValue(SAME, sameLineCount);
    
    // Conflicting values are set only in three-way mode, where the counts can be non-zero.
    if (threeWay)
    {
      blocksItem.setValue(CONFLICTING, conflictingBlockCount);
      linesItem.setValue(CONFLICTING, conflictingLineCount);
    }
    
    addItem(blocksItem);
    addItem(linesItem);
    
    setDescription(isThreeWay() ? UIMessages.ComparisonSummary_threeWayDescription :
      UIMessages.ComparisonSummary_twoWayDescription);
    
    setTitle(Messages.TextComparisonSummary_title);
  }
}
