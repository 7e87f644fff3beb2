/*
 * Loads, caches and saves the add-on licence record, and runs the licence dialogs at startup and
 * on demand. addonInfo() builds one cached AddonInfo under INFO_LOCK from a file in the user's
 * home; save() writes it back as JSON that is DES-encrypted and Base64-encoded, which load()
 * reverses. validate() and offerLicenseChoices() go through requestNewLicense(),
 * remindAboutExpiration() and showChoices(), which hand dialog codes 1026 and 1027 back to the
 * callers. The flags canShowAddonDlg, canShowRemindDlg and CHOICES_OPEN stop these dialogs from
 * opening on top of one another or being shown again.
 */
package com.garmedor;

import com.garmedor.internal.ui.dialogs.TrialReminderDialog;
import com.garmedor.internal.ui.dialogs.V2KeyStateDialog;
import com.garmedor.license.v3.V3Licensing;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.V3StripService;
import com.garmedor.ui.dialogs.ActivateV3Dialog;
import com.garmedor.ui.dialogs.AddonInfoDialog;
import com.norvabex.Distribution;
import com.norvabex.interfaces.IJsonState;
import com.norvabex.io.FileInfo;
import com.norvabex.io.IFileSystem;
import com.norvabex.io.IO;
import com.norvabex.io.StreamUtil;
import com.norvabex.util.Const;
import com.norvabex.util.OS;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.GeneralSecurityException;
import java.text.MessageFormat;
import java.time.Instant;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.IntSupplier;
import java.util.function.ToIntBiFunction;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class AddonInfoUtil {

    /**
     * For unit test only.
     */
    static void resetForTesting() {
        // The record is cleared under INFO_LOCK, so a concurrent addonInfo() returns either the
        // old record or one rebuilt from the file.
        synchronized (INFO_LOCK) {
            info = null;
        }
        canShowRemindDlg = true;
        PAUSED_CHOICES_OFFERED.set(false);
        // Restores the real opener that setChoicesDialogForTesting may have replaced.
        choicesDialog = AddonInfoUtil::openChoicesDialog;
    }

    /**
     * For unit test only: substitutes the choices-dialog opener (must not block)
     * so the single-flight / paused paths can be exercised headlessly.
     */
    static void setChoicesDialogForTesting(ToIntBiFunction<AddonInfo, Integer> dialog) {
        choicesDialog = dialog;
    }

    static boolean isInstalled(AddonInfo candidate) {
        synchronized (INFO_LOCK) {
            // This is an identity check, not equals, so it is true only for the exact instance
            // that is cached.
            return info == candidate;
        }
    }

    /**
     * For unit test only.
     */
    static void setForTesting(AddonInfo testInfo) {
        synchronized (INFO_LOCK) {
            info = testInfo;
        }
    }

    /**
     * Double-checked lazy init: the unlocked check returns the cached record at once, and the
     * check inside the lock makes sure only one thread loads the file.
     */
    public static AddonInfo addonInfo() {
        if (info != null) {
            return info;
        }
        synchronized (INFO_LOCK) {
            if (info != null) {
                return info;
            }
            // With licensing off, an empty record is cached and the file is never read or written.
            if (!Distribution.isLicensingEnabled()) {
                info = new AddonInfo();
                return info;
            }
            // A failed load is kept here so the fallback below can tell an unreadable file apart
            // from an absent one.
            Exception exception = null;
            File licenseFile = file();
            if (licenseFile.isFile()) {
                try {
                    info = load(licenseFile);
                } catch (IOException ex) {
                    exception = ex;
                } catch (AddonException ex) {
                    exception = ex;
                }
            }
            // With no file, the new record gets TRIAL_KEY; if the file existed but failed to load,
            // the record is built with a null key instead.
            if (info == null) {
                info = new AddonInfo(exception == null ? TRIAL_KEY : null);
                // The new record is saved on a daemon thread, so the caller does not wait for disk
                // I/O. save() reads info, which is already assigned by this point. Any error is
                // only logged.
                Thread saveThread = new Thread(() -> {
                    try {
                        save();
                    } catch (Throwable ex) {
                        LOG.error("Deferred addon save failed", ex);
                    }
                }, "AddonInfoUtil-initialSave");
                saveThread.setDaemon(true);
                saveThread.start();
            }
            return info;
        }
    }

    /**
     * mode is Cipher.ENCRYPT_MODE or DECRYPT_MODE. The "DES" transformation uses the provider's
     * default mode and padding, and both directions use the same key, so save() and load() match.
     */
    private static byte[] crypt(int mode, byte[] bts) throws GeneralSecurityException {
        if (secret == null) {
            throw new IllegalStateException("Addon license cipher key not initialized");
        }
        Cipher cipher;
        cipher = Cipher.getInstance("DES");
        cipher.init(mode, secret);
        byte[] encryptedBytes = cipher.doFinal(bts);
        return encryptedBytes;
    }

    private static String constructFileName(String base) {
        // The first eight hex characters of the MD5 of base are a fixed function of it, so every
        // run finds the same file name.
        String name = DigestUtils.md5Hex(base).substring(0, 8);
        return name;
    }

    public static String constructReminderMessage() {
        int daysLeft = remainingDays();
        return NLS.bind(UIMsg.AboutDlg_remainingDays, String.valueOf(daysLeft));
    }

    public static String constructSuffix(Set<Addon.Edition> availableIn) {
        if (!Distribution.mayReferToPaidEditions()) {
            return "";
        }
        // Returns "" when the current edition is already listed or the set is empty. Example: with
        // availableIn = {PRO} and a different current edition, the result names both PRO and ORO.
        if (!availableIn.isEmpty() && !availableIn.contains(addonInfo().edition())) {
            List<String> availability = new LinkedList<String>();
            // Either paid edition adds both names, so the two-argument message gets exactly two
            // entries. A set holding only other editions leaves the list empty and the result "".
            if (availableIn.contains(Addon.Edition.PRO) || availableIn.contains(Addon.Edition.ORO)) {
                availability.add(Addon.Edition.PRO.displayName());
                availability.add(Addon.Edition.ORO.displayName());
            }
            String suffix = "";
            if (!availability.isEmpty()) {
                suffix = NLS.bind(UIMsg.LicensedAction_availableIn_two, availability.get(0), availability.get(1));
            }
            return suffix;
        }
        return "";
    }

    private static File file() {
        if (file != null) {
            return file;
        }
        // The path is cached after the first call: a dot, eight hex characters and ".dwk", inside
        // the home directory.
        file = new File(Const.USER_HOME, "." + constructFileName("dwk") + ".dwk");
        return file;
    }

    private static void hideFile(File file, boolean hide) {
        // Attributes are changed only on Windows; elsewhere the call does nothing.
        if (!OS.WIN) {
            return;
        }
        try {
            IFileSystem fs = IO.fileSystem();
            FileInfo fileInfo = fs.getFileInfo(file);
            if (hide != fileInfo.isHidden()) {
                int oldAttr = fileInfo.attributes();
                // Bit 0x20 is ORed in when hide is true and masked out when it is false; all other
                // attribute bits keep their values.
                int newAttr = hide ? oldAttr | 0x20 : oldAttr & ~0x20;
                FileInfo newFileInfo = new FileInfo(fileInfo.name(), newAttr, 0, 0);
                fs.setFileInfo(file(), newFileInfo, 2);
            }
        } catch (IOException ex) {
            // A failure here is logged but not thrown, so save() still goes on.
            LOG.error("Couldn't hide " + file, ex);
        }
    }

    private static AddonInfo load(File file) throws IOException, AddonException {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(file));
            StringBuilder sb = new StringBuilder();
            String line = br.readLine();
            // Lines are joined back with "\n", so the whole Base64 text is decoded as one string.
            while (line != null) {
                sb.append(line);
                sb.append("\n");
                line = br.readLine();
            }
            byte[] encryped = Base64.decodeBase64(sb.toString());
            String decrypted = new String(crypt(Cipher.DECRYPT_MODE, encryped), "UTF-8");
            JsonReader jr = new JsonReader(new StringReader(decrypted));
            AddonInfo info = new AddonInfo();
            if (jr != null) {
                info.fromJson(jr);
            }
            jr.close();
            return info;
        } catch (Throwable ex) {
            LOG.error("Couldn't read: " + file, ex);
            throw new AddonException(ex);
        } finally {
            // The reader is closed on every path, including failures.
            StreamUtil.closeSilently(br);
        }
    }

    public static String productVersion() {
        return "2";
    }

    public static int remainingDays() {
        return remainingDays(info);
    }

    /**
     * Returns -1 when the record has no expiration date, and 0 or more otherwise.
     */
    public static int remainingDays(AddonInfo info) {
        Date notAfter = info.expirationDate();
        if (notAfter != null) {
            return remainingDays(notAfter.getTime(), System.currentTimeMillis());
        }
        return -1;
    }

    /**
     * Whole days left until notAfter, rounded up; 0 once it has passed.
     */
    static int remainingDays(long notAfter, long now) {
        // The difference is kept as a double so the rounding up can see part of a day. Example: 36
        // hours left gives 1.5 days, which rounds up to 2; exactly 24 hours gives 1.
        double remaining = notAfter - now;
        return remaining <= 0 ? 0 : (int) Math.ceil(remaining / (24 * 60 * 60 * 1000d));
    }

    /**
     * Builds the reminder dialog message.
     */
    static String reminderMessage(int remainingDays) {
        // Zero selects the "ended" text, which takes no arguments.
        if (remainingDays == 0) {
            return MessageFormat.format(UIMsg.AddonInfoUtil_reminderEnded, new Object[0]);
        }
        return MessageFormat.format(UIMsg.AddonInfoUtil_reminder, remainingDays);
    }

    private static int remindAboutExpiration() {
        // A record paused for a legacy key always gets the choices dialog, with 0 days.
        if (addonInfo().isPausedForLegacyKey()) {
            canShowRemindDlg = false;
            return showChoices(addonInfo(), 0);
        }
        int remainingDays = remainingDays(info);
        // A reminder appears only for 0 to 5 days left. A record with no expiry (-1) or more days
        // left returns 1027, which does not make validate() loop.
        if (remainingDays >= 0 && remainingDays <= TRIAL_REMINDER_DAYS) {
            // Clearing this flag means validate() shows the reminder at most once per session.
            canShowRemindDlg = false;
            return showChoices(addonInfo(), remainingDays);
        }
        return 1027;
    }

    private static int showChoices(AddonInfo licence, int remainingDays) {
        return singleFlight(() -> {
            // The flag is set before the dialog opens, so offerLicenseChoicesUnlessOffered() will
            // not offer a paused licence twice.
            if (licence.isPaused()) {
                PAUSED_CHOICES_OFFERED.set(true);
            }
            return choicesDialog.applyAsInt(licence, remainingDays);
        });
    }

    private static int openChoicesDialog(AddonInfo licence, Integer remainingDays) {
        // A record paused for a legacy key gets the key-state dialog for its legacy edition. Every
        // other record gets the trial reminder.
        if (licence.isPausedForLegacyKey()) {
            return new V2KeyStateDialog(null, licence.legacyKeyEdition()).open();
        }
        return openChoices(remainingDays);
    }

    /**
     * Runs {@code open} guaranteeing at most one choices dialog at a time: a
     * reentrant/concurrent offer is a no-op returning 1027. Package-visible for
     * unit test.
     */
    static int singleFlight(IntSupplier open) {
        // compareAndSet claims the flag atomically, so only one caller can open a dialog. The
        // finally block clears it even when the dialog throws.
        if (!CHOICES_OPEN.compareAndSet(false, true)) {
            return 1027;
        }
        try {
            return open.getAsInt();
        } finally {
            CHOICES_OPEN.set(false);
        }
    }

    private static int openChoices(int remainingDays) {
        TrialReminderDialog dialog = new TrialReminderDialog(null);
        dialog.setImageDescriptor(ImageCache.getImageDescriptor("icons/GarmeDor48x48.png"));
        dialog.setMessage(reminderMessage(remainingDays));
        // The default button says "continue" when the workbench is already running or the trial
        // has ended, and shows the launch text otherwise.
        dialog.setDefaultButtonText((PlatformUI.isWorkbenchRunning() || remainingDays == 0) ? UIMsg.AddonInfoUtil_continue : UIMsg.AddonInfoUtil_launch);
        dialog.setTitle(remainingDays == 0 ? UIMsg.TrialReminderDlg_titleEnded : UIMsg.TrialReminderDlg_title);
        dialog.setURLs(UIMsg.AddonInfoUtil_getFreeURL, UIMsg.AddonInfoUtil_buyProURL, UIMsg.AddonInfoUtil_buyOroURL);
        return dialog.open();
    }

    public static void offerLicenseChoices() {
        // Returns early while a key dialog from this class is open (canShowAddonDlg is false).
        if (!Distribution.isLicensingEnabled() || !canShowAddonDlg) {
            return;
        }
        // This check is only a quick exit; singleFlight still guards against a dialog opening at
        // the same moment.
        if (CHOICES_OPEN.get()) {
            return;
        }
        // Answer 1026 forces the licence dialog to open even when the current record is valid.
        if (showChoices(addonInfo(), 0) == 1026) {
            requestNewLicense(true);
        }
    }

    public static void offerLicenseChoicesUnlessOffered() {
        if (PAUSED_CHOICES_OFFERED.get()) {
            return;
        }
        offerLicenseChoices();
    }

    public static boolean comparisonsPaused() {
        if (Distribution.isLicensingEnabled() && addonInfo().isPaused()) {
            return true;
        }
        return false;
    }

    public static boolean isRcBuildExpired() {
        return false;
    }

    /**
     * Requests a new license from the user.
     *
     * @param alwaysShow Whether to always show the dialog.
     */
    private static boolean requestNewLicense(boolean alwaysShow) {
        // While this runs, showAddonDialog() returns 1 and offerLicenseChoices() does nothing. The
        // finally block restores the flag on every exit.
        canShowAddonDlg = false;
        boolean retVal = true;
        // When V3 licensing is unavailable, the activation step is skipped and the key dialog
        // opens directly.
        boolean keyDialog = !V3Licensing.available();
        try {
            AddonInfo licInfo;
            // Loops until the cached record is valid. alwaysShow forces one pass even for a valid
            // record and is then cleared. Returns true only when the loop ends because the record
            // is valid.
            while (!(licInfo = addonInfo()).isValid() || alwaysShow) {
                alwaysShow = false;
                if (!keyDialog) {
                    ActivateV3Dialog activation = new ActivateV3Dialog(null);
                    activation.open();
                    if (activation.activated()) {
                        // After a successful activation, the loop reads addonInfo() again and
                        // checks its validity.
                        continue;
                    }
                    // Closing the activation dialog without asking for an existing key ends the
                    // loop with false.
                    if (!activation.existingKeyRequested()) {
                        retVal = false;
                        break;
                    }
                    // From here on, later passes go straight to the key dialog.
                    keyDialog = true;
                }
                AddonInfoDialog dialog = new AddonInfoDialog(null, licInfo);
                if (dialog.open() == 0) {
                    // The accepted record replaces the cached one, is saved, and then the
                    // post-install hook runs.
                    info = dialog.addonInfo();
                    save();
                    afterKeyInstalled();
                } else {
                    retVal = false;
                    break;
                }
            }
        } finally {
            canShowAddonDlg = true;
        }
        return retVal;
    }


    private static void afterKeyInstalled() {
        // Does nothing unless the V3 gate is active. Otherwise it may show the grace-start dialog
        // and then restarts the strip service.
        if (!Distribution.isV3GateActive()) {
            return;
        }
        AddonInfo current = addonInfo();
        current.edition();
        V3StripService.showGraceStartDialogIfDue();
        V3StripService.get().restart();
    }

    public static void save() {
        // Does nothing when licensing is off. All errors are logged and not thrown, so callers
        // keep the record in memory.
        if (!Distribution.isLicensingEnabled()) {
            return;
        }
        StringWriter sw = null;
        PrintWriter pw = null;
        JsonWriter jw = null;
        File file = file();
        try {
            LOG.info("Saving info");
            if (file.exists()) {
                // An existing file is unhidden before it is overwritten, and the last line hides
                // it again.
                hideFile(file, false);
            }
            sw = new StringWriter();
            jw = new JsonWriter(sw);
            jw.beginObject();
            ((IJsonState) info).toJson(jw);
            jw.endObject();
            byte[] bytes = sw.toString().getBytes("UTF-8");
            // The steps run in the reverse order of load(): encrypt the UTF-8 bytes, then
            // Base64-encode them.
            String encrypted = Base64.encodeBase64String(crypt(Cipher.ENCRYPT_MODE, bytes));
            pw = new PrintWriter(file);
            pw.print(encrypted);
        } catch (Throwable ex) {
            LOG.error("Couldn't save addon info: " + file, ex);
        } finally {
            StreamUtil.closeSilently(pw);
        }
        // This runs after the try block, so the file is hidden again even when writing failed.
        hideFile(file, true);
    }

    /**
     * Manages the addon dialog. Returns 1 without opening it if it is already open.
     */
    public static int showAddonDialog(Shell parent, AddonInfo addonInfo) {
        int retVal;
        // This flag is shared with requestNewLicense(), so only one key dialog from this class is
        // open at a time. A return value of 0 means the key was accepted.
        if (canShowAddonDlg) {
            canShowAddonDlg = false;
            try {
                AddonInfoDialog dlg = new AddonInfoDialog(parent, addonInfo);
                retVal = dlg.open();
                if (retVal == 0) {
                    info = dlg.addonInfo();
                    save();
                    afterKeyInstalled();
                }
            } finally {
                canShowAddonDlg = true;
            }
        } else {
            retVal = 1;
        }
        return retVal;
    }

    /**
     * Validates the addon at the startup.
     *
     * @return Whether addon is validated.
     */
    public static boolean validate() {
        if (!Distribution.isLicensingEnabled()) {
            return true;
        }
        // answer starts at 1027, so the first pass always validates the record.
        int answer = 1027;
        while (true) {
            boolean licenseExpired = false;
            // After a 1026 answer, validation is skipped and requestNewLicense is called with
            // alwaysShow set.
            if (answer != 1026) {
                try {
                    addonInfo().validate();
                } catch (AddonException ex) {
                    // Only expiry counts here. Other validation failures are handled through
                    // requestNewLicense().
                    licenseExpired = (ex instanceof ExpiredAddonException);
                }
            }
            // The reminder runs only if it has not been shown yet, and only when a key dialog is
            // already open, the licence has expired, or requestNewLicense() returned true.
            // requestNewLicense() is still called on a repeat pass even though the reminder will
            // not show again.
            if ((!canShowAddonDlg || licenseExpired || requestNewLicense(answer == 1026)) && canShowRemindDlg) {
                answer = remindAboutExpiration();
                if (answer == 1026) {
                    continue;
                }
            }
            break;
        }
        // The result reflects the cached record after all dialogs have closed, not the loop's
        // path.
        return addonInfo().isValid();
    }

    private static boolean isRcExpired() {
        Instant now = Instant.now();
        if (now.isBefore(RC_CLOCK_FLOOR)) {
            LOG.warn("[license] System clock appears invalid (before " + RC_CLOCK_FLOOR
                     + "); skipping RC expiration check");
            return false;
        }
        return now.isAfter(RC_EXPIRY_INSTANT);
    }

    private static File file;

    public static final int KEY_LINE_LENGTH = 60;

    private static final Logger LOG = LoggerFactory.getLogger(AddonInfoUtil.class);

    /**
     * Set only by the static initializer; it stays null if that fails, and crypt() then throws.
     */
    private static SecretKey secret;

    /**
     * Cleared while showAddonDialog() or requestNewLicense() has a key dialog open.
     */
    private static boolean canShowAddonDlg = true;
    /**
     * Cleared after the first reminder; only resetForTesting() sets it back.
     */
    private static boolean canShowRemindDlg = true;

    /**
     * The cached record. addonInfo() and the test hooks write it under INFO_LOCK, and the key
     * dialogs replace it directly.
     */
    private static AddonInfo info;
    private static final Object INFO_LOCK = new Object();

    /**
     * Used as the key for a new record when no licence file exists.
     */
    public static final String TRIAL_KEY = "MC0CFCha-B6VCxE8D-L3yQ8zCZ-PUtb+F3E-AhUAkWkQ-SHKG7umL-TYEmVDg/-menFts0=";


    /**
     * The upper bound of the reminder window used by remindAboutExpiration().
     */
    private static final int TRIAL_REMINDER_DAYS = 5;

    private static final Instant RC_EXPIRY_INSTANT = Instant.parse("2026-11-30T23:59:59Z");
    private static final Instant RC_CLOCK_FLOOR    = Instant.parse("2024-01-01T00:00:00Z");

    private static final String LICENSE_PAYLOAD_MAJOR = "2";

    /** Guards against reentrant/duplicate choices-dialog opens. */
    private static final AtomicBoolean CHOICES_OPEN = new AtomicBoolean();
    /** Records that the choices dialog was offered for a paused licence. */
    private static final AtomicBoolean PAUSED_CHOICES_OFFERED = new AtomicBoolean();
    /** Opener of the choices dialog; substitutable for headless unit tests. */
    private static volatile ToIntBiFunction<AddonInfo, Integer> choicesDialog = AddonInfoUtil::openChoicesDialog;

    static {
        // Builds the DES key from fixed bytes, and DESKeySpec reads only the first eight. A
        // failure is only logged, which leaves secret null.
        try {
            DESKeySpec keySpec;
            keySpec = new DESKeySpec("Norvabex".getBytes("UTF-8"));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            secret = keyFactory.generateSecret(keySpec);
        } catch (Throwable ex) {
            LOG.error("Couldn't initialize key/cipher factory", ex);
        }
    }
}
