/*
 * Radio action that switches a DeltaView to a three-way layout whose orientation is the combined
 * SWT.HORIZONTAL | SWT.VERTICAL value. It is a LicensedAction tied to the THREE_WAY editions.
 * update enables it only when licensed, when the input is not working, and when the document type
 * is neither FOLDER nor XML. dispose drops the view, after which run does nothing and update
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

public class Compare3WayMixedAction extends LicensedAction implements IUpdate, IIcon32Provider, IDisposable {

	private DeltaView dView;

	public Compare3WayMixedAction(ResourceBundle bundle, DeltaView dView) {
		super(GarmeDorPlugin.getPluginId(), bundle, "Compare3WayMixedAction.", IAction.AS_RADIO_BUTTON, Capability.THREE_WAY.editions());
		setId("compare3WayMixed");
		setActionDefinitionId("com.garmedor.ui.window.compare3WayMixed");
		this.dView = dView;
	}
	
	@Override
	public void dispose() {
		dView = null;
	}
	
	@Override
	public ImageDescriptor getImage32Descriptor() {
		return ImageCache.getImageDescriptor(ImageConst.SWITCH_3WAY_MIXED_32());
	}
	
	@Override
	public ImageDescriptor getDisabledImageDescriptor() {
		// When OS.OSX is false, a 32-pixel disabled icon is returned; otherwise the inherited one
		// is used.
		if(!OS.OSX)
			return ImageCache.getImageDescriptor(ImageConst.SWITCH_3WAY_MIXED_32_DL());
		return super.getDisabledImageDescriptor();
	}
	
	@Override
	public void run() {
		if(dView == null) return;
		if(isChecked()) {
			dView.getInput().setThreeWay(true);
			// The orientation passed is both SWT bits OR-ed together, not a single direction. This
			// is what marks the layout as mixed.
			dView.setOrientation(SWT.HORIZONTAL | SWT.VERTICAL);		
		}
	}
	
	@Override
	public void update() {
		if(dView == null) {
			setEnabled(false);
			return;
		}
		// isLicensed comes first, so an unlicensed edition disables the action before the view is
		// queried.
		boolean enabled = isLicensed() && !dView.getInput().isWorking();
		if(enabled) {
			DocType dt = dView.docType();
			enabled = (dt != DocType.FOLDER && dt != DocType.XML);
		}
		// The action is checked only when the view reports the combined orientation with three-way
		// on. A plain horizontal or plain vertical three-way view gives unchecked.
		if(enabled) setChecked(dView.isOrientation(SWT.HORIZONTAL | SWT.VERTICAL) && dView.isThreeWay());
		setEnabled(enabled);
	}

}
