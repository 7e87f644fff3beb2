/*
 * Holds one mutable set of default options for file and folder comparison, text display, encoding,
 * image comparison and FTP connections, each field starting from its initializer value. A caller
 * either builds a fresh instance with those defaults or clones an existing one through the copy
 * constructor or copy(), then edits the result with setters. The copy constructor, equals and
 * hashCode each list every field, so these three must stay in step whenever a field is added. Each
 * instance owns its own values; the only static part is the helper that picks the line-ending name
 * from the running platform.
 */
package com.garmedor.settings;

import java.util.Objects;

/**
 * Default comparison settings.
 */
public class DefaultComparisonSettings {

    // ---- File comparison ----
    private boolean followSymlinks = false;
    private boolean ignoreCharCase = false;
    /**
     * Unlike the other ignore flags, which start false, line-ending differences are ignored by
     * default.
     */
    private boolean ignoreLineEndings = true;
    private boolean ignoreWhitespace = false;
    private boolean threeWay = false;
    private boolean layoutVertical = true;
    private boolean useOptimalDifferencer = false;
    private boolean doInlineDeltas = true;

    // ---- File display ----
    private boolean foldUnchangedRegions = true;
    private boolean showLineNumbers = true;
    private boolean showPseudoConflicts = true;
    private boolean useSingleLine = true;
    private boolean wrapLines = true;
    private boolean highlightCurrentLine = false;
    private boolean breakAtPosition = false;
    /**
     * The column is kept even while breakAtPosition is false, so turning the flag off and on again
     * restores the last column rather than resetting to 80.
     */
    private int breakAtPositionColumn = 80;

    // ---- Encoding ----
    private String encodingCharset = "UTF-8";
    /**
     * Stored independently of useLocale; nothing in this class makes one depend on the other.
     */
    private String encodingLocale = "";
    private boolean useLocale = false;
    /** One of "Windows", "Unix", "Mac OS 9". Default is derived from the OS. */
    private String lineEnding = platformLineEndingName();

    // ---- Folder comparison ----
    private int folderCompMethod = 13;
    private boolean folderCompByContent = false;
    /**
     * Paired with bbbThresholdOn below; the value is kept and compared in equals even while the
     * flag is off.
     */
    private int bbbThreshold = 256;
    private boolean bbbThresholdOn = true;
    /**
     * A long, so getDateThreshold and setDateThreshold take and return long rather than int; the
     * threshold defaults to off.
     */
    private long dateThreshold = 2000;
    private boolean dateThresholdOn = false;
    private boolean ignoreDaylightDiffs = false;
    private boolean ignoreTimezoneDiffs = false;
    private boolean collectExtendedInfo = false;
    private boolean listFoldersFirst = true;
    private int sortColumn = 0;
    private boolean sortAscending = true;
    /**
     * An int code like folderCompMethod, stored without any range check.
     */
    private int timeUnit = 3;
    private boolean useAbsoluteTime = true;

    // ---- Image comparison ----
    private int imageThresholdFactor = 0;
    /**
     * Held as text rather than a number, so it can hold a non-numeric choice such as the default
     * "Fit"; equals compares it by content.
     */
    private String imageZoomFactor = "Fit";
    private int imageShowComboSel = 0;

    // ---- FTP connection defaults ----
    private boolean ftpExplicitMode = true;
    private boolean ftpPassiveMode = true;
    private boolean ftpUserDirIsRoot = true;

    /**
     * Maps System.lineSeparator() to one of three names: "\r\n" gives "Windows", "\r" gives "Mac
     * OS 9", and anything else, including "\n", falls through to "Unix". It runs from the
     * lineEnding field initializer, so each construction evaluates it again.
     */
    private static String platformLineEndingName() {
        String sep = System.lineSeparator();
        if ("\r\n".equals(sep)) return "Windows";
        if ("\r".equals(sep)) return "Mac OS 9";
        return "Unix";
    }

    /**
     * All defaults come from the field initializers, which run before this empty body.
     */
    public DefaultComparisonSettings() {
    }

    /** Copy constructor. */
    public DefaultComparisonSettings(DefaultComparisonSettings other) {
        // Throws NullPointerException if other is null, because the first field read dereferences
        // it. Field initializers, including the platform line-ending lookup, run first and are
        // then overwritten here, so a field left out of this list would silently keep its default
        // in the copy instead of the source's value.
        this.followSymlinks = other.followSymlinks;
        this.ignoreCharCase = other.ignoreCharCase;
        this.ignoreLineEndings = other.ignoreLineEndings;
        this.ignoreWhitespace = other.ignoreWhitespace;
        this.threeWay = other.threeWay;
        this.layoutVertical = other.layoutVertical;
        this.useOptimalDifferencer = other.useOptimalDifferencer;
        this.doInlineDeltas = other.doInlineDeltas;
        this.foldUnchangedRegions = other.foldUnchangedRegions;
        this.showLineNumbers = other.showLineNumbers;
        this.showPseudoConflicts = other.showPseudoConflicts;
        this.useSingleLine = other.useSingleLine;
        this.wrapLines = other.wrapLines;
        this.highlightCurrentLine = other.highlightCurrentLine;
        this.breakAtPosition = other.breakAtPosition;
        this.breakAtPositionColumn = other.breakAtPositionColumn;
        // String is immutable, so sharing the reference means a later setter on either object
        // cannot change the other's value.
        this.encodingCharset = other.encodingCharset;
        this.encodingLocale = other.encodingLocale;
        this.useLocale = other.useLocale;
        this.lineEnding = other.lineEnding;
        this.folderCompMethod = other.folderCompMethod;
        this.folderCompByContent = other.folderCompByContent;
        this.bbbThreshold = other.bbbThreshold;
        this.bbbThresholdOn = other.bbbThresholdOn;
        this.dateThreshold = other.dateThreshold;
        this.dateThresholdOn = other.dateThresholdOn;
        this.ignoreDaylightDiffs = other.ignoreDaylightDiffs;
        this.ignoreTimezoneDiffs = other.ignoreTimezoneDiffs;
        this.collectExtendedInfo = other.collectExtendedInfo;
        this.listFoldersFirst = other.listFoldersFirst;
        this.sortColumn = other.sortColumn;
        this.sortAscending = other.sortAscending;
        this.timeUnit = other.timeUnit;
        this.useAbsoluteTime = other.useAbsoluteTime;
        this.imageThresholdFactor = other.imageThresholdFactor;
        this.imageZoomFactor = other.imageZoomFactor;
        this.imageShowComboSel = other.imageShowComboSel;
        this.ftpExplicitMode = other.ftpExplicitMode;
        this.ftpPassiveMode = other.ftpPassiveMode;
        this.ftpUserDirIsRoot = other.ftpUserDirIsRoot;
    }

    /** Returns a copy of this settings object. */
    public DefaultComparisonSettings copy() {
        // Delegates to the copy constructor, so the result is a separate object that equals this
        // one until either is changed.
        return new DefaultComparisonSettings(this);
    }

    // ---- File comparison ----

    public boolean isFollowSymlinks() { return followSymlinks; }
    public void setFollowSymlinks(boolean b) { this.followSymlinks = b; }

    public boolean isIgnoreCharCase() { return ignoreCharCase; }
    public void setIgnoreCharCase(boolean b) { this.ignoreCharCase = b; }

    public boolean isIgnoreLineEndings() { return ignoreLineEndings; }
    public void setIgnoreLineEndings(boolean b) { this.ignoreLineEndings = b; }

    public boolean isIgnoreWhitespace() { return ignoreWhitespace; }
    public void setIgnoreWhitespace(boolean b) { this.ignoreWhitespace = b; }

    public boolean isThreeWay() { return threeWay; }
    public void setThreeWay(boolean b) { this.threeWay = b; }

    public boolean isLayoutVertical() { return layoutVertical; }
    public void setLayoutVertical(boolean b) { this.layoutVertical = b; }

    public boolean isUseOptimalDifferencer() { return useOptimalDifferencer; }
    public void setUseOptimalDifferencer(boolean b) { this.useOptimalDifferencer = b; }

    public boolean isDoInlineDeltas() { return doInlineDeltas; }
    public void setDoInlineDeltas(boolean b) { this.doInlineDeltas = b; }

    // ---- File display ----

    public boolean isFoldUnchangedRegions() { return foldUnchangedRegions; }
    public void setFoldUnchangedRegions(boolean b) { this.foldUnchangedRegions = b; }

    public boolean isShowLineNumbers() { return showLineNumbers; }
    public void setShowLineNumbers(boolean b) { this.showLineNumbers = b; }

    public boolean isShowPseudoConflicts() { return showPseudoConflicts; }
    public void setShowPseudoConflicts(boolean b) { this.showPseudoConflicts = b; }

    public boolean isUseSingleLine() { return useSingleLine; }
    public void setUseSingleLine(boolean b) { this.useSingleLine = b; }

    public boolean isWrapLines() { return wrapLines; }
    public void setWrapLines(boolean b) { this.wrapLines = b; }

    public boolean isHighlightCurrentLine() { return highlightCurrentLine; }
    public void setHighlightCurrentLine(boolean b) { this.highlightCurrentLine = b; }

    public boolean isBreakAtPosition() { return breakAtPosition; }
    public void setBreakAtPosition(boolean b) { this.breakAtPosition = b; }

    public int getBreakAtPositionColumn() { return breakAtPositionColumn; }
    /**
     * Any int is stored, including zero or negative values; no clamping happens here.
     */
    public void setBreakAtPositionColumn(int i) { this.breakAtPositionColumn = i; }

    // ---- Encoding ----

    public String getEncodingCharset() { return encodingCharset; }
    /**
     * Accepts null; equals and hashCode go through Objects.equals and Objects.hash, so a null
     * charset compares and hashes without throwing.
     */
    public void setEncodingCharset(String s) { this.encodingCharset = s; }

    public String getEncodingLocale() { return encodingLocale; }
    public void setEncodingLocale(String s) { this.encodingLocale = s; }

    public boolean isUseLocale() { return useLocale; }
    public void setUseLocale(boolean b) { this.useLocale = b; }

    public String getLineEnding() { return lineEnding; }
    /**
     * Accepts any string, not only the three names the field comment lists; a value read back is
     * exactly what was set.
     */
    public void setLineEnding(String s) { this.lineEnding = s; }

    // ---- Folder comparison ----

    public int getFolderCompMethod() { return folderCompMethod; }
    public void setFolderCompMethod(int i) { this.folderCompMethod = i; }

    public boolean isFolderCompByContent() { return folderCompByContent; }
    public void setFolderCompByContent(boolean b) { this.folderCompByContent = b; }

    public int getBbbThreshold() { return bbbThreshold; }
    public void setBbbThreshold(int i) { this.bbbThreshold = i; }

    public boolean isBbbThresholdOn() { return bbbThresholdOn; }
    public void setBbbThresholdOn(boolean b) { this.bbbThresholdOn = b; }

    public long getDateThreshold() { return dateThreshold; }
    /**
     * Takes a long, matching the field, so values beyond the int range are kept intact.
     */
    public void setDateThreshold(long l) { this.dateThreshold = l; }

    public boolean isDateThresholdOn() { return dateThresholdOn; }
    public void setDateThresholdOn(boolean b) { this.dateThresholdOn = b; }

    public boolean isIgnoreDaylightDiffs() { return ignoreDaylightDiffs; }
    public void setIgnoreDaylightDiffs(boolean b) { this.ignoreDaylightDiffs = b; }

    public boolean isIgnoreTimezoneDiffs() { return ignoreTimezoneDiffs; }
    public void setIgnoreTimezoneDiffs(boolean b) { this.ignoreTimezoneDiffs = b; }

    public boolean isCollectExtendedInfo() { return collectExtendedInfo; }
    public void setCollectExtendedInfo(boolean b) { this.collectExtendedInfo = b; }

    public boolean isListFoldersFirst() { return listFoldersFirst; }
    public void setListFoldersFirst(boolean b) { this.listFoldersFirst = b; }

    public int getSortColumn() { return sortColumn; }
    /**
     * Stored as given; this class does not check it against any column count.
     */
    public void setSortColumn(int i) { this.sortColumn = i; }

    public boolean isSortAscending() { return sortAscending; }
    public void setSortAscending(boolean b) { this.sortAscending = b; }

    public int getTimeUnit() { return timeUnit; }
    public void setTimeUnit(int i) { this.timeUnit = i; }

    public boolean isUseAbsoluteTime() { return useAbsoluteTime; }
    public void setUseAbsoluteTime(boolean b) { this.useAbsoluteTime = b; }

    // ---- Image comparison ----

    public int getImageThresholdFactor() { return imageThresholdFactor; }
    public void setImageThresholdFactor(int i) { this.imageThresholdFactor = i; }

    public String getImageZoomFactor() { return imageZoomFactor; }
    public void setImageZoomFactor(String s) { this.imageZoomFactor = s; }

    public int getImageShowComboSel() { return imageShowComboSel; }
    public void setImageShowComboSel(int i) { this.imageShowComboSel = i; }

    // ---- FTP connection defaults ----

    public boolean isFtpExplicitMode() { return ftpExplicitMode; }
    public void setFtpExplicitMode(boolean b) { this.ftpExplicitMode = b; }

    public boolean isFtpPassiveMode() { return ftpPassiveMode; }
    public void setFtpPassiveMode(boolean b) { this.ftpPassiveMode = b; }

    public boolean isFtpUserDirIsRoot() { return ftpUserDirIsRoot; }
    public void setFtpUserDirIsRoot(boolean b) { this.ftpUserDirIsRoot = b; }

    // ---- equals / hashCode ----

    @Override
    public boolean equals(Object o) {
        // Identity shortcut: an object always equals itself without comparing each field.
        if (this == o) return true;
        // getClass() rather than instanceof means an instance of a subclass never equals a plain
        // instance, which keeps equals symmetric between the two.
        if (o == null || getClass() != o.getClass()) return false;
        DefaultComparisonSettings that = (DefaultComparisonSettings) o;
        // Primitive fields are compared with ==, and the four String fields come last through
        // Objects.equals, so two nulls count as equal and a null never equals a non-null value.
        // Every field the copy constructor copies appears here, so a fresh copy always equals its
        // source.
        return followSymlinks == that.followSymlinks &&
               ignoreCharCase == that.ignoreCharCase &&
               ignoreLineEndings == that.ignoreLineEndings &&
               ignoreWhitespace == that.ignoreWhitespace &&
               threeWay == that.threeWay &&
               layoutVertical == that.layoutVertical &&
               useOptimalDifferencer == that.useOptimalDifferencer &&
               doInlineDeltas == that.doInlineDeltas &&
               foldUnchangedRegions == that.foldUnchangedRegions &&
               showLineNumbers == that.showLineNumbers &&
               showPseudoConflicts == that.showPseudoConflicts &&
               useSingleLine == that.useSingleLine &&
               wrapLines == that.wrapLines &&
               highlightCurrentLine == that.highlightCurrentLine &&
               breakAtPosition == that.breakAtPosition &&
               breakAtPositionColumn == that.breakAtPositionColumn &&
               useLocale == that.useLocale &&
               folderCompMethod == that.folderCompMethod &&
               folderCompByContent == that.folderCompByContent &&
               bbbThreshold == that.bbbThreshold &&
               bbbThresholdOn == that.bbbThresholdOn &&
               dateThreshold == that.dateThreshold &&
               dateThresholdOn == that.dateThresholdOn &&
               ignoreDaylightDiffs == that.ignoreDaylightDiffs &&
               ignoreTimezoneDiffs == that.ignoreTimezoneDiffs &&
               collectExtendedInfo == that.collectExtendedInfo &&
               listFoldersFirst == that.listFoldersFirst &&
               sortColumn == that.sortColumn &&
               sortAscending == that.sortAscending &&
               timeUnit == that.timeUnit &&
               useAbsoluteTime == that.useAbsoluteTime &&
               imageThresholdFactor == that.imageThresholdFactor &&
               imageShowComboSel == that.imageShowComboSel &&
               ftpExplicitMode == that.ftpExplicitMode &&
               ftpPassiveMode == that.ftpPassiveMode &&
               ftpUserDirIsRoot == that.ftpUserDirIsRoot &&
               Objects.equals(encodingCharset, that.encodingCharset) &&
               Objects.equals(encodingLocale, that.encodingLocale) &&
               Objects.equals(lineEnding, that.lineEnding) &&
               Objects.equals(imageZoomFactor, that.imageZoomFactor);
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes each value into a varargs array and combines them in order; it covers
        // the same fields as equals, so equal instances always give equal hash codes. The order
        // here differs from equals, which does not matter for correctness.
        return Objects.hash(followSymlinks, ignoreCharCase, ignoreLineEndings,
                ignoreWhitespace, threeWay, layoutVertical, useOptimalDifferencer,
                doInlineDeltas, foldUnchangedRegions, showLineNumbers,
                showPseudoConflicts, useSingleLine, wrapLines, highlightCurrentLine,
                breakAtPosition, breakAtPositionColumn, encodingCharset, encodingLocale,
                useLocale, lineEnding, folderCompMethod, folderCompByContent,
                bbbThreshold, bbbThresholdOn, dateThreshold, dateThresholdOn,
                ignoreDaylightDiffs, ignoreTimezoneDiffs, collectExtendedInfo,
                listFoldersFirst, sortColumn, sortAscending, timeUnit, useAbsoluteTime,
                imageThresholdFactor, imageZoomFactor, imageShowComboSel,
                ftpExplicitMode, ftpPassiveMode, ftpUserDirIsRoot);
    }

    @Override
    public String toString() {
        // Only six fields appear, so two instances with the same string can still differ in other
        // options and be unequal under equals.
        return "DefaultComparisonSettings{" +
               "ignoreWhitespace=" + ignoreWhitespace +
               ", ignoreCharCase=" + ignoreCharCase +
               ", ignoreLineEndings=" + ignoreLineEndings +
               ", threeWay=" + threeWay +
               ", doInlineDeltas=" + doInlineDeltas +
               ", folderCompMethod=" + folderCompMethod +
               '}';
    }
}
