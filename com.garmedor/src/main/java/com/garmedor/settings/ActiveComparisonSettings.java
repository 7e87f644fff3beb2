/*
 * Holds one mutable set of comparison options as forty private fields with plain getters and
 * setters that do no range or null checks. An instance gets its values in one of three ways:
 * hard-coded values in the no-argument constructor, each getter of a DefaultComparisonSettings, or
 * the fields of another instance, which copy() also uses. matchesDefaults turns a
 * DefaultComparisonSettings into a temporary instance and compares it with equals, so equals must
 * cover every field. equals and hashCode cover all forty fields, while toString prints only six.
 * Adding a field means updating all three constructors, equals and hashCode together, or copies
 * and default checks will silently miss it.
 */
package com.garmedor.settings;

import java.util.Objects;

/**
 * Comparison settings held by an open comparison. Can be built with built-in defaults,
 * from a {@link DefaultComparisonSettings} or as a copy of another instance.
 */
public class ActiveComparisonSettings
{
    /**
     * Blank lines only group the fields; every group is set, copied, compared and hashed the same
     * way. Each field is a primitive or a String, so an instance holds no shared mutable state and
     * a field-by-field copy is fully independent.
     */
    private boolean followSymlinks;

    private boolean ignoreCharCase;
    private boolean ignoreLineEndings;
    private boolean ignoreWhitespace;
    private boolean threeWay;
    private boolean layoutVertical;
    private boolean useOptimalDifferencer;
    private boolean doInlineDeltas;
    private boolean foldUnchangedRegions;
    private boolean showLineNumbers;
    private boolean showPseudoConflicts;
    private boolean useSingleLine;
    private boolean wrapLines;
    private boolean highlightCurrentLine;
    private boolean breakAtPosition;
    /**
     * Stored as given; setBreakAtPositionColumn accepts zero or negative values, and equals
     * compares this column even when breakAtPosition is false.
     */
    private int breakAtPositionColumn;
    /**
     * The four String fields can become null through their setters or through the copying
     * constructors; equals uses Objects.equals for them, so two nulls compare equal and no
     * NullPointerException is thrown.
     */
    private String encodingCharset;
    private String encodingLocale;
    private boolean useLocale;
    private String lineEnding;

    private int folderCompMethod;
    private boolean folderCompByContent;
    private int bbbThreshold;
    private boolean bbbThresholdOn;
    /**
     * Stored as a long and compared with == in equals, so a value set by the setter must match
     * exactly; 2000 and 2001 make two instances unequal.
     */
    private long dateThreshold;
    private boolean dateThresholdOn;
    private boolean ignoreDaylightDiffs;
    private boolean ignoreTimezoneDiffs;
    private boolean collectExtendedInfo;

    private boolean listFoldersFirst;
    private int sortColumn;
    private boolean sortAscending;
    private int timeUnit;
    private boolean useAbsoluteTime;

    private int imageThresholdFactor;
    private String imageZoomFactor;
    private int imageShowComboSel;

    private boolean ftpExplicitMode;
    private boolean ftpPassiveMode;
    private boolean ftpUserDirIsRoot;

    /**
     * Fills every field with a fixed starting value and needs no outside input, so it works even
     * when no DefaultComparisonSettings exists.
     */
    public ActiveComparisonSettings()
    {
        this.followSymlinks = false;
        this.ignoreCharCase = false;
        this.ignoreLineEndings = true;
        this.ignoreWhitespace = false;
        this.threeWay = false;
        this.layoutVertical = true;
        this.useOptimalDifferencer = false;
        this.doInlineDeltas = true;
        this.foldUnchangedRegions = true;
        this.showLineNumbers = true;
        this.showPseudoConflicts = true;
        this.useSingleLine = true;
        this.wrapLines = true;
        this.highlightCurrentLine = false;
        this.breakAtPosition = false;
        this.breakAtPositionColumn = 80;
        this.encodingCharset = "UTF-8";
        this.encodingLocale = "";
        this.useLocale = false;
        // The only starting value that depends on the running JVM; two instances built this way on
        // systems with different line separators hold different labels and do not compare equal.
        this.lineEnding = platformLineEndingName();
        // These integer values are stored as they stand; this class never reads or checks them.
        this.folderCompMethod = 13;
        this.folderCompByContent = false;
        this.bbbThreshold = 256;
        this.bbbThresholdOn = true;
        this.dateThreshold = 2000L;
        this.dateThresholdOn = false;
        this.ignoreDaylightDiffs = false;
        this.ignoreTimezoneDiffs = false;
        this.collectExtendedInfo = false;
        this.listFoldersFirst = true;
        this.sortColumn = 0;
        this.sortAscending = true;
        this.timeUnit = 3;
        this.useAbsoluteTime = true;
        this.imageThresholdFactor = 0;
        this.imageZoomFactor = "Fit";
        this.imageShowComboSel = 0;
        this.ftpExplicitMode = true;
        this.ftpPassiveMode = true;
        this.ftpUserDirIsRoot = true;
    }

    /**
     * Reads every value through the source's getters, so a null source throws NullPointerException
     * at the first call and no field is set. String values are stored by reference, not
     * duplicated.
     */
    public ActiveComparisonSettings(DefaultComparisonSettings source)
    {
        this.followSymlinks = source.isFollowSymlinks();
        this.ignoreCharCase = source.isIgnoreCharCase();
        this.ignoreLineEndings = source.isIgnoreLineEndings();
        this.ignoreWhitespace = source.isIgnoreWhitespace();
        this.threeWay = source.isThreeWay();
        this.layoutVertical = source.isLayoutVertical();
        this.useOptimalDifferencer = source.isUseOptimalDifferencer();
        this.doInlineDeltas = source.isDoInlineDeltas();
        this.foldUnchangedRegions = source.isFoldUnchangedRegions();
        this.showLineNumbers = source.isShowLineNumbers();
        this.showPseudoConflicts = source.isShowPseudoConflicts();
        this.useSingleLine = source.isUseSingleLine();
        this.wrapLines = source.isWrapLines();
        this.highlightCurrentLine = source.isHighlightCurrentLine();
        this.breakAtPosition = source.isBreakAtPosition();
        this.breakAtPositionColumn = source.getBreakAtPositionColumn();
        this.encodingCharset = source.getEncodingCharset();
        this.encodingLocale = source.getEncodingLocale();
        this.useLocale = source.isUseLocale();
        this.lineEnding = source.getLineEnding();
        this.folderCompMethod = source.getFolderCompMethod();
        this.folderCompByContent = source.isFolderCompByContent();
        this.bbbThreshold = source.getBbbThreshold();
        this.bbbThresholdOn = source.isBbbThresholdOn();
        this.dateThreshold = source.getDateThreshold();
        this.dateThresholdOn = source.isDateThresholdOn();
        this.ignoreDaylightDiffs = source.isIgnoreDaylightDiffs();
        this.ignoreTimezoneDiffs = source.isIgnoreTimezoneDiffs();
        this.collectExtendedInfo = source.isCollectExtendedInfo();
        this.listFoldersFirst = source.isListFoldersFirst();
        this.sortColumn = source.getSortColumn();
        this.sortAscending = source.isSortAscending();
        this.timeUnit = source.getTimeUnit();
        this.useAbsoluteTime = source.isUseAbsoluteTime();
        this.imageThresholdFactor = source.getImageThresholdFactor();
        this.imageZoomFactor = source.getImageZoomFactor();
        this.imageShowComboSel = source.getImageShowComboSel();
        this.ftpExplicitMode = source.isFtpExplicitMode();
        this.ftpPassiveMode = source.isFtpPassiveMode();
        this.ftpUserDirIsRoot = source.isFtpUserDirIsRoot();
    }

    /**
     * Reads the source's private fields directly, which Java allows within the same class, so no
     * getter logic runs. A null source throws NullPointerException. The Strings are shared with
     * the source, which is harmless because a String cannot be changed after creation.
     */
    public ActiveComparisonSettings(ActiveComparisonSettings source)
    {
        this.followSymlinks = source.followSymlinks;
        this.ignoreCharCase = source.ignoreCharCase;
        this.ignoreLineEndings = source.ignoreLineEndings;
        this.ignoreWhitespace = source.ignoreWhitespace;
        this.threeWay = source.threeWay;
        this.layoutVertical = source.layoutVertical;
        this.useOptimalDifferencer = source.useOptimalDifferencer;
        this.doInlineDeltas = source.doInlineDeltas;
        this.foldUnchangedRegions = source.foldUnchangedRegions;
        this.showLineNumbers = source.showLineNumbers;
        this.showPseudoConflicts = source.showPseudoConflicts;
        this.useSingleLine = source.useSingleLine;
        this.wrapLines = source.wrapLines;
        this.highlightCurrentLine = source.highlightCurrentLine;
        this.breakAtPosition = source.breakAtPosition;
        this.breakAtPositionColumn = source.breakAtPositionColumn;
        this.encodingCharset = source.encodingCharset;
        this.encodingLocale = source.encodingLocale;
        this.useLocale = source.useLocale;
        this.lineEnding = source.lineEnding;
        this.folderCompMethod = source.folderCompMethod;
        this.folderCompByContent = source.folderCompByContent;
        this.bbbThreshold = source.bbbThreshold;
        this.bbbThresholdOn = source.bbbThresholdOn;
        this.dateThreshold = source.dateThreshold;
        this.dateThresholdOn = source.dateThresholdOn;
        this.ignoreDaylightDiffs = source.ignoreDaylightDiffs;
        this.ignoreTimezoneDiffs = source.ignoreTimezoneDiffs;
        this.collectExtendedInfo = source.collectExtendedInfo;
        this.listFoldersFirst = source.listFoldersFirst;
        this.sortColumn = source.sortColumn;
        this.sortAscending = source.sortAscending;
        this.timeUnit = source.timeUnit;
        this.useAbsoluteTime = source.useAbsoluteTime;
        this.imageThresholdFactor = source.imageThresholdFactor;
        this.imageZoomFactor = source.imageZoomFactor;
        this.imageShowComboSel = source.imageShowComboSel;
        this.ftpExplicitMode = source.ftpExplicitMode;
        this.ftpPassiveMode = source.ftpPassiveMode;
        this.ftpUserDirIsRoot = source.ftpUserDirIsRoot;
    }

    /**
     * Delegates to the copy constructor, so setters called on the result never affect this
     * instance and the reverse is also true.
     */
    public ActiveComparisonSettings copy()
    {
        return new ActiveComparisonSettings(this);
    }

    /**
     * True when every field equals the corresponding value of the given defaults.
     */
    public boolean matchesDefaults(DefaultComparisonSettings defaults)
    {
        // Builds a throwaway instance from the defaults and relies on equals, so the answer covers
        // exactly the fields equals compares. Because equals requires the same runtime class, a
        // subclass instance never matches, even with identical values. A null argument throws
        // NullPointerException inside the constructor.
        return equals(new ActiveComparisonSettings(defaults));
    }

    public boolean isFollowSymlinks() { return followSymlinks; }
    /**
     * Each setter below simply stores its argument; any validation must happen in callers.
     */
    public void setFollowSymlinks(boolean followSymlinks) { this.followSymlinks = followSymlinks; }

    public boolean isIgnoreCharCase() { return ignoreCharCase; }
    public void setIgnoreCharCase(boolean ignoreCharCase) { this.ignoreCharCase = ignoreCharCase; }

    public boolean isIgnoreLineEndings() { return ignoreLineEndings; }
    public void setIgnoreLineEndings(boolean ignoreLineEndings) { this.ignoreLineEndings = ignoreLineEndings; }

    public boolean isIgnoreWhitespace() { return ignoreWhitespace; }
    public void setIgnoreWhitespace(boolean ignoreWhitespace) { this.ignoreWhitespace = ignoreWhitespace; }

    public boolean isThreeWay() { return threeWay; }
    public void setThreeWay(boolean threeWay) { this.threeWay = threeWay; }

    public boolean isLayoutVertical() { return layoutVertical; }
    public void setLayoutVertical(boolean layoutVertical) { this.layoutVertical = layoutVertical; }

    public boolean isUseOptimalDifferencer() { return useOptimalDifferencer; }
    public void setUseOptimalDifferencer(boolean useOptimalDifferencer) { this.useOptimalDifferencer = useOptimalDifferencer; }

    public boolean isDoInlineDeltas() { return doInlineDeltas; }
    public void setDoInlineDeltas(boolean doInlineDeltas) { this.doInlineDeltas = doInlineDeltas; }

    public boolean isFoldUnchangedRegions() { return foldUnchangedRegions; }
    public void setFoldUnchangedRegions(boolean foldUnchangedRegions) { this.foldUnchangedRegions = foldUnchangedRegions; }

    public boolean isShowLineNumbers() { return showLineNumbers; }
    public void setShowLineNumbers(boolean showLineNumbers) { this.showLineNumbers = showLineNumbers; }

    public boolean isShowPseudoConflicts() { return showPseudoConflicts; }
    public void setShowPseudoConflicts(boolean showPseudoConflicts) { this.showPseudoConflicts = showPseudoConflicts; }

    public boolean isUseSingleLine() { return useSingleLine; }
    public void setUseSingleLine(boolean useSingleLine) { this.useSingleLine = useSingleLine; }

    public boolean isWrapLines() { return wrapLines; }
    public void setWrapLines(boolean wrapLines) { this.wrapLines = wrapLines; }

    public boolean isHighlightCurrentLine() { return highlightCurrentLine; }
    public void setHighlightCurrentLine(boolean highlightCurrentLine) { this.highlightCurrentLine = highlightCurrentLine; }

    public boolean isBreakAtPosition() { return breakAtPosition; }
    public void setBreakAtPosition(boolean breakAtPosition) { this.breakAtPosition = breakAtPosition; }

    public int getBreakAtPositionColumn() { return breakAtPositionColumn; }
    public void setBreakAtPositionColumn(int breakAtPositionColumn) { this.breakAtPositionColumn = breakAtPositionColumn; }

    public String getEncodingCharset() { return encodingCharset; }
    public void setEncodingCharset(String encodingCharset) { this.encodingCharset = encodingCharset; }

    public String getEncodingLocale() { return encodingLocale; }
    public void setEncodingLocale(String encodingLocale) { this.encodingLocale = encodingLocale; }

    public boolean isUseLocale() { return useLocale; }
    public void setUseLocale(boolean useLocale) { this.useLocale = useLocale; }

    public String getLineEnding() { return lineEnding; }
    public void setLineEnding(String lineEnding) { this.lineEnding = lineEnding; }

    public int getFolderCompMethod() { return folderCompMethod; }
    public void setFolderCompMethod(int folderCompMethod) { this.folderCompMethod = folderCompMethod; }

    public boolean isFolderCompByContent() { return folderCompByContent; }
    public void setFolderCompByContent(boolean folderCompByContent) { this.folderCompByContent = folderCompByContent; }

    public int getBbbThreshold() { return bbbThreshold; }
    public void setBbbThreshold(int bbbThreshold) { this.bbbThreshold = bbbThreshold; }

    public boolean isBbbThresholdOn() { return bbbThresholdOn; }
    public void setBbbThresholdOn(boolean bbbThresholdOn) { this.bbbThresholdOn = bbbThresholdOn; }

    public long getDateThreshold() { return dateThreshold; }
    public void setDateThreshold(long dateThreshold) { this.dateThreshold = dateThreshold; }

    public boolean isDateThresholdOn() { return dateThresholdOn; }
    public void setDateThresholdOn(boolean dateThresholdOn) { this.dateThresholdOn = dateThresholdOn; }

    public boolean isIgnoreDaylightDiffs() { return ignoreDaylightDiffs; }
    public void setIgnoreDaylightDiffs(boolean ignoreDaylightDiffs) { this.ignoreDaylightDiffs = ignoreDaylightDiffs; }

    public boolean isIgnoreTimezoneDiffs() { return ignoreTimezoneDiffs; }
    public void setIgnoreTimezoneDiffs(boolean ignoreTimezoneDiffs) { this.ignoreTimezoneDiffs = ignoreTimezoneDiffs; }

    public boolean isCollectExtendedInfo() { return collectExtendedInfo; }
    public void setCollectExtendedInfo(boolean collectExtendedInfo) { this.collectExtendedInfo = collectExtendedInfo; }

    public boolean isListFoldersFirst() { return listFoldersFirst; }
    public void setListFoldersFirst(boolean listFoldersFirst) { this.listFoldersFirst = listFoldersFirst; }

    public int getSortColumn() { return sortColumn; }
    public void setSortColumn(int sortColumn) { this.sortColumn = sortColumn; }

    public boolean isSortAscending() { return sortAscending; }
    public void setSortAscending(boolean sortAscending) { this.sortAscending = sortAscending; }

    public int getTimeUnit() { return timeUnit; }
    public void setTimeUnit(int timeUnit) { this.timeUnit = timeUnit; }

    public boolean isUseAbsoluteTime() { return useAbsoluteTime; }
    public void setUseAbsoluteTime(boolean useAbsoluteTime) { this.useAbsoluteTime = useAbsoluteTime; }

    public int getImageThresholdFactor() { return imageThresholdFactor; }
    public void setImageThresholdFactor(int imageThresholdFactor) { this.imageThresholdFactor = imageThresholdFactor; }

    public String getImageZoomFactor() { return imageZoomFactor; }
    public void setImageZoomFactor(String imageZoomFactor) { this.imageZoomFactor = imageZoomFactor; }

    public int getImageShowComboSel() { return imageShowComboSel; }
    public void setImageShowComboSel(int imageShowComboSel) { this.imageShowComboSel = imageShowComboSel; }

    public boolean isFtpExplicitMode() { return ftpExplicitMode; }
    public void setFtpExplicitMode(boolean ftpExplicitMode) { this.ftpExplicitMode = ftpExplicitMode; }

    public boolean isFtpPassiveMode() { return ftpPassiveMode; }
    public void setFtpPassiveMode(boolean ftpPassiveMode) { this.ftpPassiveMode = ftpPassiveMode; }

    public boolean isFtpUserDirIsRoot() { return ftpUserDirIsRoot; }
    public void setFtpUserDirIsRoot(boolean ftpUserDirIsRoot) { this.ftpUserDirIsRoot = ftpUserDirIsRoot; }

    /**
     * Maps the JVM's line separator to one of three fixed labels used as the starting lineEnding
     * value.
     */
    private static String platformLineEndingName()
    {
        // System.lineSeparator reflects the running platform, so the starting value can differ
        // between machines.
        String sep = System.lineSeparator();
        // A two-character carriage return plus line feed gives the first label.
        if ("\r\n".equals(sep))
        {
            return "Windows";
        }
        // A lone carriage return gives the second label.
        if ("\r".equals(sep))
        {
            return "Mac OS 9";
        }
        // Anything else falls through to here, including a lone line feed: on a JVM whose
        // separator is "\n", neither test above matches and the third label is returned.
        return "Unix";
    }

    @Override
    public boolean equals(Object o)
    {
        // Comparing an instance with itself returns true at once without reading any field.
        if (this == o)
        {
            return true;
        }
        // getClass is used instead of instanceof, so a subclass and this class are never equal,
        // which keeps equals symmetric between them.
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        ActiveComparisonSettings that = (ActiveComparisonSettings) o;
        // The thirty-six primitive fields are compared with == first and the four Strings last
        // with Objects.equals; the chain stops at the first difference. For example, two instances
        // that differ only in sortColumn, 0 against 2, return false before any String is looked
        // at.
        return followSymlinks == that.followSymlinks
               && ignoreCharCase == that.ignoreCharCase
               && ignoreLineEndings == that.ignoreLineEndings
               && ignoreWhitespace == that.ignoreWhitespace
               && threeWay == that.threeWay
               && layoutVertical == that.layoutVertical
               && useOptimalDifferencer == that.useOptimalDifferencer
               && doInlineDeltas == that.doInlineDeltas
               && foldUnchangedRegions == that.foldUnchangedRegions
               && showLineNumbers == that.showLineNumbers
               && showPseudoConflicts == that.showPseudoConflicts
               && useSingleLine == that.useSingleLine
               && wrapLines == that.wrapLines
               && highlightCurrentLine == that.highlightCurrentLine
               && breakAtPosition == that.breakAtPosition
               && breakAtPositionColumn == that.breakAtPositionColumn
               && useLocale == that.useLocale
               && folderCompMethod == that.folderCompMethod
               && folderCompByContent == that.folderCompByContent
               && bbbThreshold == that.bbbThreshold
               && bbbThresholdOn == that.bbbThresholdOn
               && dateThreshold == that.dateThreshold
               && dateThresholdOn == that.dateThresholdOn
               && ignoreDaylightDiffs == that.ignoreDaylightDiffs
               && ignoreTimezoneDiffs == that.ignoreTimezoneDiffs
               && collectExtendedInfo == that.collectExtendedInfo
               && listFoldersFirst == that.listFoldersFirst
               && sortColumn == that.sortColumn
               && sortAscending == that.sortAscending
               && timeUnit == that.timeUnit
               && useAbsoluteTime == that.useAbsoluteTime
               && imageThresholdFactor == that.imageThresholdFactor
               && imageShowComboSel == that.imageShowComboSel
               && ftpExplicitMode == that.ftpExplicitMode
               && ftpPassiveMode == that.ftpPassiveMode
               && ftpUserDirIsRoot == that.ftpUserDirIsRoot
               && Objects.equals(encodingCharset, that.encodingCharset)
               && Objects.equals(encodingLocale, that.encodingLocale)
               && Objects.equals(lineEnding, that.lineEnding)
               && Objects.equals(imageZoomFactor, that.imageZoomFactor);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same forty fields that equals compares, so equal instances always produce
        // equal hash codes and can serve as keys in hash-based collections. Objects.hash boxes
        // each primitive into a varargs array, and null Strings are allowed.
        return Objects.hash(followSymlinks, ignoreCharCase, ignoreLineEndings, ignoreWhitespace, threeWay, layoutVertical,
                useOptimalDifferencer, doInlineDeltas, foldUnchangedRegions, showLineNumbers, showPseudoConflicts, useSingleLine,
                wrapLines, highlightCurrentLine, breakAtPosition, breakAtPositionColumn, encodingCharset, encodingLocale, useLocale,
                lineEnding, folderCompMethod, folderCompByContent, bbbThreshold, bbbThresholdOn, dateThreshold, dateThresholdOn,
                ignoreDaylightDiffs, ignoreTimezoneDiffs, collectExtendedInfo, listFoldersFirst, sortColumn, sortAscending, timeUnit,
                useAbsoluteTime, imageThresholdFactor, imageZoomFactor, imageShowComboSel, ftpExplicitMode, ftpPassiveMode,
                ftpUserDirIsRoot);
    }

    @Override
    public String toString()
    {
        // Prints only six of the forty fields, so two instances with identical text here can still
        // differ and be unequal; use equals, not this string, to compare instances.
        return "ActiveComparisonSettings{" +
               "ignoreWhitespace=" + ignoreWhitespace +
               ", ignoreCharCase=" + ignoreCharCase +
               ", ignoreLineEndings=" + ignoreLineEndings +
               ", threeWay=" + threeWay +
               ", doInlineDeltas=" + doInlineDeltas +
               ", folderCompMethod=" + folderCompMethod +
               '}';
    }
}
