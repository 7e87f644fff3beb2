/*
 * Builds the right-side copy or move menu entry. It passes left=false, uses a "Copy" or "Move" key
 * prefix, and assigns the ONE ID and definition ID for index 0 or the TWO ones for any other
 * index.
 */
package com.garmedor.ui.actions;

import com.garmedor.ui.MergeViewer;

import java.util.ResourceBundle;

public class CopyFromMenuRightAction extends CopyFromMenuAction {

	public CopyFromMenuRightAction(ResourceBundle bundle, int index,
			MergeViewer mergeViewer, boolean move) {
		// Passing false as left makes the source FIRST/SECOND rules in CopyFromMenuAction apply to
		// the right side.
		super(bundle, (move ? "Move" : "Copy") + "FromMenuRightAction.",
				index, mergeViewer, false, move);
		String id;
		if (move) {
			id = index == 0 ? ActionIds.MOVE_FROM_MENU_RIGHT_ONE
					: ActionIds.MOVE_FROM_MENU_RIGHT_TWO;
		} else {
			id = index == 0 ? ActionIds.COPY_FROM_MENU_RIGHT_ONE
					: ActionIds.COPY_FROM_MENU_RIGHT_TWO;
		}
		setId(id);
		String definitionId;
		if (move) {
			definitionId = index == 0 ? "com.garmedor.ui.edit.moveFromMenuRightOne" : "com.garmedor.ui.edit.moveFromMenuRightTwo";
		} else {
			definitionId = index == 0 ? "com.garmedor.ui.edit.copyFromMenuRightOne" : "com.garmedor.ui.edit.copyFromMenuRightTwo";
		}
		setActionDefinitionId(definitionId);
	}

}
