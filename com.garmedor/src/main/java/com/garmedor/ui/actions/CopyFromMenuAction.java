/*
 * Models one menu entry that copies or moves content from the merge viewer's source role to one of
 * its possible destinations. The source comes from the viewer's focus in three-way mode, or from
 * the fixed side otherwise. The index picks the destination from
 * CopyFromAction.getPossibleDestinations. update sets the enabled state from the side, the mode
 * and the viewer's canCopyFrom check. runWithEvent hands the copy to the viewer's controller. The
 * constructor registers a listener that keeps the enabled state current on selection and disposes
 * the action when the viewer's control is disposed.
 */
package com.garmedor.ui.actions;

import com.garmedor.InputType;
import com.garmedor.PrefHelper;
import com.garmedor.PrefKey;
import com.garmedor.Role;
import com.garmedor.interfaces.IReplaceable;
import com.garmedor.ui.MergeViewer;
import com.garmedor.ui.UIMessages;
import com.norvabex.ui.swt.KeyUtil;

import java.util.ResourceBundle;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.texteditor.IUpdate;

public abstract class CopyFromMenuAction extends MenuAction implements IUpdate {

	/**
	 * For tool and menu items, it returns true only when the confirm-replace preference is off or
	 * MOD2 is held, after rewriting stateMask from KeyUtil. It returns false for a Tree and true
	 * for any other widget.
	 */
	public static boolean shouldConfirmReplace(Event event) {
		boolean result = true;
		if (event.widget instanceof ToolItem || event.widget instanceof MenuItem) {
			event.stateMask = KeyUtil.getModifier(event.widget, true);
			boolean confirm = PrefHelper.getGlobalPrefs()
					.getBoolean(PrefKey.D_CONFIRM_REPLACE.toString());
			boolean override = KeyUtil.hasMask(event, SWT.MOD2);
			result = !confirm || override;
		} else if (event.widget instanceof Tree) {
			result = false;
		}

		return result;
	}

	private boolean left;
	private final CopyFromMenuActionListener listener = new CopyFromMenuActionListener(
			this);

	protected final boolean move;

	public CopyFromMenuAction(ResourceBundle bundle, String prefix, int index,
			MergeViewer mergeViewer, boolean left, boolean move) {
		// The constant 26 is passed through to MenuAction unchanged.
		super(bundle, prefix, index, 26, mergeViewer);

		this.left = left;
		this.move = move;

		Control control = mergeViewer.getControl();
		control.addListener(SWT.Dispose, listener);
		mergeViewer.addSelectionChangedListener(listener);
	}

	/**
	 * Assumes a viewer is set. The control listener is removed only while the control still
	 * exists, since this also runs from that control's own Dispose event.
	 */
	public void dispose() {
		Viewer mergeViewer = getViewer();
		mergeViewer.removeSelectionChangedListener(listener);
		Control control = mergeViewer.getControl();
		if (control != null && !control.isDisposed()) {
			control.removeListener(SWT.Dispose, listener);
		}
	}

	/**
	 * Uses this side's destinations, or the opposite side's when this side's list is empty. index
	 * must be below that list's length.
	 */
	protected Role getDestination() {
		Role source = getSource();
		Role[] destinations = CopyFromAction.getPossibleDestinations(source,
				left);
		if (destinations.length > 0) {
			return destinations[index];
		}
		destinations = CopyFromAction.getPossibleDestinations(source, !left);
		return destinations[index];
	}

	/**
	 * For a non-ancestor source, a destination equal to this side's own role is shown as the
	 * opposite role. For example, with left=true a FIRST destination displays as SECOND.
	 */
	public Role getDisplayDestination() {
		Role dest = getDestination();
		if (getSource() == Role.ANCESTOR) {
			return dest;
		}
		Role expectedDest = left ? Role.FIRST : Role.SECOND;
		if (dest == expectedDest) {
			return left ? Role.SECOND : Role.FIRST;
		} else {
			return dest;
		}
	}

	/**
	 * Mirrors getDisplayDestination. With left=true, a SECOND source displays as FIRST, and any
	 * other source shows unchanged.
	 */
	public Role getDisplaySource() {
		Role src = getSource();
		Role expectedSrc = left ? Role.SECOND : Role.FIRST;
		if (src == expectedSrc) {
			return left ? Role.FIRST : Role.SECOND;
		} else {
			return src;
		}
	}

	@Override
	public Role getSource() {
		MergeViewer mergeViewer = getViewer();
		// Returns null without a viewer. In three-way mode the source is the focused role; in
		// two-way mode it is FIRST for left and SECOND for right.
		return mergeViewer == null ? null : mergeViewer.isThreeWay() ? mergeViewer
				.getFocusRole() : left ? Role.FIRST : Role.SECOND;
	}

	@Override
	public String getText() {
		MergeViewer mergeViewer = getViewer();
		// Without input or a displayable role pair, the plain bundle label is used.
		if (mergeViewer.getInput() == null || getDisplaySource() == null
				|| getDisplayDestination() == null) {
			return super.getText();
		}

		// The "contents" labels are chosen when the first triad's input is TEXT; otherwise the
		// "selected" labels are used.
		boolean textCompare = mergeViewer.getCompositeInput().triadType(0) == InputType.TEXT;

		String msgKey;
		if (move) {
			msgKey = textCompare ? UIMessages.MoveFromAction_contents_menuItem_label
					: UIMessages.MoveFromAction_selected_menuItem_label;
		} else {
			msgKey = textCompare ? UIMessages.CopyFromAction_contents_menuItem_label
					: UIMessages.CopyFromAction_selected_menuItem_label;
		}

		String src = getDisplaySource().displayName();
		String dest = getDisplayDestination().displayName();

		return NLS.bind(msgKey, src, dest);
	}

	@Override
	public void runWithEvent(final Event event) {
		MergeViewer mergeViewer = getViewer();
		// Confirmation is decided lazily: shouldConfirmReplace reads the event only when the
		// controller asks.
		mergeViewer.getController().copyFrom(getSource(), getDestination(),
				move, new IReplaceable() {

					@Override
					public boolean shouldConfirm() {
						return shouldConfirmReplace(event);
					}
				});
	}

	@Override
	public void update() {
		boolean enabled = false;
		Role source = getSource();

		// With no source the action stays disabled.
		if (source != null) {
			MergeViewer mergeViewer = getViewer();
			boolean threeWay = mergeViewer.isThreeWay();
			Role dest = getDestination();
			// Cases, with left=true: copying FIRST to ANCESTOR is allowed only in three-way mode.
			// From ANCESTOR, only SECOND is a valid destination. Any other three-way source must
			// be FIRST. Two-way mode allows all cases.
			if (dest == Role.ANCESTOR
					&& source == (left ? Role.FIRST : Role.SECOND)) {
				enabled = threeWay;
			} else if (threeWay && source == Role.ANCESTOR) {
				enabled = dest == (left ? Role.SECOND : Role.FIRST);
			} else if (threeWay) {
				enabled = source == (left ? Role.FIRST : Role.SECOND);
			} else {
				enabled = true;
			}
			// In three-way mode the viewer's canCopyFrom has the final say.
			if (threeWay) {
				enabled = enabled
						&& mergeViewer.canCopyFrom(move, source, dest);
			}
		}

		setEnabled(enabled);
	}

}
