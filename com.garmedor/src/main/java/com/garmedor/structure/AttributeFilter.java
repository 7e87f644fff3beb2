/*
 * Filters files by one file attribute, such as hidden, writable or symbolic link, and applies it
 * only after the base folder-filter check passes. The nested Attribute enum gives each attribute a
 * Msg display string, an integer code and a short JSON key. At class load it builds lookup maps
 * from these, so an attribute can be resolved from a string, an integer or the scripting API's
 * Resource.Attribute. matches reads the file's attribute bits and tests the flag paired with the
 * chosen attribute. The list of attributes offered depends on the operating system.
 */
package com.garmedor.structure;

import com.garmedor.Msg;
import com.garmedor.script.Filter;
import com.garmedor.script.Resource;
import com.norvabex.io.FileInfo;
import com.norvabex.io.IFile;
import com.norvabex.util.OS;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class AttributeFilter extends FolderFilter implements com.garmedor.script.AttributeFilter {
    /**
    * @throws NullPointerException if attrib is null.
    */
    public AttributeFilter(FolderFilter.Action action, Attribute attrib, FolderFilter.Target target, boolean enabled, String description) {
        super(action, target, enabled, description);
        // The null check runs after super(), so a null attrib fails construction before any filter
        // object escapes.
        if(attrib == null) throw new NullPointerException("attrib");
        this.attrib = attrib;
    }

    /**
     * Shares the same attribute with the source; only the enabled state differs, as set by the
     * base copy constructor.
     */
    public AttributeFilter(AttributeFilter other, boolean enabled) {
        super(other, enabled);
        this.attrib = other.attrib;
    }

    public Attribute attribute() {
        return attrib;
    }

    @Override public AttributeFilter clone(boolean enabled) {
        return new AttributeFilter(this, enabled);
    }

    /**
     * The instanceof test comes first, so a null argument returns false. Attributes are enum
     * constants, so comparing them by identity is exact.
     */
    @Override public boolean equals(Filter o, boolean strict) {
        if(!(o instanceof AttributeFilter)) return false;
        if(this == o) return true;
        AttributeFilter other = (AttributeFilter)o;
        if(this.attrib == other.attrib && super.equals(o, strict))
            return true;
        else
            return false;
    }

    @Override public void fromJson(JsonReader jr) throws IOException { }
    /**
     * Converts through Attribute.toScript, so SYM_LINK is reported to scripts as
     * Resource.Attribute.SYMBOLIC_LINK.
     */
    @Override public Resource.Attribute getAttribute() {
        return Attribute.toScript(attrib);
    }

    /**
     * Derives exclusion from the base action's toBool() rather than storing a separate flag.
     */
    @Override public boolean getExclude() {
        return action().toBool();
    }

    @Override public String getExpression() {
        return attrib.displayName();
    }

    /**
     * Starts from 0 rather than a prime seed and caches the result; a computed 0 is
     * indistinguishable from "not cached", so that case is recomputed each call.
     */
    @Override public int hashCode() {
        int result = hashCode;
        if(result == 0) {
            result = 31 * result + attrib.hashCode();
            result = 31 * result + super.hashCode();
            hashCode = result;
        }
        return result;
    }

    @Override public boolean isRegexType() {
        return false;
    }

    @Override public boolean matches(IFile file) {
        // The base filter's own checks must pass before the attribute bits are read at all.
        if(!super.matches(file))
            return false;
        final int attribs = file.getAttributes();
        switch(attrib) {
            case ARCHIVE:
                // Each case tests the flag constant paired with its attribute: isSet for plain
                // attribute bits, hasPermission for the read, write and execute permissions.
                return FileInfo.isSet(attribs, 256);
            case EXECUTABLE:
                return FileInfo.hasPermission(attribs, 262144);
            case HIDDEN:
                return FileInfo.isSet(attribs, 32);
            case READABLE:
                return FileInfo.hasPermission(attribs, 65536);
            case SYM_LINK:
                return FileInfo.isSet(attribs, 64);
            case SYSTEM:
                return FileInfo.isSet(attribs, 128);
            case WRITABLE:
                boolean writable = FileInfo.hasPermission(attribs, 131072);
                // On Windows the WRITABLE constant is labelled as read-only, so the test is
                // inverted and the filter matches files that lack write permission, in line with
                // that label.
                if(OS.WIN)
                    return !writable;
                else
                    return writable;
            default:
                // Unreachable while the switch covers every constant; with assertions off it falls
                // back to "no match".
                assert false;
                return false;
        }
    }

    @Override public void toJson(JsonWriter jw) throws IOException {
        super.toJson(jw);
        // Stores the short JSON key, for example "sl" for SYM_LINK, which Attribute.fromJson maps
        // back.
        jw.name("at").value(attrib.toJson());
    }

    @Override public FolderFilter.Type type() { return FolderFilter.Type.ATTRIBUTE; }

    /**
     * Each constant carries a display string, a unique integer code from 0 to 6, and a short JSON
     * key; the static block turns these into lookup maps.
     */
    public enum Attribute {
        ARCHIVE(Msg.AttributeFilter_archive, 5, "a"),
        EXECUTABLE(Msg.AttributeFilter_executable, 2, "e"),
        HIDDEN(Msg.AttributeFilter_hidden, 0, "h"),
        READABLE(Msg.AttributeFilter_readable, 4, "ra"),
        SYM_LINK(Msg.AttributeFilter_symlink, 3, "sl"),
        SYSTEM(Msg.AttributeFilter_system, 6, "s"),
        /**
         * The display label is chosen once at class initialization from the OS, so on Windows the
         * same constant is shown as read-only.
         */
        WRITABLE((OS.WIN ? Msg.AttributeFilter_readonly : Msg.AttributeFilter_writable), 1, "r");

        public static Set<Attribute> attributes() {
            // Returns an unmodifiable set in insertion order: five attributes on Unix-like
            // systems, and the same five followed by ARCHIVE and SYSTEM on Windows.
            return OS.WIN ? ATTRIBS_WIN : ATTRIBS_UNIX;
        }

        public static Attribute fromInt(int intVal) {
            // Returns null for a code that no constant has, for example 7.
            return int2enum.get(intVal);
        }

        /** Caller should check that key exists before using. */
        public static Attribute fromJson(String key) {
            // Guarded only by an assert; with assertions disabled an unknown key returns null,
            // hence the caller's duty to check first.
            assert str2enum.containsKey(key);
            return str2enum.get(key);
        }

        public static Attribute fromScript(Resource.Attribute attrib)
        throws NullPointerException {
            if(attrib == null)
                throw new NullPointerException("'attrib' cannot be null.");
            switch(attrib) {
                case ARCHIVE:
                    return ARCHIVE;
                case EXECUTABLE:
                    return EXECUTABLE;
                case FOLDER:
                    // FOLDER has no constant here because folder selection is expressed through
                    // the filter target instead.
                    throw new IllegalArgumentException("'Resource.Attribute.FOLDER' cannot be used in an attribute filter. Use 'FolderFilter.Target.FOLDERS' instead.");
                case HIDDEN:
                    return HIDDEN;
                case READABLE:
                    return READABLE;
                case SYMBOLIC_LINK:
                    return SYM_LINK;
                case SYSTEM:
                    return SYSTEM;
                case WRITABLE:
                    return WRITABLE;
                default:
                    throw new IllegalArgumentException("Unknow 'attrib' type");
            }
        }

        public static Attribute fromString(String key) {
            if(key == null) throw new NullPointerException("'key' cannot be null.");
            // Unlike fromJson, an unknown key always throws. Either the display string or the JSON
            // key is accepted, since both are map keys.
            if(!str2enum.containsKey(key)) throw new IllegalArgumentException("key");
            return str2enum.get(key);
        }

        /**
         * Inverse of fromScript for every constant; the default branch only runs if a new constant
         * is added without a case.
         */
        public static Resource.Attribute toScript(Attribute attrib) {
            if(attrib == null)
                throw new NullPointerException("'attrib' cannot be null.");
            switch(attrib) {
                case ARCHIVE:
                    return Resource.Attribute.ARCHIVE;
                case EXECUTABLE:
                    return Resource.Attribute.EXECUTABLE;
                case HIDDEN:
                    return Resource.Attribute.HIDDEN;
                case READABLE:
                    return Resource.Attribute.READABLE;
                case SYM_LINK:
                    return Resource.Attribute.SYMBOLIC_LINK;
                case SYSTEM:
                    return Resource.Attribute.SYSTEM;
                case WRITABLE:
                    return Resource.Attribute.WRITABLE;
                default:
                    throw new IllegalArgumentException("Uknown 'attrib'");
            }
        }

        private Attribute(String displayName, int intVal, String jsonText) {
            this.displayName = displayName;
            this.intVal = intVal;
            this.jsonText = jsonText;
        }

        /**
        * <code>Msg</code> string that will be displayed to the user for this <code>Attribute</code>.
        */
        public String displayName() {
            return displayName;
        }

        /**
        * @return the integer value of this attribute.
        */
        public int toInt() {
            return intVal;
        }

        /**
        * @return the representation of this enumeration used in this project's JSON files.
        */
        public String toJson() {
            return jsonText;
        }

        private static final Set<Attribute> ATTRIBS_UNIX, ATTRIBS_WIN;

        private static final Map<Integer, Attribute> int2enum = new HashMap<>(4);
        private static final Map<String, Attribute> str2enum = new HashMap<>(4);

        static {
            // Each constant is entered under both its display string and its JSON key, so one map
            // serves fromString and fromJson. If two keys were ever equal, the later put would
            // win.
            for(Attribute attrib : values()) {
                str2enum.put(attrib.displayName, attrib);
                str2enum.put(attrib.jsonText, attrib);
                int2enum.put(attrib.intVal, attrib);
            }
            Set<Attribute> attribs = new LinkedHashSet<>(2);
            attribs.add(HIDDEN);
            attribs.add(WRITABLE);
            attribs.add(EXECUTABLE);
            attribs.add(SYM_LINK);
            attribs.add(READABLE);
            ATTRIBS_UNIX = Collections.unmodifiableSet(attribs);
            // Copies the Unix set before adding, because ATTRIBS_UNIX only wraps the original set,
            // and adding to that set would also change the Unix view.
            attribs = new LinkedHashSet<>(attribs);
            attribs.add(ARCHIVE);
            attribs.add(SYSTEM);
            ATTRIBS_WIN = Collections.unmodifiableSet(attribs);
        }

        private final String displayName;
        private final int intVal;
        /**
         * Short key written to and read from JSON, kept separate from the display string so saved
         * files do not depend on user-facing text.
         */
        private final String jsonText;
    }

    private final Attribute attrib;
    /**
     * Cache for hashCode(); 0 means not yet computed.
     */
    private volatile int hashCode;
}
