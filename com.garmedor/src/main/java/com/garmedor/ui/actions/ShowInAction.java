/*
 * Opens the folder that holds the focused document of a given delta view, using the operating
 * system's default program for its parent URI. Label and tooltip keys carry OS.resourceSuffix(),
 * so each platform can word them differently.
 */
package com.garmedor.ui.actions;

import com.garmedor.ImageCache;
import com.garmedor.ImageConst;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.resources.IResource;
import com.garmedor.ui.DeltaView;
import com.garmedor.ui.UIMsg;
import com.norvabex.util.OS;

import java.util.ResourceBundle;

import org.eclipse.swt.program.Program;

public class ShowInAction extends ResourceAction {

	private DeltaView dView;

	public ShowInAction(DeltaView viewer, ResourceBundle bundle) {
		super(GarmeDorPlugin.getPluginId(), bundle, "ShowInAction.", 1);
		dView = viewer;

		// The keys are built at run time, for example "ShowInAction.label." plus the suffix, so
		// the bundle needs one entry per suffix.
		setText(UIMsg.constructedKeyBundle().getString("ShowInAction.label." + OS.resourceSuffix()));
		setToolTipText(UIMsg.constructedKeyBundle().getString("ShowInAction.tooltip." + OS.resourceSuffix()));

		if (canHaveImage()) {
			setImageDescriptor(ImageCache.getImageDescriptor(ImageConst.SHOW_IN()));
			setDisabledImageDescriptor(ImageCache.getImageDescriptor(ImageConst.SHOW_IN_DL()));
		}
		setId("showIn");
	}

	@Override
	public void dispose() {
		// run reads dView, so the action is usable only before dispose.
		dView = null;
	}

	@Override
	public void run() {
		// Open the folder containing the focused document's resource
		IResource resource = dView.getInput().doc(0, dView.getFocusRole()).resource();
		// Program.launch hands the URI to the platform's default handler instead of opening
		// anything inside the workbench.
		Program.launch(resource.getParentUri());
	}
}
