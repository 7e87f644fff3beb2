/*
 * Static helpers for maps from Role to UriInfo, plus conversion of single UriInfo values to and
 * from the script form and JSON. readUriInfos reads a JSON object keyed by role, passes each value
 * to readUriInfo, which passes its "ps" member to readProps, and then calls makeUriInfosSafe so
 * each role from Relation.roles(true) maps to a non-null UriInfo. hasError, isEmpty, log,
 * replaceDisplayWithEmptyUris and writeUriInfos call methods on values without null checks, so
 * they expect a map in that filled state. UriInfo values are never changed in place; cloneUpdate
 * methods return new instances that are written back through Entry.setValue.
 */
package com.garmedor;

import com.garmedor.script.Role;
import com.norvabex.io.ContentType;
import com.norvabex.io.FileType;
import com.norvabex.io.FileUtil;
import com.norvabex.io.UriInfoKey;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public abstract class UriInfoUtil {

    private static final Logger LOG = LoggerFactory.getLogger(UriInfoUtil.class);

    /**
     * Each title is picked by the key's toInt() index, so titles must be long enough for every key
     * in the map; the map's entries must support setValue.
     */
    public static void addTitles(Map<Role, UriInfo> uriInfos, String[] titles) {
        for (Entry<Role, UriInfo> entry : uriInfos.entrySet()) {
            UriInfo uriInfo = entry.getValue();
            entry.setValue(uriInfo.cloneUpdateTitle(titles[entry.getKey().toInt()]));
        }
    }

    /**
     * Returns a new UriInfo with an empty snapshot path and no snapshot trees; the caller's
     * instance is left as it was.
     */
    public static UriInfo clearSnapshotProperties(UriInfo uriInfo) {
        uriInfo = uriInfo.cloneUpdateSnapshotPath("");
        uriInfo = uriInfo.cloneUpdateSnapshotTrees(Collections.emptyMap());
        return uriInfo;
    }

    /**
     * The property map stays null when the script has no properties, so the UriInfo gets null
     * rather than an empty map. One unrecognised property name throws and aborts the whole
     * conversion.
     */
    public static UriInfo fromScript(com.garmedor.script.UriInfo sui) {
        
        Map<String,String> props = sui.properties();
        Map<UriInfoKey,Object> _props = null;
        if (! props.isEmpty()) {
            _props = new HashMap<>();

            for (Entry<String,String> entry : props.entrySet()) {

                String strKey = entry.getKey();
                    UriInfoKey key = UriInfoKey.fromScript(strKey);
                    if (key == null)
                        throw new IllegalArgumentException("Invalid UriInfo property name: "+strKey);
                
                String value = entry.getValue();

                _props.put(key, value);
            }
        }

        // The script's uri is resolved through FileUtil.resolvePath before the UriInfo is built.
        String uri = FileUtil.resolvePath(sui.getUri(), null);

        return new UriInfo(uri, null, _props);
    }
    
    /**
     * Unlike guessFileType, an empty map is allowed here and simply yields UNKNOWN. For an EnumMap
     * the scan follows enum declaration order, so an earlier role wins.
     */
    public static ContentType guessContentType(Map<Role, UriInfo> uriInfos) {

        if (uriInfos == null) throw new NullPointerException("uriInfos");

        // Return content type of first non-null UriInfo if known
        for (UriInfo uriInfo : uriInfos.values()) {

            if (uriInfo != null) {

                ContentType cType = uriInfo.contentType();
                if (! cType.isUnknown()) return cType;
            }
        }

        return ContentType.UNKNOWN;
    }

    public static FileType guessFileType(Map<Role, UriInfo> uriInfos) {
        return guessFileType(uriInfos, null);
    }

    /**
     * The first non-null value with a known file type wins, in map iteration order; the fallback
     * is used only when none is known, and a null fallback gives UNKNOWN.
     */
    public static FileType guessFileType(Map<Role, UriInfo> uriInfos, FileType fallbackType) {

        if (uriInfos == null) throw new NullPointerException("uriInfos");
        if (uriInfos.isEmpty())  throw new IllegalArgumentException("uriInfos");

        // Return file type of first non-null UriInfo if known
        for (UriInfo uriInfo : uriInfos.values()) {

            if (uriInfo != null) {

                FileType fileType = uriInfo.fileType();
                if (! fileType.isUnknown()) return fileType;
            }
        }

        return (fallbackType != null) ? fallbackType : FileType.UNKNOWN;
    }

    /**
     * Stops at the first value reporting an error; every value must be non-null.
     */
    public static boolean hasError(Map<Role, UriInfo> uriInfos) {

        for (UriInfo uriInfo : uriInfos.values()) 
            if (uriInfo.hasError())  return true;

        return false;
    }

    /**
     * Also returns true for a map with no entries, since the loop never clears the flag.
     */
    public static boolean isEmpty(Map<Role, UriInfo> uriInfos) {

        boolean empty = true;
        for (UriInfo uriInfo : uriInfos.values()) {

            if (! uriInfo.isEmpty()) {

                empty = false;
                break;
            }
        }
        return empty;
    }

    /**
     * Only the roles from Relation.roles(threeWay) are compared, so entries for other roles are
     * ignored. For each role both sides must be null, or both non-null, equal and with equal
     * snapshotPath. Example: a has ONE mapped and b has none for ONE, so the method returns false.
     */
    public static boolean uriInfosEqual(Map<Role, UriInfo> a, Map<Role, UriInfo> b, boolean threeWay) {

        if (a == b) {
            return true;
        } else if ((a == null) || (b == null)) {
            return false;
        }
        
        Set<Role> roles = Relation.roles(threeWay);
        for (Role role : roles) {
            
            UriInfo uiA = a.get(role);
            UriInfo uiB = b.get(role);

            if (((uiA == null) && (uiB == null)) || 
                    ((uiA != null) && (uiB != null) && uiA.equals(uiB)
                        && uiA.snapshotPath().equals(uiB.snapshotPath()))) {
                continue;
            }

            return false;
        }

        return true;
    }

    /**
     * Three-way only when TWO is present, non-empty and has no error; an absent TWO key gives
     * false.
     */
    public static boolean isThreeWay(Map<Role, UriInfo> uriInfos) {
        boolean threeWay = false;
        if (uriInfos.containsKey(Role.TWO)) {
            
            UriInfo uriInfo = uriInfos.get(Role.TWO);
            threeWay = !uriInfo.isEmpty() && !uriInfo.hasError();
        }
        return threeWay;
    }

    public static void log(Map<Role, UriInfo> uriInfos) {

        // Returns early so the log strings are not built when info logging is off.
        if (! LOG.isInfoEnabled()) return;

        for (Entry<Role, UriInfo> entry : uriInfos.entrySet()) {
            
            UriInfo uriInfo = entry.getValue();
            // Entries with an empty uri, such as the placeholders from makeUriInfosSafe, are not
            // logged.
            if (!uriInfo.uri().isEmpty()) {
                LOG.info(entry.getKey()+": "+uriInfo.toString());
            }
        }
    }

    /**
     * Only absent or null roles are filled; existing values are kept. Each placeholder has an
     * empty uri and the given file type.
     */
    public static void makeUriInfosSafe(Map<Role, UriInfo> uriInfos, FileType fType) {

        if (uriInfos == null) throw new NullPointerException("uriInfos");

        Set<Role> roles = Relation.roles(true);

        for (Role role : roles) {

            if (uriInfos.get(role) == null) {

               uriInfos.put(role, new UriInfo("", fType)); 
            }
        }
    }

    /**
     * Returns null for an empty JSON object, because the EnumMap is created only when at least one
     * member follows.
     */
    private static Map<UriInfoKey, Object> readProps(JsonReader jr)
            throws IOException {

        Map<UriInfoKey, Object> props = null;

        jr.beginObject();

        if (jr.hasNext()) props = new EnumMap<>(UriInfoKey.class);

        while (jr.hasNext()) {

            String key = jr.nextName();
            
            UriInfoKey _key = UriInfoKey.fromJson(key);
            assert(_key != null);
            
            // A null value is taken to mean the key is unknown, so it is logged and left out of
            // the map.
            Object value = _key.fromJsonReader(jr);

            if (value != null) {
                props.put(_key, value);
            } else {
                if (LOG.isWarnEnabled())
                    LOG.warn("Unknown UriInfoKey: "+key);
            }
        }

        jr.endObject();
        return props;
    }

    /**
     * Members may come in any order. A missing uri stays null and a missing "dtp" leaves
     * DocType.UNKNOWN, whose file and content types are passed on.
     */
    public static UriInfo readUriInfo(JsonReader jr) throws IOException {

        String uri = null;
        DocType docType = DocType.UNKNOWN;
        Map<UriInfoKey,Object> props = null;

        jr.beginObject();

        while (jr.hasNext()) {

            String key = jr.nextName();

            if (key.equals("uri")) {

                uri = jr.nextString();
                
            } else if (key.equals("dtp")) {

                docType = DocType.fromJson(jr.nextString());

            } else if (key.equals("ps")) {

                props = readProps(jr);

            } else {

                if (LOG.isWarnEnabled())
                    LOG.warn("Unknown JSON key: "+key);
                // skipValue consumes the unknown member's value so the reader stays positioned on
                // the next name.
                jr.skipValue();
            }
        }

        jr.endObject();

        return new UriInfo(uri, docType.fileType(), docType.contentType(), null, props);
    }

    public static Map<Role, UriInfo> readUriInfos(JsonReader jr) throws IOException {

        UriInfo uiRef = null;
        UriInfo uiOne = null;
        UriInfo uiTwo = null;
        Map<Role,UriInfo> uriInfos = new EnumMap<>(Role.class);

        jr.beginObject();
        
        if ((jr != null) && jr.hasNext()) {
            
            // Older data uses the names ancestor, first and second in place of role names.
            if (StateBoss.is(Pre.V_20)) {
                
                while (jr.hasNext()) {
                    String key = jr.nextName();
                    
                    if (key.equals("ancestor")) {
                        uiRef = UriInfoUtil.readUriInfo(jr);
                    } else if (key.equals("first")) {
                        uiOne = UriInfoUtil.readUriInfo(jr);
                    } else if (key.equals("second")) {
                        uiTwo = UriInfoUtil.readUriInfo(jr);
                    } else {
                        if (LOG.isWarnEnabled())
                            LOG.warn("Unknown JSON key: "+key);
                        jr.skipValue();
                    }
                }
                
                // Without an ancestor the older data was two-way, so values shift down one role.
                // Example: {"first":A,"second":B} gives REF=A, ONE=B, TWO=null.
                if (uiRef == null) { 
                    uiRef = uiOne;
                    uiOne = uiTwo;
                    uiTwo = null;
                }
            } else {                

                // Newer data uses each Role's toString() as the member name.
                while (jr.hasNext()) {
                    String key = jr.nextName();

                    if (key.equals(Role.REF.toString())) {
                        uiRef = UriInfoUtil.readUriInfo(jr);
                    } else if (key.equals(Role.ONE.toString())) {
                        uiOne = UriInfoUtil.readUriInfo(jr);
                    } else if (key.equals(Role.TWO.toString())) {
                        uiTwo = UriInfoUtil.readUriInfo(jr);
                    } else {
                        if (LOG.isWarnEnabled())
                            LOG.warn("Unknown JSON key: "+key);
                        jr.skipValue();
                    }
                }
            }
        }

        jr.endObject();

        // Roles missing from the JSON are stored as null here and replaced further down.
        uriInfos.put(Role.REF, uiRef);
        uriInfos.put(Role.ONE, uiOne);
        uriInfos.put(Role.TWO, uiTwo);

        // Pick the first FileType != UNKNOWN (or UNKNOWN if none != UNKNOWN)
        FileType fType = FileType.UNKNOWN;
        // EnumMap iterates in enum order, so the first role with a known file type decides the
        // type given to the placeholders.
        for (UriInfo uriInfo : uriInfos.values()) {
            
            if ((uriInfo != null) && (uriInfo.fileType() != FileType.UNKNOWN)) {
                
                fType = uriInfo.fileType();
                break;
            }
        }
        UriInfoUtil.makeUriInfosSafe(uriInfos, fType);
        
        return uriInfos;
    }
    
    /**
     * Replaces UriInfo.uri() with empty String if the UriInfo is a hint. 
     */
    public static void replaceDisplayWithEmptyUris(Map<Role, UriInfo> uriInfos) {

        // Only entries whose uri is a hint are replaced; others keep their value.
        for (Entry<Role, UriInfo> entry : uriInfos.entrySet()) {
            
            UriInfo uriInfo = entry.getValue();
            if (uriInfo.hasHintUri()) {

                entry.setValue(uriInfo.cloneUpdateUri("", true));
            }
        }
    }

    /**
     * Null or empty properties give a null map. Null property values are dropped, values are
     * converted with toString, and a key without a script name throws.
     */
    public static com.garmedor.script.UriInfo toScript(UriInfo ui) {

        Map<UriInfoKey,Object> props = ui.properties();
        Map<String,String> _props = null;
        if ((props != null) && (! props.isEmpty())) {
            
            _props = new HashMap<>();

            for (Entry<UriInfoKey,Object> entry : props.entrySet()) {

                UriInfoKey key = entry.getKey();
                String strKey = key.toScript();
                if (strKey == null)
                    throw new IllegalArgumentException("Invalid UriInfo property name: "+key);

                Object value = entry.getValue();
                if (value != null)
                    _props.put(strKey, value.toString());
            }
        }        
        
        com.garmedor.script.UriInfo uriInfo = 
            new com.garmedor.script.UriInfo(ui.uri(),  _props);

        return uriInfo;
    }
    
    /**
     * Roles are written in the order of the given set, and empty UriInfo values are left out. Each
     * role in roles needs a non-null entry, as makeUriInfosSafe leaves the map.
     */
    public static void writeUriInfos(JsonWriter jw, Map<Role, UriInfo> uriInfos, 
                Set<Role> roles) throws IOException {

        jw.beginObject();

        for (Role role : roles) {

            UriInfo uriInfo = uriInfos.get(role);

            if (!uriInfo.isEmpty()) {

                // The member name is the role's toString(), matching what the newer branch of
                // readUriInfos expects.
                jw.name(role.toString());
                uriInfo.toJson(jw);
            }
        }

        jw.endObject();
    }
}
