/*
 * Radio action that switches a DeltaView to a two-way, vertical layout. run acts only while the
 * action is checked. update enables it whenever the view's input is not working and marks it
 * checked for a vertical view that is not three-way. dispose drops the view, after which run does
 * nothing and update disables the action.
 */
package com.garmedor.ui.actions;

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

public class Compare2WayVerticalAction extends ResourceAction implements IUpdate, IIcon32Provider, IDisposable {

	private DeltaView dView;

	public Compare2WayVerticalAction(ResourceBundle bundle, DeltaView dView) {
		super(GarmeDorPlugin.getPluginId(), bundle, "Compare2WayVerticalAction.", IAction.AS_RADIO_BUTTON);
		setId("compare2WayVertical");
		setActionDefinitionId("com.garmedor.ui.window.compare2WayVertical");
		this.dView = dView;
	}
	
	@Override
	public void dispose() {
		dView = null;
	}
	
	@Override
	public ImageDescriptor getImage32Descriptor() {
		return ImageCache.getImageDescriptor(ImageConst.SWITCH_2WAY_VERTICAL_32());
	}
	
	@Override
	public ImageDescriptor getDisabledImageDescriptor() {
		// When OS.OSX is false, a 32-pixel disabled icon is returned; otherwise the inherited one
		// is used.
		if(!OS.OSX)
			return ImageCache.getImageDescriptor(ImageConst.SWITCH_2WAY_VERTICAL_32_DL());
		return super.getDisabledImageDescriptor();
	}
	
	@Override
	public void run() {
		if(dView == null) return;
		if(isChecked()) {
			dView.getInput().setThreeWay(false);
			// Three-way is always switched off, but setOrientation is called only when the view is
			// not already vertical.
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
		boolean enabled = !dView.getInput().isWorking();
		// Unlike the horizontal variants, this one has no FOLDER or XML check, so vertical two-way
		// stays available for every document type.
		if(enabled) setChecked(dView.isOrientation(SWT.VERTICAL) && !dView.isThreeWay());
		setEnabled(enabled);		
	}

}
