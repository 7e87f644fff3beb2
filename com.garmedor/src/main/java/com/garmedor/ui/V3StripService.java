package com.garmedor.ui;

import com.garmedor.AddonInfo;
import com.garmedor.AddonInfoUtil;
import com.garmedor.internal.registration.LicenseSoftRecall;
import com.garmedor.internal.registration.LicenseStatusHttp;
import com.garmedor.license.v3.V3Grace;
import com.garmedor.license.v3.V3Strip;
import com.garmedor.license.v3.V3StripFlow;
import com.norvabex.Distribution;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.Locale;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * Presents the v3 gate strip on the alert dashboards. A single daemon thread
 * runs, in order:
 * <ol>
 *   <li>a strip built from the local state;</li>
 *   <li>the grace-start dialog, if due;</li>
 *   <li>the license choices dialog for a holder paused for a legacy key;</li>
 *   <li>a strip built from the refreshed license status.</li>
 * </ol>
 */
public final class V3StripService
{
   private static final Logger LOG = LoggerFactory.getLogger(V3StripService.class);

   /**
    * There is a single instance, and all state is guarded by its monitor.
    */
   private static final V3StripService INSTANCE = new V3StripService();

   private V3Strip current;

   /**
    * This flag is held only in memory, so after a restart the strip shows again.
    */
   private boolean dismissed;

   private boolean started;

   private V3StripService()
   {
      super();
   }

   public static V3StripService get()
   {
      return INSTANCE;
   }

   /**
    * Starts the strip flow once per process, if licensing is enabled. The
    * flow itself runs on a daemon thread once the grace state is ready.
    */
   public void scheduleOnStartup()
   {
      // Licensing is checked before the started flag, so a disabled build never marks the flow as
      // started.
      if (!Distribution.isLicensingEnabled())
         return;
      // Check-and-set is done under the lock, so concurrent callers start at most one flow.
      synchronized (this)
      {
         if (started)
            return;
         started = true;
      }
      // The thread is a daemon so that a slow status fetch never keeps the JVM alive at exit.
      V3Grace.whenReady(() ->
      {
         Thread t = new Thread(this::run, "garmedor-v3-strip");
         t.setDaemon(true);
         t.start();
      });
   }

   /**
    * Whether the flow has been scheduled this process (test hook).
    */
   public synchronized boolean hasStartedForTesting()
   {
      return started;
   }

   /**
    * @implNote test hook: arms the once-per-process flow again.
    */
   public synchronized void resetForTesting()
   {
      this.started = false;
      this.dismissed = false;
      this.current = null;
   }

   /**
    * Re-arms the once-per-process flow and schedules it again. Clears any
    * dismissal so the strip re-applies.
    */
   public void restart()
   {
      // Only started and dismissed are cleared; current is kept, so the old strip can still show
      // until the flow replaces it.
      synchronized (this)
      {
         this.started = false;
         this.dismissed = false;
      }
      scheduleOnStartup();
   }

   private void run()
   {
      try
      {
         AddonInfo info = AddonInfoUtil.addonInfo();

         // 1. Strip from the local state.
         apply(V3StripFlow.build(info, System.currentTimeMillis(), Locale.getDefault()));

         // 2. Grace-start note, if due.
         showGraceStartDialogIfDue();

         // 3. Choices dialog for a holder paused for a legacy key.
         offerChoicesIfPaused(info);

         // 4. Strip from the refreshed status.
         apply(V3StripFlow.refresh(info, LicenseStatusHttp::fetchStatus,
            System.currentTimeMillis(), Locale.getDefault()));
      }
      catch (Throwable t)
      {
         // Catching Throwable keeps one failed step from escaping the thread; any steps after the
         // failure are skipped.
         LOG.warn("Licence strip: " + t.getMessage(), t);
      }
   }

   /**
    * Opens the license choices dialog for a holder paused for a legacy key,
    * scheduled async on the UI thread.
    */
   private void offerChoicesIfPaused(AddonInfo info)
   {
      if (!info.isPausedForLegacyKey())
         return;
      Display display = Display.getDefault();
      if (display == null || display.isDisposed())
         return;
      display.asyncExec(AddonInfoUtil::offerLicenseChoices);
   }

   /**
    * The strip is stored under the lock, and showing it is posted to the UI thread; with no live
    * display it is stored but not shown.
    */
   private void apply(V3Strip strip)
   {
      synchronized (this)
      {
         this.current = strip;
      }
      Display display = Display.getDefault();
      if (display != null && !display.isDisposed())
         display.asyncExec(this::presentOnAll);
   }

   /**
    * Must be called on the UI thread, because it touches widgets directly.
    */
   public void flushToDashboards()
   {
      presentOnAll();
   }

   private void presentOnAll()
   {
      for (IAlertService as : UpdateAlertServiceSupport.getAlertServices())
      {
         present(as);
      }
   }

   private void present(IAlertService as)
   {
      if (as == null)
         return;
      Control c = as.getControl();
      if (c == null || c.isDisposed())
         return;

      V3Strip strip;
      boolean closedByUser;
      // Both fields are read together under one lock so they form a consistent snapshot.
      synchronized (this)
      {
         strip = this.current;
         closedByUser = this.dismissed;
      }
      // Nothing to show, or the user closed it: remove any banner
      // this dashboard may still hold.
      if (strip == null || closedByUser)
      {
         if (as.hasAlert(V3StripAlert.ALERT_KEY))
         {
            as.removeAlert(V3StripAlert.ALERT_KEY);
            UpdateAlertServiceSupport.relayoutDashboard(as);
         }
         return;
      }

      IAlert existing = as.getAlert(V3StripAlert.ALERT_KEY);
      // Refresh the banner only when its text changed.
      if (existing != null && strip.message.equals(existing.getText()))
         return;
      if (existing != null)
         as.removeAlert(V3StripAlert.ALERT_KEY);
      as.addAlert(new V3StripAlert(strip, this::dismiss));
      UpdateAlertServiceSupport.relayoutDashboard(as);
   }

   /**
    * Dismisses the strip for the rest of this process on every dashboard.
    * Nothing is persisted.
    */
   private void dismiss()
   {
      synchronized (this)
      {
         this.dismissed = true;
      }
      UpdateAlertServiceSupport.removeAlertKeyFromAll(V3StripAlert.ALERT_KEY);
   }

   /**
    * Shows the one-time dialog announcing the start of the grace period and
    * its end date, if due.
    */
   public static void showGraceStartDialogIfDue()
   {
      // takeStartDialog is checked first, so once it reports the dialog as taken, a missing
      // display still means the dialog is lost.
      if (!V3Grace.takeStartDialog())
         return;
      Display display = Display.getDefault();
      if (display == null || display.isDisposed())
         return;
      display.asyncExec(() ->
      {
         AddonInfo info = AddonInfoUtil.addonInfo();
         V3Grace.Status grace = V3Grace.status();
         // A missing v2 edition shows as an empty string in the message.
         String edition = info.v2KeyEditionHeld() == null ? "" : info.v2KeyEditionHeld().displayName();
         MessageDialog.openInformation(LicenseSoftRecall.resolveShellForDialog(),
            UIMsg.V3Gate_graceStartedTitle,
            NLS.bind(UIMsg.V3Gate_graceStartedMessage, edition, V3Strip.dateOf(grace.endsAt, Locale.getDefault())));
      });
   }
}
