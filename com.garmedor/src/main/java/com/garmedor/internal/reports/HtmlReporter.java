/*
 * Writes a comparison report as HTML through an XmlWriter by overriding the report hooks of
 * MarkupReporter and wrapping their output in table, row, cell, div and span elements. reportStart
 * creates the writer, opens the html and head elements, writes a style block built from the fixed
 * CSS plus the text-table and color rules, and opens the body. reportEnd closes body and html, so
 * it must come after reportStart. Building the color rules also fills rgb2CssClass, which later
 * lets cells and spans carry a short class name instead of an inline color. Subclasses adapt the
 * output through getIndentCss and resourceDisplayName.
 */
package com.garmedor.internal.reports;

import com.garmedor.DocType;
import com.garmedor.Msg;
import com.garmedor.PrefKey;
import com.garmedor.Relation;
import com.garmedor.UriInfo;
import com.garmedor.differencer.range.DiffRange;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDeltaModel;
import com.garmedor.interfaces.IFilter;
import com.garmedor.interfaces.ITextDeltaModel;
import com.garmedor.internal.TagReportConfig;
import com.garmedor.script.Delta;
import com.garmedor.script.Role;
import com.garmedor.ui.DeltaPart;
import com.garmedor.ui.IDeltaSummary;
import com.norvabex.StringUtil;
import com.norvabex.io.xml.XmlWriter;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.Writer;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.text.html.HTML;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.graphics.RGB;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * An abstract HTML reporter to extend for specific HTML-based formats.
 */
public abstract class HtmlReporter extends MarkupReporter {

  /**
   * The base CSS written into the {@code style} element of every HTML
   * report's {@code head} element.
   * <p/>
   * The styles related to indents and the ranges of changes are generated
   * separately ({@link #getIndentCss()} and {@link #getDiffColorCss()}).
   */
  private static final String CSS = "        /*\n"
      + "         * The general styles for content including, but not limited to, structure\n"
      + "         * and text comparison i.e. they set the styles of the titles of the\n"
      + "         * sections, the descriptive texts outside any of the structure and text\n"
      + "         * comparison tables, the tables listing the configuration preferences\n"
      + "         * and the summaries, etc.  \n         */\n"
      + "\n"
      + "        body, th, td {\n"
      + "          font-family: Verdana, Arial, Helvetica, sans-serif;\n"
      + "          font-size: 70%;\n        }\n"
      + "        h1 {\n"
      + "        font-size: 1.3em;\n        }\n"
      + "        h2 {\n"
      + "          font-size: 1.1em;\n        }\n"
      + "        h3 {\n"
      + "          font-size: 1em;\n        }\n"
      + "        table {\n"
      + "          border-collapse: collapse;\n        }\n"
      + "        table, th, td {\n"
      + "          border: 1px solid black;\n        }\n"
      + "        th {\n"
      + "          background-color: rgb(136,136,136);\n"
      + "          color: white;\n        }\n"
      + "        th, td {\n"
      + "          padding-left: 5px;\n"
      + "          padding-right: 5px;\n        }\n"
      + "\n"
      + "        /*\n"
      + "         * The styles for the top-level tables displaying the structure and\n"
      + "         * text comparisons.\n"
      + "         */\n"
      + "\n"
      + "        table.structureComparison {\n"
      + "          width: 100%;\n        }\n"
      + "        table.structureComparison td {\n"
      + "          border: 0 none;\n        }\n"
      + "        table.textComparison {\n"
      + "          width: 100%;\n        }\n"
      + "        table.textComparison td {\n"
      + "          vertical-align: top;\n        }\n"
      + "\n"
      + "        table.textComparison div {\n"
      + "          white-space: pre-wrap;\n        }\n"
      + "\n"
      + "        /*\n"
      + "         * As the main tables that represent the Details section of the report\n"
      + "         * have been styled above, the styles for the individual role-specific\n"
      + "         * cells of structure comparison and the role-specific blocks of text\n"
      + "         * comparison follow bellow.\n"
      + "         */\n"
      + "\n"
      + "        /*\n"
      + "         * If the text of the individual cells of the structure comparison trees\n"
      + "         * is to have a specific font, it should be defined here.\n"
      + "         */\n"
      + "        td.structureContent {\n"
      + "          white-space: nowrap;\n        }\n"
      + "\n"
      + "        /* The style of the text in the line-number ruler only. */\n"
      + "        .ln {\n"
      + "          width: 40px;\n"
      + "          float: left;\n"
      + "          padding-right: 5px;\n        }\n"
      + "        /* The style of the line-number ruler and the text comparison itself. */\n"
      + "        img {\n"
      + "            margin-left: 0px;\n"
      + "            margin-right: 5px;\n"
      + "            vertical-align: middle;\n        }\n";

  /**
   * Used to warn about colors that have no CSS class, and its info level decides whether newlines
   * are written after rows and text lines.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(HtmlReporter.class);

  /**
   * Used twice, as the text of the title element and of the h1 heading.
   */
  private static final String TITLE =
      "Examplesoft GarmeDor Comparison Report";

  /**
   * One shared instance of {@link AttributesImpl} for adding attributes to
   * elements.
   */
  protected final AttributesImpl attrImpl = new AttributesImpl();

  /**
   * Filled by getDiffColorCss while reportStart builds the style block; maps each of the nine
   * palette colors to the class whose rule paints that color. Lookups go by RGB equality, so if
   * two palette entries are equal, the later put wins and both share one class.
   */
  private final Map<RGB, String> rgb2CssClass = new HashMap<>();

  /**
   * Null until reportStart assigns it; every method that writes markup dereferences it, so none of
   * them may run before reportStart.
   */
  protected XmlWriter writer;

  /**
   * Narrows the inherited configuration to TagReportConfig; the cast throws ClassCastException if
   * the superclass holds another type.
   */
  @Override
  protected TagReportConfig config() {
    return (TagReportConfig) super.config();
  }

  /**
   * Constructs an HTML report creator.
   *
   * @param config
   *          the report configuration
   * @param dModels
   *          the models to report the comparisons for
   * @param fileName
   *          the name of the report file
   */
  public HtmlReporter(TagReportConfig config,
      List<IDeltaModel> dModels, String fileName)
          throws NullPointerException {
    super(config, dModels, fileName);
  }

  /**
   * Appends to the shared attrImpl without clearing it, so callers clear it first. A null color
   * adds nothing and the element is written uncolored. A cached color adds a class attribute, e.g.
   * palette.bgAddition gives class "ad".
   */
  protected void addColorToElementAttributes(RGB rgb) {

    if (rgb != null) {

      String classBg = rgb2CssClass.get(rgb);
      if (classBg != null) {
        attrImpl.addAttribute(null, null, HTML.Attribute.CLASS.toString(),
            "CDATA", classBg);
      }
      else {
        // A color that equals no palette entry misses the map, so a warning is logged and the
        // color is written into the element directly.
        LOG.warn("No cached color for " + rgb);
        String strBg = formatColor(rgb);
        attrImpl.addAttribute(null, null, HTML.Tag.STYLE.toString(),
            HTML.Attribute.CLASS.toString(),
            "background-color: " + strBg);
      }
    }
  }

  /**
   * Only the first row can become a header: the flag is reset after that row, so every later row
   * is written with td cells. For example, true with {{"a","b"},{"1","2"}} gives one th row and
   * one td row; an empty array gives an empty table.
   */
  protected void createTable(boolean hasHeader, String[][] rows)
      throws SAXException {

    writer.startElement(HTML.Tag.TABLE.toString());

    for (String[] row : rows) {

      if (hasHeader) {
        tableHeader(row);
        hasHeader = false;
      }
      else {
        tableRow(row);
      }
    }
    writer.endElement(HTML.Tag.TABLE.toString());
  }

  /**
   * Supplies both the CSS rules and the colors picked per delta, so the colors returned by
   * reportRgb can match the keys of rgb2CssClass.
   */
  private final ReportPalette palette = ReportPalette.DEFAULT;

  protected RGB reportRgb(Delta delta, DeltaPart part) {
    return palette.blendedRgb(delta, part);
  }

  /**
   * Besides returning the rules, this fills rgb2CssClass, so it must run before any colored cell
   * or span is written; reportStart ensures that. The classes ending in "f" hold the foreground
   * palette entries but are still emitted as background-color, because reportTextElement uses them
   * to highlight inline spans.
   */
  private String getDiffColorCss() {

    String bgSame = formatColor(ReportPalette.BG);
    String bgAdded = formatColor(palette.bgAddition);
    String fgAdded = formatColor(palette.fgAddition);
    String bgDeleted = formatColor(palette.bgDeletion);
    String fgDeleted = formatColor(palette.fgDeletion);
    String bgDifferent = formatColor(palette.bgChange);
    String fgDifferent = formatColor(palette.fgChange);
    String bgConflict = formatColor(palette.bgConflict);
    String fgConflict = formatColor(palette.fgConflict);

    rgb2CssClass.put(ReportPalette.BG, "sm");
    rgb2CssClass.put(palette.bgAddition, "ad");
    rgb2CssClass.put(palette.fgAddition, "adf");
    rgb2CssClass.put(palette.bgDeletion, "dl");
    rgb2CssClass.put(palette.fgDeletion, "dlf");
    rgb2CssClass.put(palette.bgChange, "df");
    rgb2CssClass.put(palette.fgChange, "dff");
    rgb2CssClass.put(palette.bgConflict, "ct");
    rgb2CssClass.put(palette.fgConflict, "ctf");

    String colorCss =
        "                .sm {\n" +
            "          background-color: " + bgSame + ";\n" +
            "        }\n" +
            "        .ad {\n" +
            "          background-color: " + bgAdded + ";\n" +
            "        }\n" +
            "        .adf {\n" +
            "          background-color: " + fgAdded + ";\n" +
            "        }\n" +
            "        .dl {\n" +
            "          background-color: " + bgDeleted + ";\n" +
            "        }\n" +
            "        .dlf {\n" +
            "          background-color: " + fgDeleted + ";\n" +
            "        }\n" +
            "        .df {\n" +
            "          background-color: " + bgDifferent + ";\n" +
            "        }\n" +
            "        .dff {\n" +
            "          background-color: " + fgDifferent + ";\n" +
            "        }\n" +
            "        .ct {\n" +
            "          background-color: " + bgConflict + ";\n" +
            "        }\n" +
            "        .ctf {\n" +
            "          background-color: " + fgConflict + ";\n        }\n";

    return colorCss;
  }

  /**
   * Appended last to the style block, so a subclass rule here wins over earlier rules of equal
   * specificity.
   */
  protected String getIndentCss() {
    return "";
  }

  /**
   * More than two roles means three text columns at 33% each; otherwise two columns at 50%.
   * Because this rule follows the base CSS, it removes the general cell border inside text
   * comparison tables.
   */
  private String getTextTableCss() {

    boolean threeWay = config.roles().size() > 2;

    String textTableCss = "        table.textComparison td {\n" +
        "          border: 0 none;\n          font-family: monospace;\n" +
        "          font-size: " + 11 +
        "px" + ";\n          width: " + (threeWay ? "33%" : "50%") +
        ";\n        }\n";

    return textTableCss;
  }

  private void link(String link, String text) throws SAXException {
    writer.textElement(HTML.Tag.A.toString(), HTML.Attribute.HREF.toString(),
        link, text);
  }

  /**
   * Writes three sections: a table of compared roots, a table of preferences, then the filters.
   * The roots table has one header row, whose label comes from resourceDisplayName, and one row
   * per role with its URI.
   */
  @Override
  protected void reportConfig(IDeltaModel dModel) throws Exception {

    writer.textElement(HTML.Tag.H2.toString(), "Compared");

    Set<Role> roles = Relation.roles(dModel.isThreeWay());

    // One header row plus one row per role, e.g. three rows for a two-way comparison or four for a
    // three-way one.
    String[][] roots = new String[roles.size() + 1][2];

    int rootIx = 0;
    roots[rootIx][0] = resourceDisplayName();
    roots[rootIx][1] = Msg.HtmlReporter_path;

    IDeltaDoc dDoc = dModel.deltaDoc();

    for (Role role : roles) {
      ++rootIx;
      roots[rootIx][0] = role.getDisplayName(dModel.isThreeWay());
      UriInfo uriInfo = dDoc.uriInfo(role);
      roots[rootIx][1] = uriInfo.uri();
    }
    createTable(true, roots);

    writer.textElement(HTML.Tag.H2.toString(), Msg.HtmlReporter_prefs);

    IPreferenceStore prefs = dModel.deltaDoc().preferences();

    // getBoolean returns a primitive that is autoboxed here, so toString always yields "true" or
    // "false" and cannot throw.
    Boolean ignoreCharCase = prefs.getBoolean(
        PrefKey.C_IGNORE_CHAR_CASE.toString());

    Boolean ignoreEndings = prefs.getBoolean(
        PrefKey.C_IGNORE_LINE_ENDINGS.toString());

    Boolean ignoreSpace = prefs.getBoolean(
        PrefKey.C_IGNORE_WHITESPACE.toString());

    Boolean showInlineChanges = prefs.getBoolean(
        PrefKey.T_DO_INLINE_DELTAS.toString());

    // Passing false writes all four preference rows as plain td rows, with no header.
    createTable(false, new String[][] {
        { Msg.TextPrefPage_ignoreWhitespace, ignoreSpace.toString() },
        { Msg.TextPrefPage_ignoreCharCase, ignoreCharCase.toString() },
        { Msg.TextPrefPage_ignoreLineEndings, ignoreEndings.toString() },
        { Msg.TextPrefPage_showInlineDiffs, showInlineChanges.toString() }
    });

    reportFilters(dModel);
  }

  /**
   * Wraps whatever the superclass writes for one delta in a single tr. The newline only adds
   * whitespace between rows.
   */
  @Override
  protected void reportDeltaDetail(DiffRange delta, ITextDeltaModel tdModel)
      throws Exception {

    writer.startElement(HTML.Tag.TR.toString());
    super.reportDeltaDetail(delta, tdModel);
    writer.endElement(HTML.Tag.TR.toString());

    if (LOG.isInfoEnabled()) {
      writer.characters("\n");
    }
  }

  @Override
  protected void reportModel(IDeltaModel dModel) throws Exception {

    writer.textElement(HTML.Tag.H2.toString(), "Comparison");

    writer.textElement(HTML.Tag.H3.toString(), "Summaries");

    super.reportModel(dModel);
  }

  /**
   * Writes an empty td with the range's background color, so a role that has no text for this
   * range still fills its column.
   */
  @Override
  protected void reportEmptyTextRegion(Role role, DiffRange dRange)
      throws Exception {

    // The superclass call comes first.
    super.reportEmptyTextRegion(role, dRange);

    // Clearing attrImpl after reportRgb but before adding the color drops any attributes left from
    // the previous element.
    RGB rgb = reportRgb(dRange, DeltaPart.BG);
    attrImpl.clear();
    addColorToElementAttributes(rgb);
    writer.emptyElement(HTML.Tag.TD.toString(), attrImpl);
  }

  /**
   * Closes only body and html, because reportStart already closed head.
   */
  @Override
  protected void reportEnd() throws Exception {
    writer.endElement(HTML.Tag.BODY.toString());
    writer.endElement(HTML.Tag.HTML.toString());
  }

  /**
   * Makes two passes over the same filter list, first for enabled text filters and then for
   * enabled folder filters. The first match in a pass adds two rows, toStringArray(true) as the
   * header and toStringArray(false) as data; each later match adds one data row. For example, two
   * enabled text filters give three rows. A pass with no match writes a paragraph instead of a
   * table.
   */
  protected void reportFilters(IDeltaModel dModel) throws Exception {

    List<String[]> lstFilters = new LinkedList<>();

    List<IFilter> filters = dModel.filters().getAllAsList();
    boolean header = true;

    for (IFilter filter : filters) {

      if (filter.isEnabled() &&
          filter.docType() == DocType.TEXT) {

        if (header) {
          lstFilters.add(filter.toStringArray(header));
          header = false;
        }
        lstFilters.add(filter.toStringArray(header));
      }
    }

    writer.textElement(HTML.Tag.H2.toString(), Msg.HtmlReporter_textFilters);

    if (!lstFilters.isEmpty()) {
      String[][] arrFilters = lstFilters.toArray(
          new String[lstFilters.size()][]);
      createTable(true, arrFilters);
    }
    else {
      writer.textElement(HTML.Tag.P.toString(), Msg.HtmlReporter_noTextFilters);
    }

    writer.textElement(HTML.Tag.H2.toString(), Msg.HtmlReporter_folderFilters);

    // Resetting the flag and reusing the list keeps the text filter rows out of the folder table.
    header = true;
    lstFilters.clear();

    for (IFilter filter : filters) {

      if (filter.isEnabled() &&
          filter.docType() == DocType.FOLDER) {

        if (header) {
          lstFilters.add(filter.toStringArray(header));
          header = false;
        }
        lstFilters.add(filter.toStringArray(header));
      }
    }

    if (!lstFilters.isEmpty()) {
      String[][] arrFilters = lstFilters.toArray(
          new String[lstFilters.size()][]);
      createTable(true, arrFilters);
    }
    else {
      writer.textElement(HTML.Tag.P.toString(),
          Msg.HtmlReporter_noFolderFilters);
    }
  }

  /**
   * Must run before every other hook, since it creates the writer used by all of them.
   */
  @Override
  protected void reportStart(Writer w) throws Exception {

    writer = new XmlWriter(w, false, 0);

    writer.startElement(HTML.Tag.HTML.toString());
    writer.startElement(HTML.Tag.HEAD.toString());

    // Declare the document encoding as UTF-8.

    writer.emptyElementAttr("meta", "http-equiv", "Content-Type", "content",
        "text/html; charset=UTF-8");

    writer.startElementAttr(HTML.Tag.STYLE.toString(), "type", "text/css");

    // Concatenation order matters: later rules override earlier ones of equal specificity, so the
    // indent rules from a subclass come last.
    String css = CSS + getTextTableCss() + getDiffColorCss() + getIndentCss();

    writer.characters(css);

    writer.endElement(HTML.Tag.STYLE.toString());

    writer.textElement(HTML.Tag.TITLE.toString(), TITLE);

    writer.endElement(HTML.Tag.HEAD.toString());

    writer.startElement(HTML.Tag.BODY.toString());

    writer.textElement(HTML.Tag.H1.toString(), TITLE);

    writer.startElement(HTML.Tag.P.toString());

    writer.characters("Produced by ");
    writer.textElement(HTML.Tag.STRONG.toString(), "Examplesoft GarmeDor");
    writer.characters(" on ");
    // The date is taken when the report is written and formatted by the inherited formatDate.
    writer.textElement(HTML.Tag.STRONG.toString(), formatDate(new Date()));
    writer.characters(". See ");
    link("https://www.product.example", "www.product.example");
    writer.characters(" for information about GarmeDor.");

    writer.endElement(HTML.Tag.P.toString());
  }

  /**
   * The heading appears only for a non-empty description. The first row of tableData is always
   * written as the header, and the empty p separates consecutive summaries.
   */
  @Override
  protected void reportSummary(IDeltaSummary summary) throws Exception {

    String description = summary.description();

    if (!StringUtil.isEmpty(description)) {
      writer.textElement(HTML.Tag.H4.toString(), description);
    }

    createTable(true, summary.tableData());

    writer.emptyElement(HTML.Tag.P.toString(), null);
  }

  /**
   * Text covered by an inline difference goes into a span colored with the range's foreground
   * class; other text is written bare inside the enclosing div.
   */
  @Override
  protected void reportTextElement(String text, DiffRange inlineDiff)
      throws Exception {

    super.reportTextElement(text, inlineDiff);

    if (inlineDiff != null) {

      RGB rgb = reportRgb(inlineDiff, DeltaPart.FG);

      attrImpl.clear();
      addColorToElementAttributes(rgb);
      writer.startElement(HTML.Tag.SPAN.toString(), attrImpl);
      writer.characters(text);
      writer.endElement(HTML.Tag.SPAN.toString());
    }
    else {
      writer.characters(text);
    }
  }

  /**
   * Each line becomes a div that starts with a span of class "ln" holding the line number, which
   * the base CSS floats left with a fixed width.
   */
  @Override
  protected void reportTextLine(Role role, int line, int offset,
      String text, DiffRange diff, DiffRange[] inlineDiffs) throws Exception {

    writer.startElement(HTML.Tag.DIV.toString());

    writer.textElement(HTML.Tag.SPAN.toString(), HTML.Attribute.CLASS.toString(),
        "ln", String.valueOf(line));

    super.reportTextLine(role, line, offset, text, diff, inlineDiffs);

    // An empty line gets a single space, so the div has inline content besides the floated number.
    if (text.length() <= 0) {
      writer.characters(" ");
    }

    writer.endElement(HTML.Tag.DIV.toString());

    if (LOG.isInfoEnabled()) {
      writer.characters("\n");
    }
  }

  /**
   * Opens one td per role region with the range's background color; the superclass writes the
   * region's lines inside it before the cell is closed.
   */
  @Override
  protected void reportTextRegion(Role role, DiffRange dRange,
      DiffRange[] inlineDiffs, IDocument document, int beginLine,
      int endLine) throws Exception {

    attrImpl.clear();
    RGB rgb = reportRgb(dRange, DeltaPart.BG);
    addColorToElementAttributes(rgb);
    writer.startElement(HTML.Tag.TD.toString(), attrImpl);

    super.reportTextRegion(role, dRange, inlineDiffs, document, beginLine,
        endLine);

    writer.endElement(HTML.Tag.TD.toString());
  }

  /**
   * Label of the first column in the compared-roots table; subclasses override it.
   */
  protected String resourceDisplayName() {
    return "File";
  }

  /**
   * Writes each datum as a th cell; the row lengths are not checked against each other.
   */
  private void tableHeader(String[] rowData) throws SAXException {

    writer.startElement(HTML.Tag.TR.toString());

    for (String datum : rowData) {
      writer.textElement(HTML.Tag.TH.toString(), datum);
    }
    writer.endElement(HTML.Tag.TR.toString());
  }

  /**
   * Same as tableHeader, but with td cells.
   */
  private void tableRow(String[] rowData) throws SAXException {

    writer.startElement(HTML.Tag.TR.toString());

    for (String datum : rowData) {
      writer.textElement(HTML.Tag.TD.toString(), datum);
    }
    writer.endElement(HTML.Tag.TR.toString());
  }

}
