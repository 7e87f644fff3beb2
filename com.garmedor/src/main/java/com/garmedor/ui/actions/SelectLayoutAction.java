/*
 * Drop-down toolbar action that lets the user pick a compare layout and shows the icon of the
 * current one. The menu offers the two-way vertical action, and also the three-way vertical action
 * when that capability is presented. Each menu action gets onProperty, so checking one swaps this
 * action's image. On a part change the action is enabled only for parts with a delta view. Its
 * image is then picked from the view's way count and orientation, taken from the retarget action's
 * handler. When there is no handler, a newly built layout action of the matching class supplies
 * it.
 */
package com.garmedor.ui.actions;

import com.garmedor.Capability;
import com.garmedor.ImageCache;
import com.garmedor.ImageConst;
import com.garmedor.Msg;
import com.garmedor.interfaces.IIcon32Provider;
import com.garmedor.ui.DeltaView;
import com.norvabex.util.OS;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.RetargetAction;

public class SelectLayoutAction extends DropdownMenuAction {

	/**
	 * Looks up layout actions by id; the getAction helper and getMenuActions both go through it.
	 */
	private IActionAccessor actionAccessor;

	private IPropertyChangeListener onProperty = new IPropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent event) {
			String property = event.getProperty();
			// Only CHECKED changes matter; the event source is the menu action whose check state
			// changed.
			if (property.equals(IAction.CHECKED)) {
				updateImage((IAction) event.getSource());
			}
		};
	};

	public SelectLayoutAction(ResourceBundle rb, IWorkbenchWindow window, IActionAccessor actionAccessor) {
		super(rb, "SelectLayoutAction.", window);
		this.actionAccessor = actionAccessor;
		setImageDescriptor(ImageCache.getImageDescriptor(ImageConst.SWITCH_2WAY_VERTICAL_32()));
		if (!OS.OSX) {
			setDisabledImageDescriptor(ImageCache.getImageDescriptor(ImageConst.SWITCH_2WAY_VERTICAL_32_DL()));
		}
		setId("switchLayout");
	}

	/**
	 * With getHandler false the registered action is returned as is. With true it is cast to
	 * RetargetAction, so the accessor must hold a RetargetAction under these ids. Its handler is
	 * preferred, and a new instance of the matching class serves when there is none. That instance
	 * is only used to read image descriptors.
	 */
	private IAction getAction(String actionId, boolean getHandler) {
		IAction action = actionAccessor.getAction(actionId);
		if (!getHandler)
			return action;

		IAction handler = ((RetargetAction) action).getActionHandler();
		if (handler != null)
			return handler;

		ResourceBundle statRB = Msg.constructedKeyBundle();

		if (actionId.equals("compare2WayVertical"))
			return new Compare2WayVerticalAction(statRB, null);

		if (actionId.equals("compare2WayHorizontal"))
			return new Compare2WayHorizontalAction(statRB, null);

		if (actionId.equals("compare3WayVertical"))
			return new Compare3WayVerticalAction(statRB, null);

		if (actionId.equals("compare3WayHorizontal"))
			return new Compare3WayHorizontalAction(statRB, null);

		if (actionId.equals("compare3WayMixed"))
			return new Compare3WayMixedAction(statRB, null);

		// Reached only for an id none of the five branches matches; with assertions enabled this
		// throws AssertionError.
		assert (false);
		return null;
	}

	private ImageDescriptor getImageDescriptor(IAction action) {

		// A RetargetAction is unwrapped to its handler first. If that handler has no
		// getImage32Descriptor, the wrapper's own descriptor is used.
		IAction handler = action instanceof RetargetAction ? ((RetargetAction) action).getActionHandler() : action;

		if (handler instanceof IIcon32Provider) {
			return ((IIcon32Provider) handler).getImage32Descriptor();
		} else {
			return action.getImageDescriptor();
		}
	}

	@Override
	protected List<IAction> getMenuActions() {

		// Capacity two matches the most entries added below.
		List<IAction> actions = new ArrayList<IAction>(2);

		IAction action = actionAccessor.getAction("compare2WayVertical");
		if (action != null) {
			action.addPropertyChangeListener(onProperty);
			actions.add(action);
		}

		action = actionAccessor.getAction("compare3WayVertical");
		// The three-way entry is listed only when Capability.THREE_WAY is presented, even if the
		// accessor has the action.
		if (action != null && Capability.THREE_WAY.isPresented()) {
			action.addPropertyChangeListener(onProperty);
			actions.add(action);
		}

		return actions;
	}

	@Override
	public void runWithEvent(Event event) {
		// Clicking the button opens the menu instead of running a layout itself.
		dropdownMenu(event);
	}

	@Override
	public void partActivated(IWorkbenchPart part) {
		super.partActivated(part);
		// updateImage ignores a null or unchecked action, so the image stays unchanged when
		// nothing is checked.
		updateImage(getCheckedAction());
	}

	private void updateImage(IAction action) {
		if (action != null && action.isChecked()) {
			setImageDescriptor(getImageDescriptor(action));
			setDisabledImageDescriptor(action.getDisabledImageDescriptor());
		}

	}

	@Override
	protected void workbenchPartChanged(IWorkbenchPart newPart, IWorkbenchPart oldPart) {
		super.workbenchPartChanged(newPart, oldPart);

		if (newPart != null) {
			DeltaView dView = getDiffView(newPart);
			// A part without a delta view disables the action and returns, leaving the previous
			// image in place.
			setEnabled(dView != null);

			if (dView == null)
				return;

			IAction action;

			// A two-way view gets the vertical layout if isOrientation(SWT.VERTICAL) holds, and
			// horizontal otherwise. For example, a two-way view failing the vertical test gets
			// compare2WayHorizontal's image.
			if (!dView.isThreeWay()) {
				// Check for Horizontal or Vertical orientation
				if (dView.isOrientation(SWT.VERTICAL)) {
					action = getAction("compare2WayVertical", true);
				} else {
					action = getAction("compare2WayHorizontal", true);
				}
			}

			else {
				// Check for Mixed Horizontal and Vertical
				if (dView.isOrientation(SWT.HORIZONTAL | SWT.VERTICAL)) {
					action = getAction("compare3WayMixed", true);
				}
				// Check for Vertical or Horizontal
				else if (dView.isOrientation(SWT.VERTICAL)) {
					action = getAction("compare3WayVertical", true);
				} else {
					action = getAction("compare3WayHorizontal", true);
				}
			}
			setImageDescriptor(getImageDescriptor(action));
			setDisabledImageDescriptor(action.getDisabledImageDescriptor());
		}
	}
}
