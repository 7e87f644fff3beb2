/*
 * Defines the fixed set of preference keys. Each key carries a short token used as its JSON name,
 * a default value, a value type and a session flag. A static block runs after all constants exist
 * and fills two lookups: token to key, and script setting key to key. minify and toJsonWriter turn
 * a string value into a typed JSON value by switching on the key's type, with booleans written as
 * 1 or 0. deminify turns such a boolean number back into true or false. sessionKeys filters the
 * constants by their session flag.
 */
package com.garmedor;

import com.garmedor.script.Comparison;
import com.garmedor.script.MarginUnit;
import com.garmedor.ui.printing.PageSetup;
import com.norvabex.interfaces.ITypedProp;
import com.garmedor.script.SettingKey;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>The collection of legal application preference keys.</p>
 */
public enum PrefKey implements ITypedProp {

    /**
     * Constructor arguments are, in order: JSON token, default value, declared value type, and
     * whether the key is returned by sessionKeys.
     */
    C_CAN_EMAIL("c.ce", false, boolean.class, false),

    /**
     * The static alias C_AUTO_UPDATE_CHECK refers to this same constant, so both names share the
     * token "c.auc" and one str2enum entry.
     */
    C_CHECK_FOR_UPDATES("c.auc", true, boolean.class, false),

    C_UPDATE_DISMISSED_VERSION("c.udv", "", String.class, false),

    C_UPDATE_LAST_SEEN_VERSION("c.uvs", "", String.class, false),

    C_UPDATE_LAST_CHECK_TIME("c.utc", 0L, long.class, false),

    C_CHIME_ON_ALERT("c.ca", true, boolean.class, false),

    C_CLEAR_FAVORITES("c.cf", false, boolean.class, false),

    C_CLEAR_FILE_COMP_HISTORY("c.cfs", true, boolean.class, false),

    C_CLEAR_FILE_URI_HISTORY("c.cfh", true, boolean.class, false),

    C_CLEAR_FOLDER_COMP_HISTORY("c.cds", true, boolean.class, false),

    C_CLEAR_FOLDER_URI_HISTORY("c.cdh", true, boolean.class, false),

    C_DEFAULT_TO_LOCAL("c.dtl", true, boolean.class, false),

    C_FOLLOW_SYMLINKS("c.fsl", false, boolean.class, true),

    C_IGNORE_CHAR_CASE("c.icc", false, boolean.class, true),

    C_IGNORE_LINE_ENDINGS("c.ild", true, boolean.class, true),

    C_IGNORE_WHITESPACE("c.iw", false, boolean.class, true),

    C_LAUNCH_MRU("c.lmru", true, boolean.class, false),

    /**
     * A deprecated key still gets a str2enum entry in the static loop, so fromString keeps
     * resolving its token.
     */
    @Deprecated
    C_TOOLBAR_TRANSIENT_LABEL_LAUNCHES("c.tbl", 0, int.class, false), // Deprecated.

    C_SHOW_TOOLBAR_LABELS("c.stl", false, boolean.class, false),

    C_TOOLBAR_LABEL_HINTS_REMAINING("c.tlhr", 5, int.class, false),

    C_LAYOUT_ORIENTATION("c.lo", true, boolean.class, true),

    C_MAX_HISTORY_SIZE("c.msc", 20, int.class, false),

    C_MAX_URI_HISTORY_COUNT("c.muc", 16, int.class, false),

    C_OPEN_REPORT_IN_BROWSER("c.orb", true, boolean.class, false),

    C_ORGANIZE_FILE_SESSIONS("c.ofs", false, boolean.class, false),

    C_SEND_REG_INFO("c.ris", true, boolean.class, false),

    C_REGISTRATION_DELIVERED("c.reg.delivered", false, boolean.class, false),

    C_REGISTRATION_DEVICE_ID("c.rdi", "", String.class, false),

    C_LICENSE_STATUS_LAST_CHECK_MS("c.lsct", 0L, long.class, false),

    C_LICENSE_STATUS_DISABLED("c.lsd", false, boolean.class, false),

    // License grace window state.
    C_V3_GRACE_STARTED_MS("c.v3gs", 0L, long.class, false),

    C_V3_GRACE_KEY_DIGEST("c.v3gk", "", String.class, false),

    C_V3_HELD("c.v3hh", false, boolean.class, false),

    C_V3_OWED("c.v3ow", false, boolean.class, false),

    // Notice state.
    C_NOTICE_INSTALL_ID("c.lni", "", String.class, false),

    C_NOTICE_PERCENT("c.lnp", 0, int.class, false),

    C_NOTICE_UNTIL_MS("c.lnu", 0L, long.class, false),

    C_NOTICE_PRICE("c.lnq", "", String.class, false),

    C_NOTICE_CURRENT_PRICE("c.lnc", "", String.class, false),

    C_SHOW_INTRO_ALERT("c.sia", true, boolean.class, false),

    C_SHOW_WELCOME_ON_STARTUP("c.sws", true, boolean.class, false),

    C_SYNC_H_SCROLL("c.shs", true, boolean.class, false),

    C_SYNC_V_SCROLL("c.svs", true, boolean.class, false),

    C_THREE_WAY("c.tw2", false, boolean.class, true),

    C_USE_COMMON_SCROLLBAR("c.ucs", true, boolean.class, false),

    C_USE_OPTIMAL_DIFFERENCER("c.uod", false, boolean.class, true),

    D_CHIME_ON_END("d.ce", true, boolean.class, false),

    D_COLLECT_INFO_EX("d.cie", false, boolean.class, true),

    D_COMP_BBB_THRESHOLD("d.cbs", 256, int.class, true),

    D_COMP_BBB_THRESHOLD_ON("d.cb", true, boolean.class, true),

    D_COMP_BY_CONTENT("d.cc", false, boolean.class, true),

    /**
     * The default is a boxed Integer although the declared type is long. defaultValue goes through
     * toString, so "2000" still parses with Long.parseLong in minify and toJsonWriter.
     */
    D_COMP_DATE_THRESHOLD("d.tp", 2000, long.class, true),

    D_COMP_DATE_THRESHOLD_ON("d.tpe", false, boolean.class, true),

    D_COMP_IGNORE_DAYLIGHT_DIFFS("d.idd", false, boolean.class, true),

    D_COMP_IGNORE_TIMEZONE_DIFFS("d.itd", false, boolean.class, true),

    /**
     * The default combines three comparison method flags into one int with bitwise OR.
     */
    D_COMP_METHOD("d.ca",
            Comparison.Method.DATE_MODIFIED.toInt() |
            Comparison.Method.SIZE.toInt() |
            Comparison.Method.BYTE_BY_BYTE.toInt(), int.class, true),

    D_CONFIRM_REPLACE("d.cr", false, boolean.class, false),

    D_EXPAND_ACTIONS("d.ea", false, boolean.class, false),

    D_EXPAND_FOLDERS_ON_END("d.ef", false, boolean.class, false),

    D_EXPAND_SETTINGS("d.es", false, boolean.class, false),

    /**
     * The default is the Integer 0 under a long type. It still parses as "0" through defaultValue.
     */
    D_LAST_DATE("d.ld", 0, long.class, false),

    D_LINKED_REPORTS("d.lr", true, boolean.class, false),

    D_LIST_FOLDERS_FIRST("d.lff", true, boolean.class, false),

    D_MAX_FILE_WND_COUNT("d.mwc", 20, int.class, false),

    D_MAX_FILE_WND_COUNT_ON("d.mw", true, boolean.class, false),

    D_SHOW_ATTRIBUTES_COLUMN("d.sac", false, boolean.class, false),

    D_SHOW_DATE_CREATED_COLUMN("d.dcc", false, boolean.class, false),

    D_SHOW_DATE_MODIFIED_COLUMN("d.sdc", false, boolean.class, false),

    D_SHOW_DATE_OPENED_COLUMN("d.doc", false, boolean.class, false),

    D_SHOW_GROUP_COLUMN("d.sgc", false, boolean.class, false),

    D_SHOW_OWNER_COLUMN("d.soc", false, boolean.class, false),

    D_SHOW_SIZE_COLUMN("d.ssc", true, boolean.class, false),

    D_SORT_COLUMN("d.sc", 0, int.class, true),

    D_SORT_UP("d.su", true, boolean.class, true),

    D_TIME_UNIT("d.tu", 3, int.class, true),

    D_USE_ABSOLUTE_TIME("d.at", true, boolean.class, true),

    D_USE_COPY_DATE("d.ucd", true, boolean.class, false),

    D_USE_LAST_DATE("d.uld", false, boolean.class, false),

    F_ALLOW_READONLY_EDIT("f.are", true, boolean.class, false),

    F_ENABLE_CHANGE_ALERTS("f.eca", true, boolean.class, false),

    F_ENABLE_DELETE_ALERTS("f.eda", true, boolean.class, false),

    I_EXPAND_ACTIONS("i.ea", false, boolean.class, false),

    I_EXPAND_INFO("i.epi", true, boolean.class, false),

    I_SHOW_COMBO_SEL("i.cs", 0, int.class, true),

    I_SHOW_PANNER("i.sp", true, boolean.class, false),

    I_SHOW_SINGLE_PANNER("i.ssp", true, boolean.class, false),

    I_THRESHOLD_FACTOR("i.tf", 0, int.class, true),

    /**
     * Unlike the other int-like image settings, zoom is kept as text, with "Fit" as its default.
     */
    I_ZOOM_FACTOR("i.zf", "Fit", String.class, true),

    P_FOOTER_CENTER("p.fc", "", String.class, false),

    P_FOOTER_LEFT("p.fl", PageSetup.DEF_FTR_LEFT, String.class, false),

    P_FOOTER_RIGHT("p.fr", "<DateTime/>", String.class, false),

    P_HEADER_CENTER("p.hc", PageSetup.DEF_HDR_CENTER, String.class, false),

    P_HEADER_LEFT("p.hl", PageSetup.DEF_HDR_LEFT, String.class, false),

    P_HEADER_RIGHT("p.hr", PageSetup.DEF_HDR_RIGHT, String.class, false),

    /**
     * The margin defaults are double literals under a float type. Their toString form, for example
     * "0.75", parses with Float.parseFloat.
     */
    P_MARGIN_BOTTOM("p.mb", 0.75, float.class, false),

    P_MARGIN_LEFT("p.ml", 0.5, float.class, false),

    P_MARGIN_RIGHT("p.mr", 0.5, float.class, false),

    P_MARGIN_TOP("p.mt", 0.75, float.class, false),

    /**
     * The unit is stored as the enum's string form, not as a number, so its type is String.
     */
    P_MARGIN_UNIT("p.mu", MarginUnit.INCH.toString(), String.class, false),

    P_ORIENTATION("p.o", 1, int.class, false),

    P_PRINT_FOOTER("p.sf", true, boolean.class, false),

    P_PRINT_HEADER("p.sh", true, boolean.class, false),

    R_EXPLICIT_MODE("r.em", true, boolean.class, true),

    R_PASSIVE_MODE("r.pm", true, boolean.class, true),

    R_USER_DIR_IS_ROOT("r.udr", true, boolean.class, true),

    T_BREAK_AT_POSITION("t.bac", 80, int.class, false),

    T_BREAK_AT_POSITION_ON("t.bod", false, boolean.class, false),

    T_DO_INLINE_DELTAS("t.sid", true, boolean.class, false),

    T_FOLD_UNCHANGED_REGIONS("t.fur", true, boolean.class, false),

    /**
     * The default is computed once, during class initialization, from the name of EncodingUtil's
     * default charset.
     */
    T_ENCODING_CHARSET("t.ec", EncodingUtil.DEFAULT_ENCODING.name(), String.class, false),

    T_ENCODING_LOCALE("t.el", "", String.class, false),

    T_EXPAND_INLINE_INSPECTOR("t.eii", false, boolean.class, false),

    T_EXPAND_SETTINGS("t.es", false, boolean.class, false),

    T_HILIGHT_CURRENT_LINE("t.hcl", false, boolean.class, false),

    /**
     * The default is derived from the JVM's line.separator system property when the class loads,
     * so it follows the platform the program runs on.
     */
    T_LINE_ENDING("t.ld", LineEndingUtil.nameFromEnding(System.getProperty("line.separator")), String.class, false),

    T_SHOW_LINE_NUMBERS("t.sln", true, boolean.class, false),

    T_SHOW_PSEUDO_CONFLICTS("t.spc", true, boolean.class, false),

    T_USE_LOCALE("t.ul", false, boolean.class, true),

    T_USE_SINGLE_LINE("t.usl", true, boolean.class, false),

    T_WRAP_LINES("t.wl", true, boolean.class, false),

    UI_THEME_SELECTION("ui.theme_selection", "", String.class, false);

    /** The automatic update check under the name the script settings and the general page customization use. */
    public static final PrefKey C_AUTO_UPDATE_CHECK = C_CHECK_FOR_UPDATES;

    // Keys are script setting keys
    private static final Map<SettingKey, PrefKey> setting2Pref = new HashMap<>();
    /**
     * Sized to the number of constants because the static block puts exactly one entry per
     * constant.
     */
    private static final Map<String, PrefKey> str2enum = new HashMap<>(PrefKey.values().length);

    public static int count() {
        // values() builds a new array on each call, so each call to count allocates.
        return PrefKey.values().length;
    }

    /**
     * Converts a minified string value for the given key back to its
     * expanded form.
     */
    public static Object deminify(PrefKey key, String value) {
        // Only booleans are converted. For example, "1" gives true and "0" or "2" gives false,
        // while non-numeric text throws NumberFormatException. Every other type comes back as the
        // same string.
        if (key.type == boolean.class) {
            return Integer.valueOf(value) == 1;
        } else {
            return value;
        }
    }

    /**
     * Retrieves the Delta Walker preference key corresponding to the given
     * general script setting key.
     *
     * @param key The general settings (pseudo-scripting) key to convert.
     * @return The type-safe Delta Walker {@code PrefKey} that equates to it.
     */
    public static PrefKey fromScript(SettingKey key) {
        // Only the setting keys put in the static block are mapped. Any other key throws
        // IllegalArgumentException rather than returning null.
        if (!setting2Pref.containsKey(key)) {
            throw new IllegalArgumentException("Setting key does not exist: " + key);
        }

        PrefKey result = setting2Pref.get(key);

        return result;
    }

    /**
     * Retrieves the enum instance for the given serialization string.
     *
     * @param value The short string save token for this key.
     *
     * @return The corresponding enum constant.
     */
    public static PrefKey fromString(String value) {
        // An unknown or null token returns null. minify dereferences the result right away, so it
        // cannot take unknown tokens.
        return str2enum.get(value);
    }

    public static boolean isPrintPrefKey(String key) {
        // Tests the token, not the constant name: "p.mb" is a print key, and so is every P_
        // constant. A null key throws NullPointerException.
        return key.startsWith("p.");
    }

    /**
     * This gets the minified, binary JSON expansion for the given
     * key and string value.
     */
    public static Object minify(String key, String value) {
        // Example: minify("c.ce", "TRUE") gives 1, because parseBoolean ignores case, and any
        // other text gives 0. minify("d.cbs", "256") gives Integer 256. A malformed number throws
        // NumberFormatException.
        PrefKey prefKey = fromString(key);
        Class<?> type = prefKey.type;

        if (type == boolean.class) {
            return Boolean.parseBoolean(value) ? 1 : 0;
        } else if (type == int.class) {
            return Integer.parseInt(value);
        } else if (type == long.class) {
            return Long.parseLong(value);
        } else if (type == float.class) {
            return Float.parseFloat(value);
        } else if (type == double.class) {
            return Double.parseDouble(value);
        } else {
            // The assert only runs with assertions enabled. Without them, any type not listed
            // above passes the string through unchanged.
            assert type == String.class;

            return value;
        }
    }

    public static List<PrefKey> sessionKeys() {
        // Half the constant count is just a starting capacity; the list grows as needed.
        List<PrefKey> keys = new ArrayList<>(PrefKey.count() / 2);

        for (PrefKey key : PrefKey.values()) {
            if (key.isSession()) {
                keys.add(key);
            }
        }

        // Each call builds a fresh list and returns it wrapped as read-only.
        return Collections.unmodifiableList(keys);
    }

    static {
        // Create a hash map for fast tokenization
        for (PrefKey key : PrefKey.values()) {
            // Static initializers run in textual order, so the constants and both maps already
            // exist here. With assertions off, a duplicate token would silently replace the
            // earlier key in the map.
            assert !str2enum.containsKey(key.jsonKey);

            str2enum.put(key.jsonKey, key);
        }

        // Map Delta Walker preference keys to script (a.k.a. Setting) keys.
        setting2Pref.put(SettingKey.C_FOLLOW_SYMLINKS, C_FOLLOW_SYMLINKS);
        // Each put pairs a setting key with the preference of the same name. fromScript can
        // resolve only these pairs.
        setting2Pref.put(SettingKey.C_IGNORE_CHAR_CASE, C_IGNORE_CHAR_CASE);
        setting2Pref.put(SettingKey.C_IGNORE_LINE_ENDINGS, C_IGNORE_LINE_ENDINGS);
        setting2Pref.put(SettingKey.C_IGNORE_WHITESPACE, C_IGNORE_WHITESPACE);
        setting2Pref.put(SettingKey.C_LAUNCH_MRU, C_LAUNCH_MRU);
        setting2Pref.put(SettingKey.C_OPEN_REPORT_IN_BROWSER, C_OPEN_REPORT_IN_BROWSER);
        setting2Pref.put(SettingKey.D_COMP_BBB_THRESHOLD, D_COMP_BBB_THRESHOLD);
        setting2Pref.put(SettingKey.D_COMP_BBB_THRESHOLD_ON, D_COMP_BBB_THRESHOLD_ON);
        setting2Pref.put(SettingKey.D_COMP_BY_CONTENT, D_COMP_BY_CONTENT);
        setting2Pref.put(SettingKey.D_COMP_DATE_THRESHOLD, D_COMP_DATE_THRESHOLD);
        setting2Pref.put(SettingKey.D_COMP_METHOD, D_COMP_METHOD);
        setting2Pref.put(SettingKey.D_COMP_IGNORE_DAYLIGHT_DIFFS, D_COMP_IGNORE_DAYLIGHT_DIFFS);
        setting2Pref.put(SettingKey.D_COMP_IGNORE_TIMEZONE_DIFFS, D_COMP_IGNORE_TIMEZONE_DIFFS);
        setting2Pref.put(SettingKey.D_LIST_FOLDERS_FIRST, D_LIST_FOLDERS_FIRST);
    }

    /**
     * The short token serves as the JSON property name, the fromString lookup key and the toString
     * result.
     */
    private final String jsonKey;
    /**
     * Held as a plain Object, so its boxed class may differ from type. Only its toString form is
     * exposed.
     */
    private final Object defValue;
    private final Class<?> type;
    /**
     * True for keys collected by sessionKeys.
     */
    private final boolean session;

    PrefKey(String jsonToken, Object defaultValue, Class<?> type, boolean isSession) {
        jsonKey = jsonToken;
        this.type = type;
        defValue = defaultValue;
        session = isSession;
    }

    public String defaultValue() {
        // Example: false gives "false" and 0.75 gives "0.75". The result is in the textual form
        // that minify and toJsonWriter parse for the key's type.
        return defValue.toString();
    }

    public boolean isSession() {
        return session;
    }

    public String toJson() {
        return jsonKey;
    }

    public void toJsonWriter(JsonWriter aWriter, String value) throws IOException {
        // Applies the same type switch as minify but writes the pair straight to the writer. The
        // name is written before the value, so the writer must be inside an open JSON object.
        // Booleans go out as 1 or 0, which deminify reads back.
        if (type == boolean.class) {
            aWriter.name(jsonKey).value(Boolean.parseBoolean(value) ? 1 : 0);
        } else if (type == int.class) {
            aWriter.name(jsonKey).value(Integer.parseInt(value));
        } else if (type == long.class) {
            aWriter.name(jsonKey).value(Long.parseLong(value));
        } else if (type == float.class) {
            aWriter.name(jsonKey).value(Float.parseFloat(value));
        } else if (type == double.class) {
            aWriter.name(jsonKey).value(Double.parseDouble(value));
        } else {
            assert type == String.class;

            aWriter.name(jsonKey).value(value);
        }
    }

    @Override
    public String toString() {
        // Returns the token rather than the constant name. fromString accepts this output, while
        // Enum.valueOf needs name().
        return jsonKey;
    }

    /**
     * Exposes the declared value type that the serialization methods switch on.
     */
    public Class<?> type() {
        return type;
    }
}
