/*
 * Keeps one UriChooser combo per role for a DeltaView in step with the view's input document.
 * createUriChoosers fills the role map, and installListeners then attaches four shared listeners
 * to every chooser. dispose detaches them before disposing and removing each chooser. update
 * copies each role's image and document from the input into its chooser. The listener callbacks
 * send user edits back to the app: a verify can veto a change when dirty documents are not saved,
 * a modify asks the view boss to show the document again, and a MOD1 selection moves the other
 * choosers to the same history index.
 */
package com.garmedor.ui;

import com.garmedor.App;
import com.garmedor.DocType;
import com.garmedor.Relation;
import com.garmedor.UriInfo;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDoc;
import com.garmedor.interfaces.IViewBoss;
import com.garmedor.script.Role;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;

/**
 * The boss of all combo boxes of the DeltaViewer.
 */
public class UriChooserBoss
{
   private final static String _PREFIX = UriChooserBoss.class.getName();
   
   /**
    * EnumMap iterates in Role declaration order. It is filled only by createUriChoosers, so
    * uriChooser returns null for any role that was not created.
    */
   private Map<Role, UriChooser> choosers = new EnumMap<>(Role.class);
   
   private final DeltaView dView;
   
   /**
    * Set while doUpdate runs, so any update call made during a running update returns without
    * doing anything.
    */
   private boolean inUpdate = false;
   
   public UriChooserBoss(DeltaView viewer)
   {
      this.dView = viewer;
   }

   /**
    * Resets the role's chooser to the input's document at index 0. It assumes createUriChoosers
    * has already created a chooser for that role.
    */
   public void clearUriInfo(Role role)
   {
      choosers.get(role).updateUriInfo(
            dView.getInput().triad(0).get(role));
   }
   
   protected UriChooser createUriChooser(Composite parent, Role role, TraverseListener onTraverse)
   {
      UriChooser uriChooser = dView.createUriChooser(parent, role);

      DocType docType = dView.docType();
      // Preview views get no traverse listener; every other DocType does.
      if (docType != DocType.PREVIEW)
         uriChooser.addTraverseListener(onTraverse);

      return uriChooser;
   }

   public void createUriChoosers(Composite parent)
   {
      TraverseListener listener = dView.getTraverseListener();
      
      for (Role role : Relation.roles(true))
         choosers.put(role, createUriChooser(parent, role, listener));
   }
   
   public void dispose()
   {
      // Detaching first also removes the focus listener from the view itself, which outlives the
      // choosers.
      installListeners(false);
      
      for (Iterator<Entry<Role, UriChooser>> chooserIt = choosers.entrySet().iterator(); chooserIt.hasNext();)
      {
         Entry<Role, UriChooser> entry = chooserIt.next();
         entry.getValue().dispose();
         // Removing through the iterator empties the map without a
         // ConcurrentModificationException, so later uriChooser calls return null.
         chooserIt.remove();
      }
   }
   
   private void doUpdate()
   {
      IDeltaViewContentProvider provider = (IDeltaViewContentProvider) dView.getContentProvider();
      IDeltaDoc dDoc = dView.getInput();
      
      for (Role r : Relation.roles(true))
      {
         UriChooser chooser = uriChooser(r);
         if (chooser != null)
         {
            chooser.setImage(provider.getImage(dDoc, r));
            IDoc pDoc = dDoc.doc(0, r);
            chooser.updateUriInfo(pDoc);
         }
      }
   }
   
   public void installListeners(boolean install)
   {
      for (Iterator<UriChooser> it = choosers.values().iterator(); it.hasNext(); )
      {
         UriChooser chooser = it.next();

         if (install)
         {
            chooser.addModifyListener(onModify);
            chooser.addSelectionListener(onSelect);
            chooser.addVerifyListener(onVerify);
            chooser.addFocusListener(onFocus);
         }
         else
         {
            chooser.removeModifyListener(onModify);
            chooser.removeSelectionListener(onSelect);
            chooser.removeVerifyListener(onVerify);
            chooser.removeFocusListener(onFocus);
         }
      }

      if (install)   dView.addFocusListener(onFocus);
      else           dView.removeFocusListener(onFocus);
   }
   
   public void update()
   {
      if (!inUpdate)
      {
         inUpdate = true;
         try
         {
            // The finally block clears inUpdate even if doUpdate throws, so later updates are not
            // blocked for good.
            doUpdate();
         }
         finally
         {
            inUpdate = false;
         }
      }
   }
   
   private void updateFocusBackground()
   {
      Role focusRole = dView.getFocusRole();
      
      Color normalBg = DeltaColor.getListBackgroundSystemColor();
      
      // Every role except the focused one gets the system list background, or keeps its colour if
      // that is null. The focused role's chooser is then painted with the focus background.
      for (Role role : dView.roles())
      {
         if (role.equals(focusRole))
            continue;
         UriChooser chooser = uriChooser(role);
         if (normalBg != null)
            chooser.setBackground(normalBg);
      }

      if (focusRole != null)
      {
         Color focusBg = DeltaColor.getFocusBackground();
         UriChooser chooser = uriChooser(focusRole);
         chooser.setBackground(focusBg);
      }
   }
   
   public void updateUriInfo(IDeltaDoc dDoc)
   {
      Map<Role, IDoc> docs = dDoc.triad(0);
      for (Entry<Role, IDoc> entry : docs.entrySet())
      {
         Role role = entry.getKey();
         IDoc pDoc = entry.getValue();
         // Every role in the triad must have a chooser, or this throws a NullPointerException.
         choosers.get(role).updateUriInfo(pDoc);
      }
   }
   
   public void updateUriInfo(Map<Role, UriInfo> uriInfos)
   {
      for (Role role : choosers.keySet())
         choosers.get(role).updateUriInfo(uriInfos.get(role), false, false, false);
   }
   
   public UriChooser uriChooser(Role role)
   {
      return choosers.get(role);
   }
   
   public Map<Role, UriChooser> uriChoosers()
   {
      return choosers;
   }
   
   public Map<Role, UriInfo> uriInfos()
   {
      // Builds a fresh snapshot of what the choosers show now, so onVerify sees the state from
      // before the pending edit.
      Map<Role, UriInfo> uriInfos = new EnumMap<Role, UriInfo>(Role.class);
      for (Role role : choosers.keySet())
         uriInfos.put(role, choosers.get(role).uriInfo());
      return uriInfos;
   }

   private final FocusListener onFocus = new FocusListener()
   {
	  public void focusGained(FocusEvent e)
	  {
		 updateFocusBackground();
	  }
		
	  public void focusLost(FocusEvent e)
	  {
		 updateFocusBackground();
	  }
   };

   private ModifyListener onModify = new ModifyListener()
   {
      public void modifyText(ModifyEvent e)
      {
         // Edits made while the input is working are ignored.
         if (dView.getInput().isWorking())
            return;
         
         UriChooser browseEntry = (UriChooser) e.widget;
         
         int selIx = browseEntry.getSelectionIndex();
         int count = App.instance().docBoss().uriCount(browseEntry.type());
         // Indices at or past the doc boss's URI count are ignored; for example, with a count of
         // 5, index 5 returns early.
         if (selIx >= count)
            return;
         
         // Only a Boolean true in e.data forces the three-way view; any other value means false.
         boolean force3Way = e.data instanceof Boolean
               ? ((Boolean) e.data).booleanValue() : false;
               
         App.instance().viewBoss().viewDoc(dView, false, null, null, force3Way, true);
      }
   };
   
   private SelectionListener onSelect = new SelectionListener()
   {
      public void widgetDefaultSelected(SelectionEvent e)
      {
      }

      public void widgetSelected(SelectionEvent e)
      {
         UriChooser uriChooser = (UriChooser) e.widget;
         // Acts only when the entry was chosen with MOD1 held. Each other role's chooser then
         // loads its own history item at the same index, so all roles switch together to the
         // entries they share at that index.
         if (!uriChooser.hasEntryMask(SWT.MOD1, true))
            return;
         
         int selIx = uriChooser.getSelectionIndex();
         
         for (Role role : Role.values())
         {
            UriChooser entry = uriChooser(role);
            if (entry == uriChooser)
               continue;
            UriInfo uriInfo = entry.getHistoryItem(selIx);
            assert uriInfo.uri() != null : _PREFIX + ": Combo's history entries corrupted!";
            entry.updateUriInfo(uriInfo, true, false, false);
            
            dView.viewHolder().activate(0);
         }
      }
   };
   
   private VerifyListener onVerify = new VerifyListener()
   {
      public void verifyText(VerifyEvent e)
      {
         Map<Role, UriInfo> uriInfos = uriInfos();

         IViewBoss vBoss = App.instance().viewBoss();
         // The dirty documents at index 0 are saved first. If saveDirtyDocs returns false, doit is
         // cleared and the text change is vetoed.
         if (!vBoss.saveDirtyDocs(dView.getInput().dirtyDocs(0), uriInfos))
         {
            e.doit = false;
            return;
         }
      }
   };
}
