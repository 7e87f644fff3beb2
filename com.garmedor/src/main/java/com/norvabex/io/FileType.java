package com.norvabex.io;

import com.garmedor.ImageConst;

/**
 * The kind of a file system entry: a file, a folder, a missing entry or one not yet known.
 * The text of each constant is what is stored and what is shown.
 */
public enum FileType {

    FILE("File"),
    FOLDER("Folder"),
    MISSING("Missing"),
    UNKNOWN("Unknown");

    /**
     * Maps a stored or displayed text back to its constant, ignoring case.
     *
     * @param text the text of a constant
     * @return the matching constant, or {@link #UNKNOWN} if none matches
     */
    public static FileType fromString(String text) {
        if (text != null) {
            for (FileType type : values()) {
                if (type.text.equalsIgnoreCase(text) || type.name().equalsIgnoreCase(text)) {
                    return type;
                }
            }
        }
        return UNKNOWN;
    }

    private final String text;

    private FileType(String text) {
        this.text = text;
    }

    public String displayName() {
        return text;
    }

    /**
     * @return the path of the icon shown for this type
     */
    public String imagePath() {
        return this == FOLDER ? ImageConst.FOLDER() : ImageConst.FILE();
    }

    public boolean isFile() {
        return this == FILE;
    }

    public boolean isFolder() {
        return this == FOLDER;
    }

    /**
     * @return <code>true</code> if the type is not (yet) known: missing or unknown
     */
    public boolean isMissing() {
        return this == MISSING || this == UNKNOWN;
    }

    public boolean isUnknown() {
        return this == UNKNOWN;
    }

    @Override
    public String toString() {
        return text;
    }
}
