/*
 * Radio action that switches a DeltaView to a two-way, horizontal layout. run changes the view
 * only while the action is checked. update, called through IUpdate, enables it only while the
 * view's input is not working and the document type is neither FOLDER nor XML, and it syncs the
 * checked state with the view. After dispose drops the view, run does nothing and update disables
 * the action.
 */
package com.garmedor.ui.actions;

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

public class Compare2WayHorizontalAction extends ResourceAction implements IUpdate, IIcon32Provider, IDisposable {
		
	private DeltaView dView;
	
	public Compare2WayHorizontalAction(ResourceBundle bundle, DeltaView dView) {
		super(GarmeDorPlugin.getPluginId(), bundle, "Compare2WayHorizontalAction.", IAction.AS_RADIO_BUTTON);
		setId("compare2WayHorizontal");
		setActionDefinitionId("com.garmedor.ui.window.compare2WayHorizontal");
		this.dView = dView;
	}
	
	@Override
	public void dispose() {
		dView = null;
	}
	
	@Override
	public ImageDescriptor getImage32Descriptor() {
		return ImageCache.getImageDescriptor(ImageConst.SWITCH_2WAY_HORIZONTAL_32());
	}
	
	@Override
	public ImageDescriptor getDisabledImageDescriptor() {
		// When OS.OSX is false, a dedicated 32-pixel disabled icon is returned; otherwise the
		// inherited disabled image is used.
		if(!OS.OSX)
			return ImageCache.getImageDescriptor(ImageConst.SWITCH_2WAY_HORIZONTAL_32_DL());
		return super.getDisabledImageDescriptor();
	}
	
	@Override
	public void run() {
		if(dView == null) return;
		// Only a checked action changes the view. A run while unchecked leaves both the three-way
		// flag and the orientation alone.
		if(isChecked()) {
			dView.getInput().setThreeWay(false);
			dView.setOrientation(SWT.HORIZONTAL);
		}
	}

	@Override
	public void update() {
		if(dView == null) {
			setEnabled(false);
			return;
		}
		boolean enabled = !dView.getInput().isWorking();
		if(enabled) {
			DocType dt = dView.docType();
			enabled = (dt != DocType.FOLDER && dt != DocType.XML);
		}
		// The checked state is refreshed only while the action is enabled, so a disabled action
		// keeps its last checked value. For example, a vertical two-way view gives unchecked, and
		// a horizontal three-way view also gives unchecked.
		if(enabled) setChecked(dView.isOrientation(SWT.HORIZONTAL) && !dView.isThreeWay());
		setEnabled(enabled);
	}

}
