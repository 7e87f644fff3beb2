/*
 * Defines a push action that shows a clear icon and a tooltip. When the class loads, it registers
 * the enabled and disabled clear images from the org.eclipse.ui plugin in the shared JFace image
 * registry, so every instance looks them up by key.
 */
package com.garmedor.ui.actions;

import com.garmedor.ui.UIMsg;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class ClearSearchAction extends Action {
	
	private static final String
		DCLEAR_ICON = "org.eclipse.ui.internal.dialogs.DCLEAR_ICON",
		CLEAR_ICON  = "org.eclipse.ui.internal.dialogs.CLEAR_ICON";
	
	static {
		// Each descriptor is stored only if it was found. If one is missing, its key stays
		// unregistered, and the constructor then gets null from getDescriptor for that image.
		ImageDescriptor id = AbstractUIPlugin.imageDescriptorFromPlugin("org.eclipse.ui", "$nl$/icons/full/etool16/clear_co.gif");
		if(id != null) JFaceResources.getImageRegistry().put(CLEAR_ICON, id);
		id = AbstractUIPlugin.imageDescriptorFromPlugin("org.eclipse.ui", "$nl$/icons/full/dtool16/clear_co.gif");
		if(id != null) JFaceResources.getImageRegistry().put(DCLEAR_ICON, id);
	}
	
	public ClearSearchAction() {
		setId("clearSearch");
		setToolTipText(UIMsg.TreeFilterManager_clearToolTip);
		setImageDescriptor(JFaceResources.getImageRegistry().getDescriptor(CLEAR_ICON));
		setDisabledImageDescriptor(JFaceResources.getImageRegistry().getDescriptor(DCLEAR_ICON));
	}

}
