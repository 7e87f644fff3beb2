/*
 * Builds the left-side copy or move menu entry. It passes left=true, uses a "Copy" or "Move" key
 * prefix, and assigns the ONE ID and definition ID for index 0 or the TWO ones for any other
 * index.
 */
package com.garmedor.ui.actions;

import com.garmedor.ui.MergeViewer;

import java.util.ResourceBundle;

public class CopyFromMenuLeftAction extends CopyFromMenuAction {

	public CopyFromMenuLeftAction(ResourceBundle bundle, int index,
			MergeViewer mergeViewer, boolean move) {
		// The bundle key prefix becomes "MoveFromMenuLeftAction." or "CopyFromMenuLeftAction."
		// depending on move.
		super(bundle, (move ? "Move" : "Copy") + "FromMenuLeftAction.", index,
				mergeViewer, true, move);
		String id;
		if (move) {
			id = index == 0 ? ActionIds.MOVE_FROM_MENU_LEFT_ONE
					: ActionIds.MOVE_FROM_MENU_LEFT_TWO;
		} else {
			id = index == 0 ? ActionIds.COPY_FROM_MENU_LEFT_ONE
					: ActionIds.COPY_FROM_MENU_LEFT_TWO;
		}
		setId(id);
		String definitionId;
		if (move) {
			definitionId = index == 0 ? "com.garmedor.ui.edit.moveFromMenuLeftOne" : "com.garmedor.ui.edit.moveFromMenuLeftTwo";
		} else {
			definitionId = index == 0 ? "com.garmedor.ui.edit.copyFromMenuLeftOne" : "com.garmedor.ui.edit.copyFromMenuLeftTwo";
		}
		setActionDefinitionId(definitionId);
	}

}
