/*
 * Builds the comparison view's actions, wires them into its workbench part's action bars, and
 * keeps a status-line summary in step with which part is active. installListeners takes the action
 * bars from the part's view or editor site, records the window, makes the actions, fills the bars
 * and context menu, and registers focus and part listeners. Focus gain and part activation connect
 * the actions as global handlers; focus loss calls disconnectIndividualGlobalActions; every part
 * event refreshes the summary. Preview documents get neither global handlers nor a summary. Alerts
 * and summary panels are created on first use, and dispose removes the part listener and disposes
 * the panels.
 */
package com.garmedor.ui;

import com.garmedor.DocType;
import com.garmedor.Msg;
import com.garmedor.SaveAs;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDeltaModel;
import com.garmedor.interfaces.IDoc;
import com.garmedor.internal.TagReportConfig;
import com.garmedor.script.Role;
import com.garmedor.ui.actions.Compare2WayVerticalAction;
import com.garmedor.ui.actions.Compare3WayVerticalAction;
import com.garmedor.ui.actions.CompareSummaryAction;
import com.garmedor.ui.actions.CopyLeftAction;
import com.garmedor.ui.actions.CopyLeftMenuAction;
import com.garmedor.ui.actions.CopyRightAction;
import com.garmedor.ui.actions.CopyRightMenuAction;
import com.garmedor.ui.actions.CreatePatchAction;
import com.garmedor.ui.actions.CreateReportJsonAction;
import com.garmedor.ui.actions.OpenFileAction;
import com.garmedor.ui.actions.OpenLocalFileAction;
import com.garmedor.ui.actions.OpenRemoteFileAction;
import com.garmedor.ui.actions.ReportAction;
import com.garmedor.ui.actions.SaveAction;
import com.garmedor.ui.actions.SaveAsAction;
import com.garmedor.ui.actions.SwapMenuAction;
import com.norvabex.ObjectUtil;
import com.norvabex.garmedor.promo.PromoServices;
import com.norvabex.eclipse.util.Goto;
import com.norvabex.interfaces.IMvcModel;
import com.norvabex.interfaces.IMvcView;
import com.norvabex.ui.swt.IFocusNotifier;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.Collection;
import java.util.ResourceBundle;
import java.util.Set;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

public class DeltaActionController extends ActionController
{
   private static final Logger LOG =
         LoggerFactory.getLogger( DeltaActionController.class );


   protected Alerts alerts; // lazily created
   /**
    * Built on the first non-preview summary update; if createSummaryPanels returns null it stays
    * null and every later update tries again.
    */
   private SummaryStatusLineGroup panels;

   /**
    * Kept so dispose can remove it from the same window's part service it was added to.
    */
   private IPartListener summaryVisibilityPartListener;
   /**
    * Set by installListeners from the view's site, or by window() from the active window; cleared
    * in dispose.
    */
   private IWorkbenchWindow window;







   /**
    * Builds the alerts on the first call, so code reading the protected field directly may still
    * see null.
    */
   public Alerts alerts()
   {
      if( alerts == null )
         alerts = new Alerts( this );
      return alerts;
   }




   @Override
   public void connect(IMvcModel mvcModel, IMvcView mvcView)
   {
      IMvcModel previousModel = super.model();
      super.connect(mvcModel, mvcView);
      // The model is read before the base connect replaces it; the alerts are told only when the
      // passed model differs from the previous one.
      if (! ObjectUtil.areEqual(mvcModel, previousModel))
      {
         alerts().inputChanged();
      }
   }








   /**
    * Connects or disconnects this controller's actions as global action
    * handlers, then refreshes the comparison summary.
    *
    * @param connect
    *           <code>true</code> to connect and <code>false</code> to
    *           disconnect.
    */
   @Override
   public void connectGlobalActions(boolean connect)
   {
      final DeltaView deltaView = view();
      if (LOG.isDebugEnabled())
      {
         LOG.debug(
               "deltaView: " + deltaView.getClass().getSimpleName() + "    connect: " + connect);
      }

      // The document type is checked at the clamped triad index, so a view index past the last
      // triad still reads a real triad.
      IDeltaDoc deltaDoc = deltaView.getInput();
      int triadIx = triadIndex();
      if (deltaDoc.docType(triadIx) == DocType.PREVIEW) { return; }


      // With no actions made, for example when installListeners returned early, nothing is wired
      // and the summary is not refreshed either.
      Collection<IAction> actions = actions();
      if (actions.isEmpty())
      {
         return;
      }

      IActionBars actionBars = getActionBars();
      for (IAction actionViewPart: actions)
      {
         String id = actionViewPart.getId();
         if (connect)
         {
            actionBars.setGlobalActionHandler(id, actionViewPart);
         }
         else
         {
            // On disconnect a handler is cleared only if it is still this controller's action, so
            // a handler another comparison set for the same id stays.
            if (actionBars.getGlobalActionHandler(id) == actionViewPart)
            {
               actionBars.setGlobalActionHandler(id, null);
            }
         }
      }
      actionBars.updateActionBars();

      if (connect)
      {
         // Action enablement is refreshed only when connecting.
         this.updateActions();
      }

      this.updateComparisonSummary();
   }








   /**
    * May be overridden by subclasses.  Returns <code>null</code> here.
    */
   protected IDeltaModel createDiffModel()
   {
      return null;
   }




   /**
    * Subclasses may return null here, which turns the summary off for this controller.
    */
   protected SummaryStatusLineGroup createSummaryPanels()
   {
      return new SummaryStatusLineGroup(window().getShell(), getActionBars(),
            statusLineContributionSuffix());
   }



   protected String statusLineContributionSuffix()
   {
      // Derived from this instance's identity hash, so the suffix varies per controller; an
      // identity hash of 255 gives "ff".
      return Integer.toHexString(System.identityHashCode(this));
   }



   @Override
   public void dispose()
   {
      // The part listener is removed while window is still set, and window is cleared only after
      // the base dispose.
      if (window != null && summaryVisibilityPartListener != null)
      {
         window.getPartService().removePartListener(summaryVisibilityPartListener);
         summaryVisibilityPartListener = null;
      }

      if (panels != null)
      {
         panels.dispose();
         panels = null;
      }

      super.dispose();
      window = null;
   }



   /**
    * Does nothing once the shell is null or disposed. Focus moving into a MenuCombo only refreshes
    * the bars; any other widget reconnects the global actions, which also refreshes the summary.
    */
   protected void focusGained(FocusEvent event)
   {
      Shell shell = window().getShell();
      if (shell == null || shell.isDisposed())
      {
         return;
      }



      if (event.widget instanceof MenuCombo)
      {
         getActionBars().updateActionBars();
      }
      else
      {
         connectGlobalActions(true);
      }
   }



   /**
    * Like focusGained, skipped once the window's shell is null or disposed.
    */
   protected void focusLost(FocusEvent event)
   {
      Shell shell = window().getShell();
      if (shell == null || shell.isDisposed())
      {
         return;
      }

      disconnectIndividualGlobalActions(getActionBars());
      getActionBars().updateActionBars();
   }


   /**
    * Always reads triad 0, whatever triad the view currently shows.
    */
   public IDoc getSubInput(Role role)
   {
      return model().doc(0, role);
   }







   /**
    * Initializes the next and previous {@link GotoDiffButton} instances with
    * their goto actions.
    */
   protected void initializeGotoDiffButtons()
   {
      // Either button may be absent from the view; each present one gets the action registered as
      // nextDelta or previousDelta.
      GotoDiffButton btnGoto = view().getGotoButton(Goto.NEXT);
      if (btnGoto != null)
      {
         btnGoto.initialize(getAction("nextDelta"));
      }

      btnGoto = view().getGotoButton(Goto.PREVIOUS);
      if (btnGoto != null)
      {
         btnGoto.initialize(getAction("previousDelta"));
      }

   }




   public void installListeners()
   {
      DeltaView dView = view();
      IWorkbenchPart part = dView.getPart();
      if (part instanceof IViewPart)
      {
         setActionBars(((IViewPart) part).getViewSite().getActionBars());
      }
      else if (part instanceof IEditorPart)
      {
         setActionBars(((IEditorPart) part).getEditorSite().getActionBars());
      }
      else
      {
         // A part that is neither a view nor an editor supplies no action bars, so no actions or
         // listeners are installed.
         return;
      }

      // Set before makeActions, which reads window(), so the copy actions get the view's own
      // window rather than whichever window is active.
      window = dView.getSite().getWorkbenchWindow();


      makeActions();
      setToolBarPart(part);
      fillActionBars(getActionBars());

      installContextMenu();

      FocusListener onFocus = new FocusListener()
      {
         @Override
         public void focusGained(FocusEvent event)
         {
            DeltaActionController.this.focusGained(event);
         }

         @Override
         public void focusLost(FocusEvent event)
         {
            DeltaActionController.this.focusLost(event);
         }
      };

      // Only views that notify focus get the listener; other views change global handlers only on
      // part activation.
      if (dView instanceof IFocusNotifier)
         dView.addFocusListener(onFocus);

      // Every part event refreshes the summary, since any of them may change which part is active
      // on the page.
      summaryVisibilityPartListener = new IPartListener()
      {
         @Override
         public void partActivated(IWorkbenchPart part)
         {
            // The comparisons of a window share its action bars: the one activated takes them, for
            // the tab in front of it.
            if (part == view().getPart() && part.getAdapter(DeltaView.class) == view())
               connectGlobalActions(true);
            updateComparisonSummary();
         }

         @Override
         public void partBroughtToTop(IWorkbenchPart part)
         {
            updateComparisonSummary();
         }

         @Override
         public void partClosed(IWorkbenchPart part)
         {
            updateComparisonSummary();
         }

         @Override
         public void partDeactivated(IWorkbenchPart part)
         {
            updateComparisonSummary();
         }

         @Override
         public void partOpened(IWorkbenchPart part)
         {
            updateComparisonSummary();
         }
      };

      window.getPartService().addPartListener(summaryVisibilityPartListener);

   }














   /**
    * @return <code>true</code> if three-way compare, or <code>false</code>
    *         for two-way compare.
    */
   public boolean isThreeWay()
   {
      return view().isThreeWay();
   }


   @Override
   protected void makeActions()
   {
      // One bundle is shared by all actions made here.
      ResourceBundle bundle = Msg.constructedKeyBundle();
      IWorkbenchWindow window = window();
      DeltaView dView = view();
      // Swap and copy menu actions are built once for index 0 and once for index 1.
      addAction(new SwapMenuAction(bundle, 0, dView));
      addAction(new SwapMenuAction(bundle, 1, dView));
      addAction(new CompareSummaryAction(bundle, dView));
      addAction(new CreatePatchAction(bundle, dView));
      addAction(new CreateReportJsonAction(bundle, dView));

      // Adds one report action per supported format.
      Set<TagReportConfig.Format> formats = TagReportConfig.getSupportedFormats();
      for (TagReportConfig.Format format: formats)
      {
         addAction(new ReportAction(bundle, format, dView));
      }

      // Each copy action is made twice, once with the toolBar flag false and once with it true.
      boolean toolBar = false;
      addAction(new CopyRightAction(bundle, window, toolBar));
      addAction(new CopyLeftAction(bundle, window, toolBar));
      addAction(new CopyRightMenuAction(bundle, 0, dView, toolBar));
      addAction(new CopyRightMenuAction(bundle, 1, dView, toolBar));
      addAction(new CopyLeftMenuAction(bundle, 0, dView, toolBar));
      addAction(new CopyLeftMenuAction(bundle, 1, dView, toolBar));
      addAction(new CopyRightMenuAction(bundle, 0, dView, !toolBar));
      addAction(new CopyRightMenuAction(bundle, 1, dView, !toolBar));
      addAction(new CopyLeftMenuAction(bundle, 0, dView, !toolBar));
      addAction(new CopyLeftMenuAction(bundle, 1, dView, !toolBar));
      addAction(new CopyRightAction(bundle, window, !toolBar));
      addAction(new CopyLeftAction(bundle, window, !toolBar));

      addAction(new Compare2WayVerticalAction(bundle, dView));
      addAction(new Compare3WayVerticalAction(bundle, dView));

      // Protected, so a subclass can change the open and save set without touching the others.
      makeOpenSaveActions();
   }



   protected void makeOpenSaveActions()
   {
      DeltaView view = view();
      addAction(new SaveAction());
      addAction(new OpenFileAction(view));
      addAction(new OpenLocalFileAction(view));
      addAction(new OpenRemoteFileAction(view));
      addAction(new SaveAsAction(SaveAs.LOCAL));
      addAction(new SaveAsAction(SaveAs.REMOTE));
   }








   /**
    * Narrows the base model; a model of any other type fails here with ClassCastException.
    */
   @Override
   public IDeltaDoc model()
   {
      return (IDeltaDoc) super.model();
   }



   public void showAlerts()
   {
      // Preview documents show no hints; otherwise a stale promo refresh is started asynchronously
      // before the intro hint is shown.
      if (model().docType(0) != DocType.PREVIEW)
      {
         PromoServices.get().refreshIfStaleAsync();
         alerts().showIntroHint(true, false);
      }
   }


   protected int triadIndex()
   {
      DeltaView dView = view();
      IDeltaDoc dDoc = dView.getInput();
      // Clamps the view's triad index to the document's last triad; a view index of 5 with a
      // count of 3 yields 2.
      return Math.min(dView.triadIndex(), dDoc.triadCount() - 1);
   }






   public void updateComparisonSummary()
   {
      // Unlike connectGlobalActions, this checks triad 0, not the current triad.
      if(view().getInput().docType(0) == DocType.PREVIEW)
         return;

      if( panels == null )
         panels = createSummaryPanels();

      if( panels == null )
         // Summary panel not implemented for this view / action controller
         return;

      IWorkbenchPart myPart = view().getPart();
      IWorkbenchWindow w = window();
      IWorkbenchPage page = w != null ? w.getActivePage() : null;
      // The summary is visible only when this part is the active part of the active page and this
      // view is its tab in front; a missing window or page counts as inactive.
      boolean partIsActive = myPart != null && page != null && page.getActivePart() == myPart
            && myPart.getAdapter(DeltaView.class) == view();
      panels.setSummaryContributionsVisible( partIsActive );
      if( partIsActive )
      {
         // The compareSummary action and the two- or three-way mode are passed with the view's
         // delta model.
         IAction action = getAction("compareSummary");
         panels.updateSummary( view().deltaModel(), action, isThreeWay() );
      }
   }




   @Override
   public DeltaView view()
   {
      return (DeltaView) super.view();
   }



   /**
    * Until installListeners sets the field, falls back to the active window; the first one found
    * is cached, so a later switch of active window does not change it.
    */
   protected IWorkbenchWindow window()
   {
      if (window == null)
      {
         window = UiUtil.getActiveWindow();
      }
      return window;
   }
}
