/*
 * An action that opens the OrganizeSessionsDialog with the shell of the workbench window given at
 * construction as its parent. The dialog is created anew on each run.
 */
package com.garmedor.ui.actions;

import com.garmedor.Msg;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.sessions.OrganizeSessionsDialog;

import org.eclipse.ui.IWorkbenchWindow;

public class OrganizeSessionsAction extends ResourceAction
{
   //***************************************************************************
   //* Fields
   //*

   private IWorkbenchWindow window;

   //***************************************************************************
   //* Constructors
   //*

   public OrganizeSessionsAction(IWorkbenchWindow window)
   {
      super(GarmeDorPlugin.getPluginId(), Msg.constructedKeyBundle(),
            "OrganizeSessionsAction.", 1);

      setId("organizeSessions");
      this.window = window;
   }

   //***************************************************************************
   //* Instance Method
   //*

   @Override
   public void run()
   {
      OrganizeSessionsDialog dialog = new OrganizeSessionsDialog(window.getShell());

      // The dialog is built fresh on every run, so no dialog state carries over from one opening
      // to the next.
      dialog.open();
   }
}
