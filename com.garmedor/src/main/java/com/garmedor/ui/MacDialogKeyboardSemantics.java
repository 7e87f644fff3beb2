/*
 * On macOS, installs a display-wide KeyDown filter that turns Esc, Cmd+S and Cmd+D into clicks on
 * the Cancel, Save and Don't Save buttons of a visible modal shell. For each key, onKeyDown
 * applies guards in a fixed order and, only when every one passes, consumes the key and sends a
 * synthetic Selection to the matched button. Button roles are resolved afresh for each event in up
 * to three passes: explicit role data set by registerRole, JFace integer button ids checked
 * against labels, then labels alone. The installed flag is shared by installIfMac and
 * uninstallQuietly, and the test seams reuse the same helpers, with diagnoseKeyRoutingAbortForTest
 * repeating the guard order to name the check that stopped an event.
 */
package com.garmedor.ui;

import com.garmedor.Msg;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/** Mac modal dialogs: intentional Cmd+S / Cmd+D / Esc only. */
public final class MacDialogKeyboardSemantics {

    /** JVM system property; set true to log {@code [dialog.keys]} lines. Has no effect where the
     *  key filter is not installed (outside macOS). */
    public static final String DEBUG_DIALOG_KEYS_PROPERTY = "dw.debugDialogKeys";

    /**
     * Roles a push button can be tagged with through registerRole, and the keys of the resolved
     * role maps.
     */
    public enum DialogActionRole {
        SAVE,
        DONT_SAVE,
        CANCEL,
    }

    /** Set on Save / Don’t Save / Cancel when building the dialog for deterministic mapping. */
    public static final String ROLE_DATA_KEY = MacDialogKeyboardSemantics.class.getName() + ".DIALOG_ACTION_ROLE";

    /** The reasons {@code #onKeyDown()} can abort before {@code clickButton}, so a test can tell
     * which guard fired. {@code null} from
     * {@link MacDialogKeyboardSemantics#diagnoseKeyRoutingAbortForTest(Event)} means the event
     * passed every guard. */
    public enum KeyRoutingAbort {
        /** {@code e.widget} is not a {@link Control} at all. */
        NOT_A_CONTROL,
        /** A filter upstream has already flipped {@code doit} to false. */
        EVENT_NOT_DOIT,
        /** The focused control's shell is disposed or not visible. */
        SHELL_UNAVAILABLE,
        /** A different shell is currently active than the focused control's shell. */
        INACTIVE_ACTIVE_SHELL,
        /** Focus is in a text-entry {@link #isTypingContext(Control) context}. */
        TYPING_CONTEXT,
        /** The shell is not modal, or its roles do not match the Save / Don't Save / Cancel pattern. */
        NOT_SAVE_DIALOG_PATTERN,
        /** Modifier/key combination is not one of Cmd+S / Cmd+D / Esc. */
        UNRECOGNIZED_SHORTCUT,
        /** The resolved button is disposed, invisible, or disabled. */
        NO_ACTIVATABLE_BUTTON,
    }

    /** Logger for the diagnostic {@code [dialog.keys]} lines. */
    private static final Logger LOG = LoggerFactory.getLogger(MacDialogKeyboardSemantics.class);

    /**
     * Read once when the class loads, so setting the property later in the run has no effect.
     */
    private static final boolean DEBUG_DIALOG_KEYS = Boolean.getBoolean(DEBUG_DIALOG_KEYS_PROPERTY);

    /**
     * One shared listener instance, so removeFilter is handed the very object that addFilter
     * registered.
     */
    private static final Listener KEY_FILTER = MacDialogKeyboardSemantics::onKeyDown;

    /**
     * Shared by installIfMac and uninstallQuietly, so repeated installs add the filter only once.
     */
    private static volatile boolean installed;

    private MacDialogKeyboardSemantics() {
        /* static only */
    }

    /**
     * A null or disposed button or a null role is silently ignored; calling again replaces the
     * earlier role, since setData overwrites the key.
     */
    public static void registerRole(Button button, DialogActionRole role) {
        if (button == null || button.isDisposed() || role == null) {
            return;
        }
        button.setData(ROLE_DATA_KEY, role);
    }

    /**
     * Acts only on macOS; after one successful install, later calls with any display do nothing
     * until uninstallQuietly clears the flag.
     */
    public static void installIfMac(Display display) {
        if (!Platform.OS_MACOSX.equals(Platform.getOS()) || display == null || display.isDisposed()) {
            return;
        }
        if (installed) {
            return;
        }
        display.addFilter(SWT.KeyDown, KEY_FILTER);
        installed = true;
    }

    public static void uninstallQuietly() {
        if (!installed) {
            return;
        }
        // The flag is cleared before removal, so the method returns normally with installed false
        // even when removal throws.
        installed = false;
        try {
            // The filter is removed from Display.getDefault(), not from a stored reference to the
            // display given to installIfMac.
            Display d = Display.getDefault();
            if (d != null && !d.isDisposed()) {
                d.removeFilter(SWT.KeyDown, KEY_FILTER);
            }
        } catch (RuntimeException ignored) {
            /* shutdown order */
        }
    }

    private static void onKeyDown(Event e) {
        // Pattern binding yields the focused control; doit already false means an earlier filter
        // consumed the key.
        if (!(e.widget instanceof Control focus) || !e.doit) {
            return;
        }

        Shell shell = focus.getShell();
        if (!isShellUsable(shell)) {
            return;
        }

        Display display = focus.getDisplay();
        Shell active = display.getActiveShell();
        // A null active shell does not stop the event; only a different, non-null active shell
        // does.
        if (active != null && active != shell) {
            dbgIgnore("inactiveShell focusShell=" + shellTitle(shell) + " activeShell=" + shellTitle(active));
            return;
        }

        // Keys typed into editable fields are left alone, so Esc or Cmd+S keep their normal
        // meaning there.
        if (isTypingContext(focus)) {
            dbgIgnore("textFocus widget=" + focus.getClass().getSimpleName());
            return;
        }

        // Roles are resolved on every key event, so buttons added or relabelled after the dialog
        // opened are still found.
        RoleResolution resolution = mapSaveDialogRoles(shell);
        if (!isModalShell(shell) || !isSaveOrSaveCancelDialog(resolution.roles)) {
            dbgIgnore("noSaveDialogPattern shell=" + shellTitle(shell));
            return;
        }

        int mods = e.stateMask & SWT.MODIFIER_MASK;
        boolean command = (mods & SWT.MOD1) != 0;
        String shortcut = null;
        DialogActionRole roleKey = null;

        // Esc counts only without MOD1 or MOD3 held; other modifiers such as Shift still let it
        // map to Cancel.
        if (e.keyCode == SWT.ESC && (e.stateMask & (SWT.MOD1 | SWT.MOD3)) == 0) {
            shortcut = "ESC";
            roleKey = DialogActionRole.CANCEL;
        } else if (command && e.character != 0) {
            // Only MOD1 is tested and the character is lowercased, so Cmd+Shift+S delivering 'S'
            // still maps to Save.
            char ch = Character.toLowerCase(e.character);
            if (ch == 's') {
                shortcut = "CMD+S";
                roleKey = DialogActionRole.SAVE;
            } else if (ch == 'd') {
                shortcut = "CMD+D";
                roleKey = DialogActionRole.DONT_SAVE;
            }
        }

        // Any other key returns with doit untouched and reaches the dialog normally.
        if (shortcut == null || roleKey == null) {
            return;
        }

        // Esc in a Save / Don't Save dialog with no Cancel button finds no target and the key
        // passes through.
        Button target = resolution.roles.get(roleKey);
        if (!isButtonActivatable(target)) {
            dbgIgnore("noButton role=" + roleKey + " shortcut=" + shortcut);
            return;
        }

        /* Filter consumes the key before native dispatch. */
        e.doit = false;
        // doit is set to false before the click, so native dispatch does not also handle the key.
        dbgActivate(shortcut, roleKey, shell, target, resolution.matchedBy.get(roleKey));
        clickButton(target);
    }

    /** Immutable snapshot for tests / diagnostics (same resolution as key dispatch). */
    public static final class ResolvedDialogRoles {

        private final Map<DialogActionRole, Button> roles;
        private final Map<DialogActionRole, String> matchedBy;
        private final boolean saveDialogPattern;

        private ResolvedDialogRoles(Map<DialogActionRole, Button> roles, Map<DialogActionRole, String> matchedBy,
                boolean saveDialogPattern) {
            // The maps are copied into new EnumMaps before wrapping, so the snapshot stays fixed
            // if the source maps change.
            this.roles = Collections.unmodifiableMap(new EnumMap<>(roles));
            this.matchedBy = Collections.unmodifiableMap(new EnumMap<>(matchedBy));
            this.saveDialogPattern = saveDialogPattern;
        }

        public static ResolvedDialogRoles resolve(Shell shell) {
            RoleResolution r = mapSaveDialogRoles(shell);
            // Unlike onKeyDown, this does not check whether the shell is modal.
            boolean pattern = isSaveOrSaveCancelDialog(r.roles);
            return new ResolvedDialogRoles(r.roles, r.matchedBy, pattern);
        }

        public Map<DialogActionRole, Button> roles() {
            return roles;
        }

        public Map<DialogActionRole, String> matchedBy() {
            return matchedBy;
        }

        /** True when mapping satisfies “Save&lt;sep&gt;Don’t Save” or “Save&lt;sep&gt;Cancel”. */
        public boolean isSaveDialogPattern() {
            return saveDialogPattern;
        }

    }

    /** Test seam: route a synthetic {@link SWT#KeyDown} through the same handler as the native
     * filter. */
    public static void dispatchKeyDownForTest(Event e) {
        onKeyDown(e);
    }

    /** Test seam: the typing-context predicate alone. {@code null} returns {@code false} rather
     * than throwing. */
    public static boolean isTypingContextForTest(Control focus) {
        // The null check comes first, so isTypingContext never sees null.
        return focus != null && isTypingContext(focus);
    }

    /** Test seam: which guard aborted this event, or {@code null} when it passed them all and
     * would reach {@link #clickButton(Button)}. Mirrors {@link #onKeyDown(Event)}'s own check
     * order. */
    public static KeyRoutingAbort diagnoseKeyRoutingAbortForTest(Event e) {
        // Same guard order as onKeyDown, but it returns the failing guard instead of logging, and
        // never changes doit or clicks.
        if (!(e.widget instanceof Control focus)) {
            return KeyRoutingAbort.NOT_A_CONTROL;
        }
        if (!e.doit) {
            return KeyRoutingAbort.EVENT_NOT_DOIT;
        }
        Shell shell = focus.getShell();
        if (!isShellUsable(shell)) {
            return KeyRoutingAbort.SHELL_UNAVAILABLE;
        }
        Display display = focus.getDisplay();
        Shell active = display.getActiveShell();
        if (active != null && active != shell) {
            return KeyRoutingAbort.INACTIVE_ACTIVE_SHELL;
        }
        if (isTypingContext(focus)) {
            return KeyRoutingAbort.TYPING_CONTEXT;
        }
        RoleResolution resolution = mapSaveDialogRoles(shell);
        if (!isModalShell(shell) || !isSaveOrSaveCancelDialog(resolution.roles)) {
            return KeyRoutingAbort.NOT_SAVE_DIALOG_PATTERN;
        }
        int mods = e.stateMask & SWT.MODIFIER_MASK;
        boolean command = (mods & SWT.MOD1) != 0;
        DialogActionRole roleKey = null;
        if (e.keyCode == SWT.ESC && (e.stateMask & (SWT.MOD1 | SWT.MOD3)) == 0) {
            roleKey = DialogActionRole.CANCEL;
        } else if (command && e.character != 0) {
            char ch = Character.toLowerCase(e.character);
            if (ch == 's') {
                roleKey = DialogActionRole.SAVE;
            } else if (ch == 'd') {
                roleKey = DialogActionRole.DONT_SAVE;
            }
        }
        if (roleKey == null) {
            return KeyRoutingAbort.UNRECOGNIZED_SHORTCUT;
        }
        Button target = resolution.roles.get(roleKey);
        if (!isButtonActivatable(target)) {
            return KeyRoutingAbort.NO_ACTIVATABLE_BUTTON;
        }
        return null;
    }

    /**
     * Delivers a synthetic Selection event straight to the button's listeners; the native button
     * itself is not pressed.
     */
    private static void clickButton(Button button) {
        if (!isButtonActivatable(button)) {
            return;
        }
        Event ev = new Event();
        ev.widget = button;
        ev.type = SWT.Selection;
        button.notifyListeners(SWT.Selection, ev);
    }

    private static boolean isShellUsable(Shell shell) {
        return shell != null && !shell.isDisposed() && shell.isVisible();
    }

    private static boolean isModalShell(Shell shell) {
        // A sheet counts as modal here alongside the three modal styles.
        return (shell.getStyle() & (SWT.APPLICATION_MODAL | SWT.PRIMARY_MODAL | SWT.SYSTEM_MODAL | SWT.SHEET)) != 0;
    }

    private static boolean isButtonActivatable(Button button) {
        // getVisible reads the button's own visibility flag, so a button hidden only through a
        // hidden parent still passes.
        return button != null && !button.isDisposed() && button.getVisible() && button.getEnabled();
    }

    private static String shellTitle(Shell shell) {
        if (shell == null || shell.isDisposed()) {
            return "(disposed)";
        }
        String t = shell.getText();
        return t == null || t.isEmpty() ? "(untitled shell)" : t;
    }

    private static boolean isTypingContext(Control focus) {
        // Read-only Combo and Spinner are not typing contexts, so shortcuts still fire while they
        // have focus; CCombo uses its editable flag instead.
        if (focus instanceof Text) {
            return true;
        }
        if (focus instanceof StyledText) {
            return true;
        }
        if (focus instanceof Combo) {
            return (focus.getStyle() & SWT.READ_ONLY) == 0;
        }
        if (focus instanceof CCombo) {
            return ((CCombo) focus).getEditable();
        }
        if (focus instanceof Spinner) {
            return (focus.getStyle() & SWT.READ_ONLY) == 0;
        }
        /* Any other widget exposing an {@code editable} flag: honour it if present. */
        if (reflectsTrueEditable(focus)) {
            return true;
        }
        return false;
    }

    /** True when {@code focus} has a no-arg boolean {@code isEditable} or {@code getEditable}
     * method that reports {@code true}. */
    private static boolean reflectsTrueEditable(Control focus) {
        // getEditable is tried only when isEditable is missing, fails or reports false.
        return Boolean.TRUE.equals(invokeBooleanNoArg(focus, "isEditable"))
                || Boolean.TRUE.equals(invokeBooleanNoArg(focus, "getEditable"));
    }

    /** Calls the named public no-arg method on {@code focus}. {@code null} means the widget has no
     * such method returning a boolean, or the call threw. */
    private static Boolean invokeBooleanNoArg(Control focus, String method) {
        try {
            // getMethod finds public methods only, inherited ones included; a missing method
            // throws NoSuchMethodException, caught below.
            Method m = focus.getClass().getMethod(method);
            if (m.getReturnType() != boolean.class && m.getReturnType() != Boolean.class) {
                return null;
            }
            Object r = m.invoke(focus);
            return r instanceof Boolean ? (Boolean) r : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static final class RoleResolution {

        /**
         * Both maps share keys: matchedBy records which pass filled each role, for logging and
         * snapshots.
         */
        final EnumMap<DialogActionRole, Button> roles = new EnumMap<>(DialogActionRole.class);
        final EnumMap<DialogActionRole, String> matchedBy = new EnumMap<>(DialogActionRole.class);
    }

    /**
     * Returns empty maps when the shell is unusable or holds fewer than two visible push buttons.
     */
    private static RoleResolution mapSaveDialogRoles(Shell shell) {
        RoleResolution out = new RoleResolution();
        if (!isShellUsable(shell)) {
            return out;
        }

        List<Button> pushButtons = collectPushButtons(shell);
        if (pushButtons.size() < 2) {
            return out;
        }

        /* 1. Explicit roles on created buttons */
        for (Button b : pushButtons) {
            DialogActionRole role = roleFromExplicit(b);
            if (role == null) {
                continue;
            }
            // The first button found in tree order keeps a role; later matches, also from later
            // passes, never overwrite it.
            if (!out.roles.containsKey(role)) {
                out.roles.put(role, b);
                out.matchedBy.put(role, "explicitRole");
            }
        }
        // Stops once the explicit roles already form a Save pattern, so id and label guesses
        // cannot add roles.
        if (isSaveOrSaveCancelDialog(out.roles)) {
            return out;
        }

        /* 2. JFace dialog buttons carry their Integer button id as widget data. */
        for (Button b : pushButtons) {
            DialogActionRole role = roleFromJFaceId(b);
            if (role == null) {
                continue;
            }
            if (!out.roles.containsKey(role)) {
                out.roles.put(role, b);
                out.matchedBy.put(role, "jfaceId");
            }
        }
        if (isSaveOrSaveCancelDialog(out.roles)) {
            return out;
        }

        /* 3. Resolved-label fallback. */
        for (Button b : pushButtons) {
            DialogActionRole role = roleFromLabel(b);
            if (role == null) {
                continue;
            }
            if (!out.roles.containsKey(role)) {
                out.roles.put(role, b);
                out.matchedBy.put(role, "label");
            }
        }
        return out;
    }

    private static DialogActionRole roleFromExplicit(Button b) {
        Object r = b.getData(ROLE_DATA_KEY);
        return r instanceof DialogActionRole ? (DialogActionRole) r : null;
    }

    private static boolean isSaveOrSaveCancelDialog(Map<DialogActionRole, Button> map) {
        // Needs SAVE plus DONT_SAVE or CANCEL; for example a map holding only CANCEL and DONT_SAVE
        // fails.
        if (map.containsKey(DialogActionRole.SAVE) && map.containsKey(DialogActionRole.DONT_SAVE)) {
            return true;
        }
        if (map.containsKey(DialogActionRole.SAVE) && map.containsKey(DialogActionRole.CANCEL)
                && !map.containsKey(DialogActionRole.DONT_SAVE)) {
            return true;
        }
        return false;
    }

    private static DialogActionRole roleFromJFaceId(Button b) {
        // The unkeyed data slot, where JFace dialogs keep each button's Integer id.
        Object data = b.getData();
        if (!(data instanceof Integer)) {
            return null;
        }
        int id = (Integer) data;
        String t = normalizeLabel(b.getText());
        // A YES or NO id only counts when the label matches, so a Yes button labelled "Yes" gets
        // no role here; the CANCEL id needs no label check.
        if (id == 2) { // YES_ID -> Save
            return labelMatchesSave(t) ? DialogActionRole.SAVE : null;
        }
        if (id == 3) { // NO_ID -> Don't Save
            return labelMatchesDontSave(t) ? DialogActionRole.DONT_SAVE : null;
        }
        if (id == 1) { // CANCEL_ID
            return DialogActionRole.CANCEL;
        }
        if (id == 0 && labelMatchesSave(t)) { // OK_ID -> save label
            return DialogActionRole.SAVE;
        }
        return null;
    }

    private static DialogActionRole roleFromLabel(Button b) {
        // Labels are tested in order Save, Don't Save, Cancel, and the first match decides.
        String t = normalizeLabel(b.getText());
        if (labelMatchesSave(t)) {
            return DialogActionRole.SAVE;
        }
        if (labelMatchesDontSave(t)) {
            return DialogActionRole.DONT_SAVE;
        }
        if (labelMatchesCancel(t)) {
            return DialogActionRole.CANCEL;
        }
        return null;
    }

    /**
     * Normalized like button text, so "&Save" becomes "Save" and "Do&n't Save" becomes "Do n't
     * Save", matching a button showing the same raw label.
     */
    private static final String JFACE_SAVE_EN        = normalizeStatic("&Save");
    private static final String JFACE_DONT_SAVE_EN   = normalizeStatic("Do&n't Save");

    private static String normalizeStatic(String raw) {
        return normalizeLabel(raw);
    }

    private static boolean labelMatchesSave(String t) {
        // Also matches the application's own localized Save label from Msg.
        return equalsNorm(t, JFACE_SAVE_EN) || equalsNorm(t, normalizeLabel(Msg.DiffDoc_save));
    }

    private static boolean labelMatchesDontSave(String t) {
        return equalsNorm(t, JFACE_DONT_SAVE_EN) || equalsNorm(t, normalizeLabel(Msg.DiffDoc_dontSave));
    }

    private static boolean labelMatchesCancel(String t) {
        return equalsNorm(t, normalizeLabel(IDialogConstants.CANCEL_LABEL));
    }

    private static boolean equalsNorm(String a, String b) {
        // An empty label never matches, so a button with null or blank text gets no label-based
        // role.
        return a.length() > 0 && a.equalsIgnoreCase(b);
    }

    /**
     * Each '&' becomes a space, then text from a tab onward is cut; for example "&Save\tCtrl+S"
     * becomes "Save".
     */
    private static String normalizeLabel(String raw) {
        if (raw == null) {
            return "";
        }
        String s = raw.replace('&', ' ').trim();
        int tab = s.indexOf('\t');
        if (tab >= 0) {
            s = s.substring(0, tab).trim();
        }
        return s;
    }

    private static List<Button> collectPushButtons(Control root) {
        List<Button> out = new ArrayList<>(6);
        collectPushButtons0(root, out);
        return out;
    }

    private static void collectPushButtons0(Control c, List<Button> out) {
        if (c.isDisposed()) {
            return;
        }
        // Buttons are leaves: check and radio buttons and hidden push buttons are skipped.
        if (c instanceof Button) {
            Button b = (Button) c;
            if ((b.getStyle() & SWT.PUSH) != 0 && b.getVisible() && !b.isDisposed()) {
                out.add(b);
            }
            return;
        }
        // Recurses through nested composites, so buttons in inner button bars are collected too.
        if (c instanceof Composite) {
            Composite comp = (Composite) c;
            for (Control ch : comp.getChildren()) {
                if (!ch.isDisposed()) {
                    collectPushButtons0(ch, out);
                }
            }
        }
    }

    /**
     * Logs at info level only when the debug property was true at class load.
     */
    private static void dbgIgnore(String reason) {
        if (DEBUG_DIALOG_KEYS) {
            LOG.info("[dialog.keys] ignored reason=" + reason);
        }
    }

    private static void dbgActivate(String shortcut, DialogActionRole role, Shell shell, Button button,
            String matchedBy) {
        if (DEBUG_DIALOG_KEYS) {
            LOG.info("[dialog.keys] shortcut=" + shortcut + " role=" + role
                    + " shell=" + shellTitle(shell)
                    + " button=" + normalizeLabel(button.getText())
                    + " matchedBy=" + matchedBy);
        }
    }

}
