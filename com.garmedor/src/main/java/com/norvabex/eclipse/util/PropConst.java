package com.norvabex.eclipse.util;

/**
 * Defines constants used as keys for custom properties.
 */
public final class PropConst {

    /** Holds the content of the entity. */
    public static final String CONTENT = "CONTENT";

    /** Holds an image. */
    public static final String IMAGE = "IMAGE";

    /** Property if the value of the input has changed. */
    public static final String MODIFIED = "MODIFIED";

    /** Name of the entity. */
    public static final String NAME = "NAME";

    /** Property that flags whether the entity is read-only. */
    public static final String READ_ONLY = "READ_ONLY";

    /** Property that identifies the storage the entity resides on. */
    public static final String STORAGE = "STORAGE";
    
    /** Holds URI info objects. */
    public static final String URI_INFO = "URI_INFO";
    
    /**
     * Private constructor to avoid instances being created of this
     * utility class.
     */
    private PropConst() {}
}
