package com.norvabex.io;

/**
 * The kinds of content a file can hold, as detected from its first bytes and its extension.
 * Each kind names the key of the document type that opens it (see <code>docTypeKey()</code>).
 */
public enum ContentType {

    UNKNOWN("u"),
    FOLDER("d"),
    BINARY("b"),
    TEXT("t"),
    TEXT_XML("x"),
    TEXT_HTML("h"),
    TEXT_RTF("r"),
    PDF("p"),
    OFFICE("o"),
    OFFICE2007("o"),
    IWORK("iw"),
    IMAGE("i"),
    IMAGE_PNG("i"),
    IMAGE_BMP("i"),
    IMAGE_GIF("i"),
    IMAGE_JPEG("i"),
    IMAGE_J2K("i"),
    IMAGE_TIFF("i"),
    IMAGE_ICO("i"),
    IMAGE_PSD("i"),
    IMAGE_PGM("i"),
    IMAGE_WEBP("i"),
    IMAGE_HEIC("i"),
    IMAGE_AVIF("i"),
    IMAGE_JXL("i"),
    ARCHIVE("a"),
    ARCHIVE_ZIP("a"),
    ARCHIVE_GZ("a"),
    ARCHIVE_BZ2("a"),
    ARCHIVE_TAR("a"),
    /** Archives that no file system provider opens are compared as binary files. */
    ARCHIVE_7Z("b"),
    ARCHIVE_RAR("b"),
    ARCHIVE_XZ("b"),
    ARCHIVE_ZSTD("b"),
    ARCHIVE_LZ4("b"),
    CONTAINER_RIFF("b"),
    CONTAINER_ISO_BMFF("b"),
    AUDIO_WAV("b"),
    AUDIO_MP3("b"),
    AUDIO_OGG("b"),
    AUDIO_FLAC("b"),
    AUDIO_AAC("b"),
    VIDEO_AVI("b"),
    VIDEO_MP4("b"),
    VIDEO_MOV("b"),
    VIDEO_MKV("b"),
    VIDEO_WEBM("b"),
    EXECUTABLE_ELF("b"),
    EXECUTABLE_MACHO("b"),
    EXECUTABLE_PE("b"),
    DATA_SQLITE("b"),
    DATA_PARQUET("b");

    private final String docTypeKey;

    private ContentType(String docTypeKey) {
        this.docTypeKey = docTypeKey;
    }

    /**
     * @return the JSON key of the document type that handles this content
     */
    public String docTypeKey() {
        return docTypeKey;
    }

    public boolean isUnknown() {
        return this == UNKNOWN;
    }

    public boolean isFolder() {
        return this == FOLDER;
    }

    /**
     * @return <code>true</code> for archives that can be browsed like a folder
     */
    public boolean isArchive() {
        return "a".equals(docTypeKey);
    }

    /**
     * @return <code>true</code> for folders and browsable archives
     */
    public boolean isStructure() {
        return this == FOLDER || isArchive();
    }

    public boolean isImage() {
        return "i".equals(docTypeKey);
    }

    /**
     * @return <code>true</code> for proprietary formats whose text is extracted for comparison
     */
    public boolean isCompoundDoc() {
        return this == OFFICE || this == OFFICE2007 || this == PDF || this == TEXT_RTF || this == IWORK;
    }

    /**
     * @return <code>true</code> if the content is text, compound documents included
     */
    public boolean isText() {
        return isText(true);
    }

    /**
     * @param compound whether compound documents count as text
     * @return <code>true</code> if the content is text
     */
    public boolean isText(boolean compound) {
        if (this == TEXT || this == TEXT_XML || this == TEXT_HTML) {
            return true;
        }
        return compound && isCompoundDoc();
    }

    /**
     * @return <code>true</code> if the content of a file is compared as bytes rather than as text
     */
    public boolean isBinary() {
        return this != UNKNOWN && this != FOLDER && !isText(false);
    }
}
