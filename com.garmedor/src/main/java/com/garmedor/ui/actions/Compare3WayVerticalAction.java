/*
 * Radio action that switches a DeltaView to a three-way, vertical layout. It is a LicensedAction
 * tied to the THREE_WAY editions. update enables it when licensed and when the input is not
 * working, with no document-type check, and marks it checked for a vertical three-way view.
 * dispose drops the view, after which run does nothing and update disables the action.
 */
package com.garmedor.ui.actions;

import com.garmedor.Capability;
import com.garmedor.ImageCache;
import com.garmedor.ImageConst;
import com.garmedor.interfaces.IIcon32Provider;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.ui.DeltaView;
import com.norvabex.util.IDisposable;
import com.norvabex.util.OS;

import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.ui.texteditor.IUpdate;

public class Compare3WayVerticalAction extends LicensedAction implements IUpdate, IIcon32Provider, IDisposable {

	private DeltaView dView;

	public Compare3WayVerticalAction(ResourceBundle bundle, DeltaView dView) {
		super(GarmeDorPlugin.getPluginId(), bundle, "Compare3WayVerticalAction.", IAction.AS_RADIO_BUTTON, Capability.THREE_WAY.editions());
		setId("compare3WayVertical");
		setActionDefinitionId("com.garmedor.ui.window.compare3WayVertical");
		this.dView = dView;
	}
	
	@Override
	public void dispose() {
		dView = null;
	}
	
	@Override
	public ImageDescriptor getImage32Descriptor() {
		return ImageCache.getImageDescriptor(ImageConst.SWITCH_3WAY_VERTICAL_32());
	}
	
	@Override
	public ImageDescriptor getDisabledImageDescriptor() {
		// When OS.OSX is false, a 32-pixel disabled icon is returned; otherwise the inherited one
		// is used.
		if(!OS.OSX)
			return ImageCache.getImageDescriptor(ImageConst.SWITCH_3WAY_VERTICAL_32_DL());
		return super.getDisabledImageDescriptor();
	}
	
	@Override
	public void run() {
		if(dView == null) return;
		if(isChecked()) {
			dView.getInput().setThreeWay(true);
			// Three-way is always turned on, but the orientation is set only when the view is not
			// already vertical.
			if(dView.getOrientation() != SWT.VERTICAL)
				dView.setOrientation(SWT.VERTICAL);
		}
	}

	@Override
	public void update() {
		if(dView == null) {
			setEnabled(false);
			return;
		}
		// An unlicensed edition or a working input disables the action, and in that case the
		// checked state is left unchanged.
		boolean enabled = isLicensed() && !dView.getInput().isWorking();
		if(enabled) setChecked(dView.isOrientation(SWT.VERTICAL) && dView.isThreeWay());
		setEnabled(enabled);		
	}
	
}
