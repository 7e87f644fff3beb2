package com.garmedor.text.source;

import java.util.EnumMap;
import java.util.Map;

/**
 * One configuration entry.
 * Records for source file types
 * <li> name of this source file
 * <li> keywords
 * <li> case-sensitive
 */
public class ConfigEntry
{
    private final String name;
    private final String[] keywords;
    private final boolean caseSensitive;
    /**
     * Filled only for the positions present in the array passed to the constructor. A missing
     * position makes comment() return null.
     */
    private Map<SourceConfig.Comment,String> comments
            = new EnumMap<SourceConfig.Comment,String>(SourceConfig.Comment.class);

    /**
     * Constructor ConfigEntry.
     * Create a new configuration entry.
     * @param name Name of this entry.
     * @param keywords Keyword list for this entry.
     * @param comments One, two or three comment characters. 
     * @param sensitive Case sensitive flag.
     */
    public ConfigEntry(String name, String[] keywords, String[] comments, boolean sensitive)
    {
        this.name = name;
        // Stored and later returned as the same array, without copying.
        this.keywords = keywords;
        this.caseSensitive = sensitive;
        // Array index i is stored under SourceConfig.Comment.fromInt(i), so the array must follow
        // the {line, start, end} order used in Comments.
        for (int commentIx = 0; commentIx < comments.length; ++commentIx)
        {
            String comment = comments[commentIx];
            this.comments.put(SourceConfig.Comment.fromInt(commentIx), comment);
        }

    }

    /**
     * @return A block scanner according to the comment style of this config entry.
     */
    public BlockScanner blockScanner()
    {
        // try java
        String commentStart = comment(SourceConfig.Comment.START);
        // Requires a START entry. An empty START, meaning no block comments, matches none of the
        // checks below.
        if (commentStart.equals(Comments.BLOCK_JAVA_START))
            return Comments.blockScannerJava();

        // try xml
        if (commentStart.equals(Comments.BLOCK_START_XML))
            return Comments.blockScannerXml();

        // try pascal
        if (commentStart.equals(Comments.BLOCK_PASCAL_START))
            return Comments.blockScannerPascal();

        // try AutoIt
        if (commentStart.equals(Comments.BLOCK_AUTOIT_START))
            return Comments.blockScannerAutoIt();

        // null means this comment style has no block scanner, for example CAML's "(*" or
        // Smalltalk's quote; callers must handle it.
        return null;
    }

    /**
     * @return Comment marker.
     * @param comment Comment type.
     */
    public String comment(SourceConfig.Comment comment)
    {
        return comments.get(comment);
    }

    /**
     * @return true if source file is case-sensitive.
     */
    public boolean isCaseSensitive()
    {
        return caseSensitive;
    }

    /**
     * @return true if source file has a Java-like syntax.
     */
    public boolean isJavaLike()
    {
        return comment(SourceConfig.Comment.START).equals(Comments.BLOCK_JAVA_START);
    }

    /**
     * @return true if source file has XML-like syntax.
     */
    public boolean isXmlLike()
    {
        return comment(SourceConfig.Comment.START).equals(Comments.BLOCK_START_XML);
    }

    /**
     * @return Array of keywords.
     */
    public String[] keywords()
    {
        return keywords;
    }

    /**
     * @return Name of this config entry.
     */
    public String name()
    {
        return name;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        return name;
    }
}
