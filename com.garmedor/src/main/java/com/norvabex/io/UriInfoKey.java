package com.norvabex.io;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Locale;

/**
 * The properties a URI info may carry besides its URI. Each has a name, used in JSON and in
 * scripts, and a value type; secrets and snapshot trees are not saved.
 */
public enum UriInfoKey {

    ACCOUNT_ID("accountId", String.class, true),
    AUTH_TOKEN("authToken", String.class, false),
    BOM("bom", BomHeader.class, true),
    BOOKMARK("bookmark", String.class, true),
    COMPARE_MODE("compareMode", String.class, true),
    DISPLAY_URI("displayUri", String.class, true),
    EMAIL("email", String.class, true),
    ENCODING("encoding", String.class, true),
    EXPLICIT_MODE("explicitMode", Boolean.class, true),
    LINE_ENDING("lineEnding", String.class, true),
    LOCALE("locale", Locale.class, true),
    PASSIVE_MODE("passiveMode", Boolean.class, true),
    PASSWORD("password", String.class, false),
    PDF_COMPARE_MODE("pdfCompareMode", String.class, true),
    SNAPSHOT_PATH("snapshotPath", String.class, true),
    SNAPSHOT_TREE("snapshotTree", Object.class, false),
    SSH_KEY("sshKey", String.class, true),
    SSH_PASSPHRASE("sshPassphrase", String.class, false),
    TITLE("title", String.class, true),
    USER_DIR_IS_ROOT("userDirIsRoot", Boolean.class, true),
    USERNAME("username", String.class, true);

    /**
     * @return the key of the JSON name, or <code>null</code> if there is none
     */
    public static UriInfoKey fromJson(String name) {
        return fromScript(name);
    }

    /**
     * @return the key of the script property name, or <code>null</code> if there is none
     */
    public static UriInfoKey fromScript(String name) {
        for (UriInfoKey key : values()) {
            if (key.name.equals(name)) {
                return key;
            }
        }
        return null;
    }

    private final String name;

    private final boolean savable;

    private final Class<?> valueType;

    private UriInfoKey(String name, Class<?> valueType, boolean savable) {
        this.name = name;
        this.valueType = valueType;
        this.savable = savable;
    }

    /**
     * Reads this key's value.
     *
     * @return the value, or <code>null</code> (the value skipped) if it can't be read as this
     *         key's type
     */
    public Object fromJsonReader(JsonReader jr) throws IOException {
        JsonToken token = jr.peek();
        if (valueType == Boolean.class && token == JsonToken.BOOLEAN) {
            return jr.nextBoolean();
        }
        if (token != JsonToken.STRING) {
            jr.skipValue();
            return null;
        }
        String text = jr.nextString();
        if (valueType == BomHeader.class) {
            for (BomHeader bom : BomHeader.values()) {
                if (bom.name().equals(text)) {
                    return bom;
                }
            }
            return null;
        }
        if (valueType == Locale.class) {
            return Locale.forLanguageTag(text);
        }
        return valueType == String.class ? text : null;
    }

    /**
     * @return whether values of this key are written with the URI info
     */
    public boolean isSavable() {
        return savable;
    }

    public String toJson() {
        return name;
    }

    /**
     * Writes this key and its value as a member of the current JSON object.
     */
    public void toJsonWriter(JsonWriter jw, Object value) throws IOException {
        jw.name(name);
        if (value instanceof Boolean b) {
            jw.value(b.booleanValue());
        } else if (value instanceof BomHeader bom) {
            jw.value(bom.name());
        } else if (value instanceof Locale locale) {
            jw.value(locale.toLanguageTag());
        } else {
            jw.value(value.toString());
        }
    }

    public String toScript() {
        return name;
    }
}
