/*
 * A menu action for one stored session. Its label numbers the session and shows the shortened URIs
 * of the session's sides. Running it asks App's mvcBoss to create an MVC for that session. The
 * threeWay flag given at construction decides whether the ancestor URI appears between the first
 * and second ones. The label is built once, in the constructor.
 */
package com.garmedor.ui.actions;

import com.garmedor.App;
import com.garmedor.Role;
import com.garmedor.sessions.ISession;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.UiUtil;
import com.norvabex.StringUtil;
import com.norvabex.util.IDisposable;

import org.eclipse.jface.action.Action;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Control;

public class SessionAction extends Action implements IDisposable
{
   //***************************************************************************
   //* Static Method
   //*

   public static String getText(ISession   session,
                                Role       role,
                                Control    control)
   {
      // Ellipsizes the URI held for the given role, measuring it against the control, with 330 as
      // the limit passed to StringUtil.ellipsize.
      return StringUtil.ellipsize(session.uriInfo(role).uri(), control, 330);
   }

   //***************************************************************************
   //* Fields
   //*

   private final String SEPARATOR = "   <-->   ";

   private ISession session;
   private boolean  threeWay;

   //***************************************************************************
   //* Constructors
   //*

   public SessionAction(ISession session,
                        int      sessionIx,
                        boolean  threeWay)
   {
      this.session  = session;
      this.threeWay = threeWay;
      // sessionIx is zero-based, so index 0 is shown as entry 1.
      setText(NLS.bind(UIMsg.MenuCombo_menuItem, sessionIx + 1, constructText()));
   }

   //***************************************************************************
   //* Instance Method
   //*

   private String constructText()
   {
      // The URI texts are measured against the active window's shell.
      Control control        =   UiUtil.getActiveWindowShell().getShell();
      String ancestorText    =   "";

      if (threeWay)
      {
         // The ancestor text and the second separator are added only in three-way, giving
         // "first <--> ancestor <--> second".
         ancestorText = getText(session, Role.ANCESTOR, control) + SEPARATOR;
      }

      return getText(session, Role.FIRST , control) +
             SEPARATOR +
             ancestorText +
             getText(session, Role.SECOND, control);
   }

   @Override
   public void dispose()
   {
      // Releases the session reference held since construction.
      this.session = null;
   }

   @Override
   public void run()
   {
      // The session given at construction is passed on unchanged to createMvc.
      App.instance().mvcBoss().createMvc(session);
   }
}
