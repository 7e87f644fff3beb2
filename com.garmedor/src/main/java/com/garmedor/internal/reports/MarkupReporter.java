/*
 * Gives markup reporters a shared way to walk diff nodes and to split text deltas into lines and
 * inline pieces. reportModel passes each summary in the model's chain to reportSummary, and for
 * structural models reportNodes starts a depth-first walk at the root with level 0. Each node is
 * reported once per configured role through reportElement. For text, reportDeltaDetail computes
 * the inline deltas and maps the delta's position in each role's document to a range of lines;
 * reportTextRegion and reportTextLine then cut each line into plain and differing pieces for
 * reportTextElement. The config's progress monitor is checked throughout, so cancelling ends the
 * walk early.
 */
package com.garmedor.internal.reports;

import com.garmedor.NullStructElement;
import com.garmedor.Relation;
import com.garmedor.differencer.Differencer;
import com.garmedor.differencer.range.DiffRange;
import com.garmedor.interfaces.IDeltaModel;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IElement;
import com.garmedor.interfaces.IStructDeltaModel;
import com.garmedor.interfaces.ITextDeltaModel;
import com.garmedor.internal.ReportConfig;
import com.garmedor.script.Role;
import com.garmedor.ui.IDeltaSummary;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.swt.graphics.RGB;

/**
 * Base for markup-producing subclasses of {@link Reporter}.
 */
public abstract class MarkupReporter extends Reporter {

  private static final Logger LOG = LoggerFactory.getLogger(MarkupReporter.class);

  /**
   * The pattern gives a short day name, month name, day of month, 24-hour time and a four-digit
   * year, in the default locale.
   */
  private static final String DATE_FORMAT = "EEE MMM d HH:mm:ss yyyy"; //$NON-NLS-1$
  /**
   * SimpleDateFormat is not thread-safe; formatDate locks this shared instance while formatting.
   */
  private static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat(DATE_FORMAT);


  /**
   * Null checks on config, models and filename are done by the Reporter constructor, which throws
   * NullPointerException.
   */
  protected MarkupReporter(final ReportConfig config, final List<IDeltaModel> models, final String filename)
      throws NullPointerException {
    super(config, models, filename);
  }


  @Override
  protected ReportConfig config() {
    return config;
  }

  /** Get a CSS color string from the RGB object, e.g. "rgb(128,255,0)". */
  protected final String formatColor(final RGB rgb) {
    return "rgb(" + rgb.red + "," + rgb.green + "," + rgb.blue + ")";
  }


  @Override
  protected String formatDate(final Date date) throws NullPointerException {
    // A null date fails here with the message "date" rather than inside the formatter.
    if (date == null)
      throw new NullPointerException("date");
    // Locks this class's own formatter, which is a different object from the one in Reporter.
    synchronized (MarkupReporter.DATE_FORMATTER) {
      return MarkupReporter.DATE_FORMATTER.format(date);
    }
  }

  @Override
  protected void internalReportNode(final IDiffNode node, final IProgressMonitor pm, int level)
      throws Exception {
    // A filtered-out node is skipped together with its whole subtree, because the children are
    // only visited below.
    if (node.isFilteredOut())
      return;

    reportNode(node, level);

    // Cancellation is checked after the node is written, so the current node still appears in the
    // output but is not counted as worked.
    if (pm.isCanceled())
      return; // must stop here, so we don't visit other nodes
    pm.worked(1);

    final IDiffNode[] children = node.getChildren(false);

    // Incremented once before the loop so every child gets its parent's level plus one: the root
    // is 0 and its children are 1.
    ++level;
    for (final IDiffNode childNode : children) {
      if (pm.isCanceled())
        break;
      internalReportNode(childNode, pm, level);
      // Checked again after each recursive call, so a cancellation deep in a subtree unwinds every
      // ancestor loop without visiting any remaining siblings.
      if (pm.isCanceled())
        return;
    }
  }

  @Override
  protected abstract void reportConfig(final IDeltaModel dModel) throws Exception;

  protected void reportDeltaDetail(final DiffRange delta, final ITextDeltaModel tdModel) throws Exception {
    // Must run before getChildren, because this call fills the delta's children with the inline
    // ranges; inlineDiffs may be null, which is logged as "no".
    tdModel.computeInlineDeltas(delta);
    final DiffRange[] inlineDiffs = (DiffRange[]) delta.getChildren();
    if (LOG.isDebugEnabled())
      LOG.debug("===== Diff inlines=" + (inlineDiffs != null ? inlineDiffs.length : "no"));

    final Set<Role> roles = this.config.roles();
    for (final Role role : roles) {
      final IDocument document = tdModel.deltaDoc().document(role);
      if (document == null)
        continue;

      final Position pos = delta.position(role);
      if (LOG.isDebugEnabled())
        LOG.debug("== " + role + " " + pos);

      // A zero-length position means this role has no text for the delta; it goes to
      // reportEmptyTextRegion, which writes nothing here.
      if (pos.length <= 0) {
        reportEmptyTextRegion(role, delta);
        continue;
      }

      final int beginLine = document.getLineOfOffset(pos.offset);
      // Uses the last character's offset so that a region ending exactly at a line start does not
      // take in the next line. For offset 10 and length 5, the last character is 14 and its line
      // is the end line.
      final int endLine = document.getLineOfOffset(pos.offset + pos.length - 1);
      if (beginLine > endLine) {
        if (LOG.isInfoEnabled())
          LOG.info("Empty region: " + role + " line=" + beginLine);
        reportEmptyTextRegion(role, delta);
        continue;
      }

      // beginLine and endLine are 0-based here; reportTextRegion adds one before passing line
      // numbers on.
      reportTextRegion(role, delta, inlineDiffs, document, beginLine, endLine);
    }
  }

  @Override
  protected abstract void reportElement(final Role role, final IDiffNode dNode,
      final String name, final String diffsInfo, final int level) throws Exception;

  @Override
  protected void reportEmptyTextRegion(final Role role, final DiffRange dRange) throws Exception {
    // nop
  }

  @Override
  protected abstract void reportEnd() throws Exception;

  /**
   * Walks the summary chain until nextSummary returns null, then reports nodes only for structural
   * models; text models get summaries only. Each model counts as one unit of work.
   */
  @Override
  protected void reportModel(final IDeltaModel model) throws Exception {
    IDeltaSummary dSummary = model.summary();
    while (dSummary != null) {
      reportSummary(dSummary);
      dSummary = dSummary.nextSummary();
    }

    final IProgressMonitor pm = this.config.monitor;

    if (model instanceof IStructDeltaModel)
      reportNodes((IStructDeltaModel) model);

    pm.worked(1);
  }

  @Override
  protected void reportNode(final IDiffNode dNode, final int level) throws Exception {
    // Only the root has no parent, so only the root's name may carry its full URI; deeper nodes
    // show plain names.
    final boolean allowPath = dNode.getParent() == null;

    final Set<Role> roles = this.config.roles();
    for (final Role role : roles) {
      if (this.config.monitor.isCanceled())
        break;

      final IElement element = dNode.getElement(role);
      // A missing element or a NullStructElement gives an empty name, but reportElement is still
      // called so that each role gets an entry.
      final String name = (element != null && !(element instanceof NullStructElement))
          ? formatName(element, allowPath) // allow absolute filenames on top-level
          : ""; //$NON-NLS-1$

      final boolean threeWay = roles.size() > 2;
      // More than two roles means a three-way compare. A role with no relation gets an empty
      // detail string.
      final Relation relation = Relation.fromRole(role, threeWay);
      String detail = ""; //$NON-NLS-1$
      if (relation != null)
        detail = Differencer.getDeltaDetailAsString(dNode, relation);

      reportElement(role, dNode, name, detail, level);
    }
  }

  @Override
  protected void reportNodes(final IStructDeltaModel sdModel) throws Exception {
    final IProgressMonitor pm = this.config.monitor;

    final IDiffNode root = sdModel.getRoot();
    // Starts at level 0 with the config's monitor.
    internalReportNode(root, pm, 0);
  }

  @Override
  protected abstract void reportStart(final Writer w) throws Exception;

  @Override
  protected abstract void reportSummary(final IDeltaSummary summary) throws Exception;

  /** A text element, can have a delta. */
  protected void reportTextElement(final String text, final DiffRange dInline) throws Exception {
    // By default this only logs. A null dInline marks plain text, and a non-null one marks a
    // differing piece, whose kind is logged relative to REF_ONE.
    if (LOG.isInfoEnabled()) {
      if (dInline != null)
        LOG.info("\t\tDiff Part: '" + text + "' " + dInline.getKind(Relation.REF_ONE));
      else
        LOG.info("\t\tPart: '" + text + "'");
    }
  }

  protected void reportTextLine(final Role role, final int line, final int offset, final String text,
      final DiffRange dRange, final DiffRange[] inlineDiffs) throws Exception {
    if (LOG.isInfoEnabled())
      LOG.info("\tLine " + line + " " + role + ": '" + text + "'");

    final int textLen = text.length();
    // An empty line yields no text elements at all.
    if (textLen <= 0)
      return;

    if (inlineDiffs != null && inlineDiffs.length > 0) {

      // offInText is a cursor into the line: text before it has already been reported, so text
      // between differing pieces is reported as plain.
      int offInText = 0;

      for (final DiffRange dInline : inlineDiffs) {
        // Same-kind inline ranges are skipped, so their text ends up in the surrounding plain
        // pieces.
        if (dInline.isSame()) {
          if (LOG.isInfoEnabled())
            LOG.info("\t\tSkip same inline dif");
          continue;
        }

        final Position pos = dInline.position(role);
        if (pos.length <= 0)
          continue;

        // clamp the inline range to this line's text
        final int start = Math.min(Math.max(0, pos.offset - offset), textLen);
        // Moves the range into line-relative coordinates and clamps it to the line. For a line at
        // offset 100 with length 20, an inline range at 95 with length 10 gives start 0 and end 5;
        // a range at 130 gives start = end = 20 and reports nothing.
        final int end = Math.min(Math.max(0, pos.offset + pos.length - offset), textLen);

        // Reports the plain gap between the cursor and the start of this range.
        if (offInText < start && start < textLen) {
          final String curText = text.substring(offInText, start);
          reportTextElement(curText, null);
        }

        if (end > start) {
          final String curText = text.substring(start, end);
          boolean realDiff = true;
          final boolean threeWay = this.config.roles().size() > 2;

          // Pseudo conflicts are highlighted only if showPseudo is set. In three-way, a range
          // differing in REF_ONE is highlighted only for that relation's roles, otherwise
          // REF_TWO's; if it is same in both, it must be a conflict. In two-way, every non-same
          // range is highlighted.
          if (dInline.isPseudoConflict())
            realDiff = this.config.showPseudo;
          else if (threeWay) {
            if (!dInline.isSame(Relation.REF_ONE))
              realDiff = Relation.REF_ONE.contains(role);
            else if (!dInline.isSame(Relation.REF_TWO))
              realDiff = Relation.REF_TWO.contains(role);
            else {
              if (!dInline.isConflict())
                throw new IllegalStateException("Unknown Delta.Kind: " + dInline);
              realDiff = true;
            }
          }

          // A range that is not a real diff is reported as plain text, but the cursor still moves
          // to its end so that its text is not reported twice.
          reportTextElement(curText, realDiff ? dInline : null);
          offInText = end;
        }
      }

      // Reports any plain text after the last range.
      if (offInText < textLen) {
        final String curText = text.substring(offInText);
        reportTextElement(curText, null);
      }
    } else {
      reportTextElement(text, null);
    }
  }

  /**
   * Region is a sequence of lines that might or might not have corresponding line(s) in the other
   * files(s), including empty regions ("gaps").
   */
  protected void reportTextRegion(final Role role, final DiffRange diff, final DiffRange[] inlineDiffs,
      final IDocument document, final int beginLine, final int endLine) throws Exception {
    if (LOG.isInfoEnabled())
      LOG.info("Region: " + role + " lines=" + beginLine + "-" + endLine);

    // Visits lines from beginLine to endLine inclusive; getLineInformation gives the line's offset
    // and length without its delimiter.
    for (int line = beginLine; line <= endLine; ++line) {
      final IRegion region = document.getLineInformation(line);
      final int offset = region.getOffset();
      final String text = document.get(offset, region.getLength());

      reportTextLine(role, line + 1, offset, text, diff, inlineDiffs);
    }
  }

}
