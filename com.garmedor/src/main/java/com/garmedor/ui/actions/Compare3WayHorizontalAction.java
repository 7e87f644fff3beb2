/*
 * Radio action that switches a DeltaView to a three-way, horizontal layout. It is a LicensedAction
 * tied to the editions of the THREE_WAY capability. update enables it only when licensed, when the
 * input is not working, and when the document type is neither FOLDER nor XML. It is checked only
 * for a horizontal three-way view. dispose drops the view, after which run does nothing and update
 * disables the action.
 */
package com.garmedor.ui.actions;

import com.garmedor.Capability;
import com.garmedor.DocType;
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

public class Compare3WayHorizontalAction extends LicensedAction implements IUpdate, IIcon32Provider, IDisposable {

	private DeltaView dView;

	public Compare3WayHorizontalAction(ResourceBundle bundle, DeltaView dView) {
		super(GarmeDorPlugin.getPluginId(), bundle, "Compare3WayHorizontalAction.", IAction.AS_RADIO_BUTTON, Capability.THREE_WAY.editions());
		setId("compare3WayHorizontal");
		setActionDefinitionId("com.garmedor.ui.window.compare3WayHorizontal");
		this.dView = dView;
	}
	
	@Override
	public ImageDescriptor getImage32Descriptor() {
		return ImageCache.getImageDescriptor(ImageConst.SWITCH_3WAY_HORIZONTAL_32());
	}
	
	@Override
	public ImageDescriptor getDisabledImageDescriptor() {
		// When OS.OSX is false, a 32-pixel disabled icon is returned; otherwise the inherited one
		// is used.
		if(!OS.OSX)
			return ImageCache.getImageDescriptor(ImageConst.SWITCH_3WAY_HORIZONTAL_32_DL());
		return super.getDisabledImageDescriptor();
	}
	
	@Override
	public void run() {
		if(dView == null) return;
		// Only a checked run acts: it turns three-way on first and then sets horizontal
		// orientation.
		if(isChecked()) {
			dView.getInput().setThreeWay(true);
			dView.setOrientation(SWT.HORIZONTAL);
		}
	}
	
	@Override
	public void dispose() {
		dView = null;
	}
	
	@Override
	public void update() {
		if(dView == null) {
			setEnabled(false);
			return;
		}
		// isLicensed is checked first, so an unlicensed edition disables the action without asking
		// the view for its state.
		boolean enabled = isLicensed() && !dView.getInput().isWorking();
		if(enabled) {
			DocType dt = dView.docType();
			enabled = (dt != DocType.FOLDER && dt != DocType.XML);
		}
		// The checked state is refreshed only while the action is enabled. A horizontal two-way
		// view gives unchecked because isThreeWay is false.
		if(enabled) setChecked(dView.isOrientation(SWT.HORIZONTAL) && dView.isThreeWay());
		setEnabled(enabled);
	}

}
