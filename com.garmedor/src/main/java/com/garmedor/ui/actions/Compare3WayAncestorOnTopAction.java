/*
 * A radio-style action that puts a DiffView into three-way comparison with the orientation value
 * 768 and keeps its own checked and enabled state in step with the view. run() changes the view
 * only when the action is checked. update() reads the view's orientation and three-way flag back
 * to set the check mark. The action also supplies a 32-pixel icon through IIcon32Provider.
 */
package com.garmedor.ui.actions;

import com.garmedor.AddonType;
import com.garmedor.DocType;
import com.garmedor.ImageCache;
import com.garmedor.ImageConst;
import com.garmedor.interfaces.IIcon32Provider;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.ui.DiffView;

import java.util.EnumSet;
import java.util.ResourceBundle;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.texteditor.IUpdate;

public class Compare3WayAncestorOnTopAction extends LicensedAction implements
      IUpdate, IIcon32Provider
{
   //***************************************************************************
   //* Fields
   //*

   private DiffView dView;

   //***************************************************************************
   //* Constructors
   //*

   public Compare3WayAncestorOnTopAction(ResourceBundle  bundle,
                                         DiffView        dView)
   {
      // The key prefix, the radio-button style and the add-on types TRIAL, PRO and ORO are handed
      // to LicensedAction.
      super(GarmeDorPlugin.getPluginId(), bundle,
            "Compare3WayAncestorOnTopAction.", AS_RADIO_BUTTON,
            EnumSet.of(AddonType.TRIAL, AddonType.PRO, AddonType.ORO));

      setId("compare3WayAncestorOnTop");
      setActionDefinitionId("com.garmedor.ui.window.compare3WayAncestorOnTop");
      this.dView = dView;
   }

   //***************************************************************************
   //* Instance Method
   //*

   @Override
   public ImageDescriptor getImage32Descriptor()
   {
      return ImageCache.getImageDescriptor(ImageConst.SWITCH_3WAY_ANCESTOR_ON_TOP_32);
   }

   @Override
   public void run()
   {
      // Three-way is switched on in the input before the orientation changes, and the status line
      // panels are refreshed last so they reflect both changes.
      if (isChecked())
      {
         dView.getInput().setThreeWay(true);
         dView.setOrientation(768);
         dView.controller().refreshStatusLinePanels();
      }
   }

   @Override
   public void update()
   {
      // The action is checked only when the orientation is 768 and the view is three-way at the
      // same time.
      setChecked(dView.isOrientation(768) &&
            dView.isThreeWay());

      if (isEnabled())
      {
         DocType docType = dView.triadType();

         // An enabled action is disabled for folder and XML triads.
         setEnabled(docType != DocType.FOLDER && docType != DocType.XML);
      }
   }
}
