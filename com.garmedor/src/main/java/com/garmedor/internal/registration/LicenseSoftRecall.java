/*
 * Checks, off the UI thread, whether the stored license key has been disabled by the status
 * service, keeps that verdict in the global preference store, and uses it to block comparisons.
 * Startup and a successful registration each start a daemon thread that runs performRecheck. That
 * calls recheck, which is limited to once per 12 hours unless forced, and posts a warning dialog
 * to the display thread only when the state changes into a blocking one. isKeyRecalled reads only
 * the stored flag or a test override. shouldBlockComparisonsAndNotifyOnce combines that flag with
 * the edition check and opens the dialog only if the static session flag is still unset.
 */
package com.garmedor.internal.registration;

import com.garmedor.Addon;
import com.garmedor.AddonInfo;
import com.garmedor.AddonInfoUtil;
import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.license.v3.V3Licensing;
import com.garmedor.ui.UIMsg;
import com.norvabex.Distribution;
import com.norvabex.StringUtil;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public final class LicenseSoftRecall {
    private static final Logger LOG = LoggerFactory.getLogger(LicenseSoftRecall.class);
    
    /**
     * 12 h in milliseconds: 12 * 60 * 60 * 1000 = 43,200,000.
     */
    static final long RECHECK_INTERVAL_MS = 12L * 60L * 60L * 1000L;
    
    /**
     * Set each time the deactivated dialog opens, so later blocked comparisons do not reopen it;
     * this class never resets it, so it lasts for the JVM session.
     */
    private static boolean userNotifiedThisSession = false;
    /**
     * When non-null, isKeyRecalled returns this value without reading preferences; volatile so a
     * value set on one thread is seen by checking threads.
     */
    private static volatile Boolean recalledForTesting;
    
    private LicenseSoftRecall() {}
    
    /**
     * The network lookup runs on a daemon thread so startup does not wait on it and it cannot keep
     * the JVM alive at exit.
     */
    public static void scheduleRecheckOnStartup() {
        if (!Distribution.isLicensingEnabled()) {
            return;
        }
        
        Thread t = new Thread(LicenseSoftRecall::runRecheckOnStartup, 
                "garmedor-license-status");
        t.setDaemon(true);
        t.start();
        
    }
    
    private static void runRecheckOnStartup() {
        try {
            IPreferenceStore prefs = PrefUtil.getGlobalPrefs();
            performRecheck(prefs, false);
        } catch (Throwable t) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("License status startup check: " + t.getMessage(), t);
            }
        }
    }
    
    /**
     * The key argument only gates the call; the recheck reads the key again through keyToCheck,
     * and force=true skips the 12-hour interval.
     */
    public static void onRegistrationHttpSuccess(String licenseKey) {
        if (!Distribution.isLicensingEnabled()) {
            return;
        }
        if (StringUtil.isEmpty(licenseKey)) {
            return;
        }
        
        Thread t = new Thread(() -> {
            try {
                IPreferenceStore prefs = PrefUtil.getGlobalPrefs();
                performRecheck(prefs, true);
            } catch (Throwable ex) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("License status after registration: " + ex.getMessage(), ex);
                }
            }
        }, "garmedor-license-status-reg");
        t.setDaemon(true);
        t.start();
    }
    
    /**
     * Example: last check at T and now T+11h gives false, while T+12h gives true; a stored value
     * of 0 or less always counts as due.
     */
    static boolean isRecheckDue(IPreferenceStore prefs, boolean force) {
        if (force) {
            return true;
        }
        long last = prefs.getLong(PrefKey.C_LICENSE_STATUS_LAST_CHECK_MS.toString());
        if (last <= 0L) {
            return true;
        }
        if (System.currentTimeMillis() - last >= RECHECK_INTERVAL_MS) {
            return true;
        }
        return false;
    }
    
    private static void performRecheck(IPreferenceStore prefs, boolean force) {
        performRecheck(prefs, force, LicenseStatusHttp::fetchLicenseDisabledState);
    }
    
    /**
     * Package-visible so tests can pass a fake status function; asyncExec hands the dialog to the
     * SWT UI thread because this runs on a background thread.
     */
    static void performRecheck(IPreferenceStore prefs, boolean force,
            java.util.function.Function<String, Boolean> status) {
        if (recheck(prefs, force, status)) {
            Display.getDefault().asyncExec(LicenseSoftRecall::showDeactivatedDialog);
        }
    }
    
    /**
     * Returns true only when the stored flag was false before this check and the new verdict
     * blocks under the current edition.
     */
    static boolean recheck(IPreferenceStore prefs, boolean force,
            java.util.function.Function<String, Boolean> status) {
        if (!isRecheckDue(prefs, force)) {
            return false;
        }
        
        String key = keyToCheck();
        // With no usable key, no lookup is made: a stale disabled flag is cleared and the time is
        // stamped so the next check waits the full interval.
        if (key.isEmpty()) {
            
            if (prefs.getBoolean(PrefKey.C_LICENSE_STATUS_DISABLED.toString())) {
                
                prefs.setValue(PrefKey.C_LICENSE_STATUS_DISABLED.toString(), false);
            }
            prefs.setValue(PrefKey.C_LICENSE_STATUS_LAST_CHECK_MS.toString(), System.currentTimeMillis());
            saveGlobalPrefsIfPossible(prefs);
            return false;
        }
        
        Boolean disabled = status.apply(key);
        // null means the lookup failed, so neither the timestamp nor the flag changes and the next
        // call is still due.
        if (disabled == null) {
            
            return false;
        }
        
        long now = System.currentTimeMillis();
        // The old flag is read before it is overwritten so the dialog fires only on a transition;
        // stored true with the server still saying true returns false.
        boolean wasDisabled = prefs.getBoolean(PrefKey.C_LICENSE_STATUS_DISABLED.toString());
        prefs.setValue(PrefKey.C_LICENSE_STATUS_LAST_CHECK_MS.toString(), now);
        prefs.setValue(PrefKey.C_LICENSE_STATUS_DISABLED.toString(), disabled);
        saveGlobalPrefsIfPossible(prefs);
        
        if (!wasDisabled && blocks(disabled, V3Licensing.edition())) {
            return true;
        }
        return false;
    }
    
    static String keyToCheck() {
        return keyToCheck(currentLicenseKeyOrEmpty());
    }
    
    /**
     * An empty key and one specific fixed key value both map to "", so recheck handles them as no
     * key and never sends them to the service.
     */
    static String keyToCheck(String storedKey) {
        return (storedKey.isEmpty()
                || storedKey.equals("MC0CFCha-B6VCxE8D-L3yQ8zCZ-PUtb+F3E-AhUAkWkQ-SHKG7umL-TYEmVDg/-menFts0="))
                ? "" : storedKey;
    }
    
    /**
     * Missing addon info or any exception gives "", which recheck handles as no key.
     */
    private static String currentLicenseKeyOrEmpty() {
        try {
            AddonInfo info = AddonInfoUtil.addonInfo();
            if (info == null) {
                return "";
            }
            return StringUtil.makeSafe(info.paramValueAsString(AddonInfo.Param.KEY));
        } catch (Exception e) {
            return "";
        }
    }
    
    /**
     * Only PreferenceStore instances are saved here; a failed save is only logged, and the values
     * already set stay in memory.
     */
    private static void saveGlobalPrefsIfPossible(IPreferenceStore prefs) {
        if (prefs == null) {
            return;
        }
        try {
            if (prefs instanceof PreferenceStore) {
                ((PreferenceStore) prefs).save();
            }
        } catch (Exception e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Could not save preference store: " + e.getMessage());
            }
        }
    }
    
    private static void showDeactivatedDialog() {
        
        
        // The flag is set before openWarning, which does not return until the user dismisses the
        // dialog.
        userNotifiedThisSession = true;
        Shell parent = resolveShellForDialog();
        MessageDialog.openWarning(parent,
                UIMsg.LicenseSoftRecall_deactivatedTitle,
                UIMsg.LicenseSoftRecall_deactivatedMessage);
    }
    
    /**
     * Uses the active shell if it exists and is not disposed, then the active workbench window's
     * shell, and returns null if neither is available.
     */
    public static Shell resolveShellForDialog() {
        Display display = Display.getDefault();
        Shell parent = display.getActiveShell();
        if (parent != null && !parent.isDisposed()) {
            return parent;
        }
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        if (window != null) {
            return window.getShell();
        }
        return null;
    }
    
    /**
     * The checks run in order: licensing off, test override, plugin not running, missing store,
     * then the stored flag; the server is never contacted here.
     */
    public static boolean isKeyRecalled() {
        if (!Distribution.isLicensingEnabled()) {
            return false;
        }
        Boolean forTesting = recalledForTesting;
        if (forTesting != null) {
            return forTesting;
        }
        if (GarmeDorPlugin.getDefault() == null) {
            return false;
        }
        IPreferenceStore prefs = PrefUtil.getGlobalPrefs();
        if (prefs == null) {
            return false;
        }
        if (prefs.getBoolean(PrefKey.C_LICENSE_STATUS_DISABLED.toString())) {
            return true;
        }
        return false;
    }
    
    public static void setRecalledForTesting(Boolean recalled) {
        recalledForTesting = recalled;
    }
    
    static boolean blocksComparisons() {
        return blocks(isKeyRecalled(), V3Licensing.edition());
    }
    
    /**
     * An active V3 gate never blocks; otherwise the result is true only for recalled=true with a
     * null edition, and recalled=true with any edition gives false.
     */
    static boolean blocks(boolean keyRecalled, Addon.Edition edition) {
        if (Distribution.isV3GateActive()) {
            return false;
        }
        if (keyRecalled && edition == null) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns true whenever blocking applies; the dialog opens only if the session flag has not
     * been set yet.
     */
    public static boolean shouldBlockComparisonsAndNotifyOnce() {
        if (!blocksComparisons()) {
            return false;
        }
        if (userNotifiedThisSession) {
            return true;
        }
        showDeactivatedDialog();
        return true;
    }
}
