/*
 * Abstract base for folder-comparison filters that decide whether a file or folder is acted on,
 * holding an action, a target, an enabled flag, an id and a description. The nested enums convert
 * between display text, short JSON codes, integer codes and the script API values. Subclasses
 * supply type() and getExpression(), which the base uses in hashCode, report and toStringArray.
 * matches(IFile) checks only the enabled flag and the file-or-folder target, so a subclass such as
 * PathFilter calls it first and then applies its own test. toJson writes the shared fields, a
 * subclass appends its own after them, and fromJson reads nothing here.
 */
package com.garmedor.structure;

import com.garmedor.DocType;
import com.garmedor.Msg;
import com.garmedor.interfaces.IFolderFilter;
import com.garmedor.script.Filter;
import com.norvabex.StringUtil;
import com.norvabex.interfaces.IJsonState;
import com.norvabex.io.IFile;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class FolderFilter  implements IFolderFilter , IJsonState {
    
    //---------------------------------------------------------------------------------------------
    // Class constants
    //---------------------------------------------------------------------------------------------
    public static final String FDFF_ID_01 = "f1";
    public static final String FDFF_ID_02 = "f2";
    public static final String FDFF_ID_03 = "f3";
    public static final String FDFF_ID_04 = "f4";
    public static final String FDFF_ID_05 = "f5";
    
    //---------------------------------------------------------------------------------------------
    // Class Types
    //---------------------------------------------------------------------------------------------
    public static final class Tag {
        /**
         * Element names for the XML built by report(); REGEX_TYPE is added by PathFilter.report.
         */
        public static final String ACTION     = "action";
        public static final String ENABLED    = "enabled";
        public static final String EXPRESSION = "expression";
        public static final String FILTER     = "filter";
        public static final String REGEX_TYPE = "regex";
        public static final String TARGET     = "target";
        
        /**
         * Private constructor so this holder of constants cannot be instantiated.
         */
        private Tag() {}
    } // Tag
    
    //---------------------------------------------------------------------------------------------
    public enum Action {
        /**
         * Each action carries its display text, an integer code (EXCLUDE 0, INCLUDE 1, ALIGN 2)
         * and a one-letter JSON code.
         */
        ALIGN   (Msg.FolderFilter_Action_align  , 2, "a"),
        EXCLUDE (Msg.FolderFilter_Action_exclude, 0, "e"),
        INCLUDE (Msg.FolderFilter_Action_include, 1, "i");
        
        //-----------------------------------------------------------------------------------------
        private static final Map<String, Action> str2Enum = new HashMap<>(6);
        static {
            // Display text and JSON code go into the same map, which is why it is sized for six
            // keys. As a result fromJson and fromString accept either form, so both "e" and the
            // localized exclude text give EXCLUDE.
            for (Action action : Action.values()) {
                str2Enum.put(action.text,     action);
                str2Enum.put(action.jsonText, action);
            }
        }
        
        /**
         * Maps boolean (Script API) to Action. 
         * <p>
         * <ul>
         * <li>Excluded => true  => Action.EXCLUDE</li>
         * <li>Included => false => Action.INCLUDE</li>
         * <li>Align    => null  => Action.ALIGN</li>
         * </ul> 
         * @param exclude possible values: true, false and null
         * @return  EXCLUDE (if 'exclude' == true) or INCLUDE (if 'exclude' == false) 
         *          or ALIGN (if 'exclude' == null)
         */
        public static Action fromBool(Boolean exclude) {
            if (exclude == null)
                return ALIGN;
            else if (exclude)
                return EXCLUDE;
            else
                return INCLUDE;
        }
        
        /**
         * Returns EXCLUDE for 0 and INCLUDE for every other value. The assert rejects values other
         * than 1 only when assertions are enabled, so with them off, 2 yields INCLUDE.
         */
        public static Action fromInt(int val) {
            if (val == EXCLUDE.intVal)
                return EXCLUDE;
            
            assert val == INCLUDE.intVal;
            return INCLUDE;
        }
        
        /**
         * With assertions disabled an unknown key returns null instead of failing.
         */
        public static Action fromJson(String string) {
            assert str2Enum.containsKey(string);
            return str2Enum.get(string);
        }
        
        public static Action fromString(String string) {
            assert str2Enum.containsKey(string);
            return str2Enum.get(string);
        }
        
        //-----------------------------------------------------------------------------------------
        private final int    intVal;
        private final String text;
        private final String jsonText;
        
        private Action(String text, int intVal, String jsonText) {
            this.text = text;
            this.intVal = intVal;
            this.jsonText = jsonText;
        }
        
        /**
         * Inverse of fromBool for EXCLUDE and INCLUDE only. ALIGN has no boolean form and throws
         * IllegalArgumentException, so PathFilter.isExclude throws for ALIGN filters.
         */
        public boolean toBool() {
            if (this == EXCLUDE)
                return true;
            if (this == INCLUDE)
                return false;
            throw new IllegalArgumentException("toBool() can only be called with 'true' or 'false'.");
        }
        
        public int toInt() { return this.intVal; }
        
        public String toJson() { return jsonText; }
        
        @Override  public String toString() { return this.text; }
    } // Action
    
    //---------------------------------------------------------------------------------------------
    public enum Target {
        /**
         * BOTH's display text comes from NLS.bind, which puts the files and folders texts into the
         * both template. The integer codes are 0 to 2 and the JSON codes are "f&d", "f" and "d".
         */
        BOTH   (NLS.bind(Msg.FolderFilter_Target_both, Msg.FolderFilter_Target_files, Msg.FolderFilter_Target_folders), 0, "f&d"),
        FILES  (Msg.FolderFilter_Target_files,   1, "f"),
        FOLDERS(Msg.FolderFilter_Target_folders, 2, "d");
        
        //-----------------------------------------------------------------------------------------
        private static final Map<Integer, Target> int2Enum = new HashMap<>(3);
        private static final Map<String,  Target> str2Enum = new HashMap<>(6);
        static {
            // Two maps are kept: one keyed by integer code for fromInt, and one holding both text
            // forms for fromJson and fromString.
            for (Target target : Target.values()) {
                int2Enum.put(target.intVal, target);
                str2Enum.put(target.text,   target);
                str2Enum.put(target.jsonText, target);
            }
        }
        
        /**
         * Unlike Action.fromInt there is no fallback or assert, so a code outside 0..2 returns
         * null.
         */
        public static Target fromInt(int val) {
            return int2Enum.get(val);
        }
        
        /**
         * Shares the map with fromString, so a display text is also accepted here; an unknown
         * string returns null.
         */
        public static Target fromJson(String string) {
            return str2Enum.get(string);
        }
        
        /**
         * Converts a script API target to this enum. Null throws NullPointerException instead of
         * falling through the switch.
         */
        public static Target fromScript(com.garmedor.script.FolderFilter.Target target) {
            if (target == null)
                throw new NullPointerException("'target' cannot be 'null'.");
            
            switch (target) {
            case FILES               : return Target.FILES;
            case FILES_AND_FOLDERS   : return Target.BOTH;
            case FOLDERS             : return Target.FOLDERS;
            default                  :
                throw new IllegalArgumentException("Unknown 'target': " + target);
            }
        }
        
        /**
         * Reverse of the overload above; the compiler picks between them by the enum type of the
         * argument.
         */
        public static com.garmedor.script.FolderFilter.Target fromScript(FolderFilter.Target target) {
            if (target == null)
                throw new NullPointerException("'target' cannot be 'null'.");
            
            switch (target) {
            case BOTH                : return com.garmedor.script.FolderFilter.Target.FILES_AND_FOLDERS;
            case FILES               : return com.garmedor.script.FolderFilter.Target.FILES;
            case FOLDERS             : return com.garmedor.script.FolderFilter.Target.FOLDERS;
            default                  :
                throw new IllegalArgumentException("Unknown 'target': " + target);
            }
        }
        
        public static Target fromString(String string) {
            return str2Enum.get(string);
        }
        
        //-----------------------------------------------------------------------------------------
        private final int    intVal;
        private final String text;
        private final String jsonText;
        
        private Target(String name, int intVal, String jsonText) {
            text = name;
            this.intVal = intVal;
            this.jsonText = jsonText;
        }
        
        public int toInt() { return intVal; }
        
        public String toJson() { return jsonText; }
        
        @Override  public String toString() { return text; }
    } // Target
    
    //---------------------------------------------------------------------------------------------
    public enum Type {
        /**
         * Each subtype carries its display text and the two-letter code written as "stp" by
         * toJson.
         */
        ALIGN    (Msg.FolderFilter_Type_align,     "ao"),
        ATTRIBUTE(Msg.FolderFilter_Type_attribute, "at"),
        PATH     (Msg.FolderFilter_Type_path,      "nm"),
        SIZE     (Msg.FolderFilter_Type_size,      "sz"),
        TIME     (Msg.FolderFilter_Type_time,      "dt");
        
        //-----------------------------------------------------------------------------------------
        private static final Map<String, Type> str2Enum = new HashMap<>(6);
        static {
            for (Type type : Type.values()) {
                str2Enum.put(type.text,     type);
                str2Enum.put(type.jsonText, type);
            }
        }
        
        public static Type fromJson(String string) {
            assert str2Enum.containsKey(string);
            return str2Enum.get(string);
        }
        
        public static Type fromString(String string) {
            assert str2Enum.containsKey(string);
            return str2Enum.get(string);
        }
        
        //-----------------------------------------------------------------------------------------
        private final String text;
        private final String jsonText;
        
        private Type(String text, String jsonText) {
            this.text = text;
            this.jsonText = jsonText;
        }
        
        public String toJson() { return jsonText; }
        
        @Override  public String toString() { return text; }
    } // Type
    
    //---------------------------------------------------------------------------------------------
    // Object constants
    //---------------------------------------------------------------------------------------------
    private final Action       action;
    /**
     * The first constructor sets this to the empty string; the copy constructor carries over the
     * source's value.
     */
    private final String       description;
    private final boolean      enabled;
    /**
     * Lazily computed hash cache. Zero means not yet computed, so a hash that really is 0 is
     * recomputed on every call; volatile makes a computed value visible to other threads.
     */
    private volatile int       hashCode;
    /**
     * Stored through StringUtil.makeSafe rather than as passed.
     */
    private final String       jsonId;
    private final Target       target;
    
    //---------------------------------------------------------------------------------------------
    // Construction
    //---------------------------------------------------------------------------------------------
    public FolderFilter(Action action, Target target, boolean enabled, String jsonId) {
        // action and target are checked before any field is set, so a half-initialized filter is
        // never built.
        if (action == null) throw new NullPointerException("action"); 
        if (target == null) throw new NullPointerException("target"); 
        
        this.action      = action;
        this.target      = target;
        this.enabled     = enabled;
        this.jsonId      = StringUtil.makeSafe(jsonId);
        this.description = "";
    } // FolderFilter(Action, Target, enabled, jsonId)
    
    /**
     * Copy constructor that may change only the enabled flag. There are no null checks, so filter
     * must be non-null. The hash cache is not copied; because enabled is not part of the hash, the
     * recomputed value matches the source's.
     */
    public FolderFilter(FolderFilter filter, boolean enabled) {
        this.action      = filter.action;
        this.enabled     = enabled;
        this.target      = filter.target;
        this.jsonId      = filter.jsonId;
        this.description = filter.description;
    } // FolderFilter(FolderFilter, enabled)
    
    @Override  public Action action() { return action; }
    
    //---------------------------------------------------------------------------------------------
    protected Element createElement(Document domDoc, Element parent, String name, String value, boolean isCData) {
        // A null or empty value leaves the element with no content. With isCData the value goes
        // into a CDATA section instead of escaped text. The element is appended to parent before
        // it is returned.
        Element elt = domDoc.createElement(name);
        if (!StringUtil.isEmpty(value)) {
            if (isCData)
                elt.appendChild(domDoc.createCDATASection(value));
            else
                elt.setTextContent(value);
                
        }
        parent.appendChild(elt);
        return elt;
    } // createElement(Document, Element, String, String, boolean)
    
    @Override  public DocType docType() { return DocType.FOLDER; }
    
    @Override
    public boolean equals(Filter o, boolean strict) {
        // The cast is unchecked, so passing a Filter that is not a FolderFilter throws
        // ClassCastException. Only action and target are compared here, plus the enabled flag when
        // strict; subclasses compare their own fields. For example, an enabled and a disabled
        // INCLUDE/FILES filter are equal when not strict.
        FolderFilter other = (FolderFilter)o;
        if (strict && isEnabled() != other.isEnabled())
            return false;
        if (action != other.action || target != other.target)
            return false;
        return true;
    } // equals(Filter, strict)
    
    @Override
    public boolean equals(Object o) {
        if (o instanceof FolderFilter) {
            // Non-strict comparison, so the enabled flag is ignored, which keeps equals consistent
            // with hashCode, which also leaves it out.
            return equals((Filter)o, false);
        }
        
        return false;
    } // equals(Object)
    
    /**
     * Reading is a no-op; every field is final and set only by the constructors.
     */
    @Override  public void fromJson(JsonReader jr) throws IOException {  /* NOP */ }
    
    //---------------------------------------------------------------------------------------------
    @Override
    public String getDescription() { return description; }
    
    @Override
    public String getDisplayExpression() { return getExpression(); }
    
    //---------------------------------------------------------------------------------------------
    /**
     * Maps this filter's target to the Script API target.
     */
    @Override
    public com.garmedor.script.FolderFilter.Target getTarget() {
        // Same mapping as Target.fromScript(FolderFilter.Target), but an unexpected value throws
        // IllegalStateException because it reflects this object's state.
        switch (target()) {
        case BOTH   : return com.garmedor.script.FolderFilter.Target.FILES_AND_FOLDERS;
        case FILES  : return com.garmedor.script.FolderFilter.Target.FILES;
        case FOLDERS: return com.garmedor.script.FolderFilter.Target.FOLDERS;
        default     :
            throw new IllegalStateException("target=" + target());
        }
    } // getTarget()
    
    //---------------------------------------------------------------------------------------------
    @Override
    public int hashCode() {
        // Standard 17/31 combination of type, action, target and expression. The enabled flag is
        // excluded, so clones that differ only in it hash alike. getExpression() must already
        // return its final value on the first call, because the result is cached.
        int code = hashCode;
        if (code == 0) {
            code = 17;
            code = 31 * code + this.type().hashCode();
            code = 31 * code + action.hashCode();
            code = 31 * code + target.hashCode();
            code = 31 * code + this.getExpression().hashCode();
            hashCode = code;
        }
        return code;
    } // hashCode()
    
    //---------------------------------------------------------------------------------------------
    @Override  public boolean isEnabled() { return enabled; }
    
    @Override  public String jsonId() { return jsonId; }
    
    @Override
    public boolean matches(IFile file) {
        // A null file or a disabled filter never matches. Otherwise only the target is checked:
        // FOLDERS rejects files, FILES rejects folders, and BOTH lets everything through.
        if (file == null || !isEnabled())
            return false;
        boolean isFolder = file.isDirectory(false);
        if (target==Target.FOLDERS && !isFolder || target==Target.FILES && isFolder) 
            return false;
        return true;
    } // matches(IFile)
    
    @Override
    public boolean matches(String changed, String path) {
        // The two-string form is not supported by folder filters and always throws.
        throw new UnsupportedOperationException("matches(String name1, String name2)");
    }
    
    //---------------------------------------------------------------------------------------------
    @Override
    public Element report(Element parent) {
        Document doc = parent.getOwnerDocument();
        // Produces a filter element with children enabled, action, target and expression, for
        // example <filter><enabled>true</enabled>…</filter>. It uses the display texts (toString),
        // not the JSON codes, and puts the expression in CDATA.
        Element filterElt = createElement(doc, parent, Tag.FILTER, null, false);
        
        createElement(doc, filterElt, Tag.ENABLED,    Boolean.toString(isEnabled()), false);
        createElement(doc, filterElt, Tag.ACTION,     action().toString(), false);
        createElement(doc, filterElt, Tag.TARGET,     target().toString(), false);
        createElement(doc, filterElt, Tag.EXPRESSION, getDisplayExpression(), true);
        
        return filterElt;
    } // report(Element)
    
    /**
     * The base always asks for a recompare; PathFilter narrows this to disabled filters.
     */
    @Override
    public boolean requiresRecompare() { return true; }
    
    //---------------------------------------------------------------------------------------------
    @Override  public Target target() { return target; }
    
    //---------------------------------------------------------------------------------------------
    @Override  public abstract Type type();
    
    //---------------------------------------------------------------------------------------------
    @Override
    public void toJson(JsonWriter jw) throws IOException {
        // Writes name/value pairs only, without beginObject/endObject, so the caller must have an
        // object open. Subclasses append their fields after calling this. Action and target use
        // their short codes, for example "act":"i" and "tgt":"f".
        jw.name("tp").value(docType().toJson());
        jw.name("stp").value(type().toJson());
        jw.name("on").value(isEnabled());
        jw.name("act").value(action().toJson());
        jw.name("tgt").value(target().toJson());
        jw.name("dsc").value(getDescription());
    } // toJson(JsonWriter)
    
    //---------------------------------------------------------------------------------------------
    @Override
    public String toString() {
        // Diagnostic text covering the base fields only; expression and subclass state are not
        // included.
        String info =    "docType="   + docType()
                    + "   type="      + type()
                    + "   enabled="   + isEnabled()
                    + "   action="    + action()
                    + "   target="    + target()
                    ;
        return info;
    }
    
    //---------------------------------------------------------------------------------------------
    @Override
    public String[] toStringArray(boolean header) {
        // The header row and the data rows use the same column order: expression, type, regex flag
        // as Yes/No, target, action.
        if (header)
            return new String[] {"Filter", "Type", "RegEx","Target","Action"};
        
        String regex = isRegexType() ? "Yes" : "No";
        return new String[]{getDisplayExpression(),type().toString(),regex,target().toString(),action().toString()};
    }
    
} // FolderFilter
