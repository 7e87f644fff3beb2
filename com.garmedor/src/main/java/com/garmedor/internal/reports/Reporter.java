/*
 * Drives report output: generateReport opens the file, wraps it in a buffered writer with the
 * configured or UTF-8 encoding, and calls reportStart, then reportConfig once, reportModel per
 * model, and reportEnd. Subclasses fill in these abstract hooks. Structural models are walked
 * depth-first from the root, with begin and end hooks around each node and its children;
 * reportNode calls reportElement once per role. The config's monitor is checked so cancelling
 * stops output early. fos doubles as a running flag, so runs must not overlap, but the same
 * instance can generate again after a run ends.
 */
package com.garmedor.internal.reports;

import com.garmedor.NullStructElement;
import com.garmedor.Relation;
import com.garmedor.differencer.Differencer;
import com.garmedor.differencer.range.DiffRange;
import com.garmedor.interfaces.IDeltaModel;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IDoc;
import com.garmedor.interfaces.IElement;
import com.garmedor.interfaces.IStructDeltaModel;
import com.garmedor.internal.ReportConfig;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.garmedor.ui.IDeltaSummary;
import com.norvabex.StringUtil;
import com.norvabex.io.StreamUtil;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Base for Delta reporters.
 */
public abstract class Reporter {

  /**
   * Subclasses read this field directly or through config(), which they may override to narrow its
   * type.
   */
  protected final ReportConfig config;

  private final static String DATE_FORMAT = "EEE MMM d HH:mm:ss yyyy"; //$NON-NLS-1$
  /**
   * A single formatter shared by every instance; formatDate locks it while formatting.
   */
  private final static SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat(DATE_FORMAT);


  /**
   * Non-null only while generateReport runs.
   */
  private FileOutputStream fos;
  /**
   * Null outside generateReport; subclasses get it through writer().
   */
  private Writer writer;

  private final String filename;
  private final List<IDeltaModel> models;


  protected Reporter(final ReportConfig config, final List<IDeltaModel> models, final String filename)
      throws NullPointerException {

    if (config == null)
      throw new NullPointerException("config");
    if (models == null)
      throw new NullPointerException("models");
    if (filename == null)
      throw new NullPointerException("filename");

    // The models list is kept as given and iterated only when generateReport runs.
    this.config = config;
    this.models = models;
    this.filename = filename;
  }


  protected ReportConfig config() {
    return this.config;
  }

  /** The filename used for the output report file. */
  public String filename() {
    return this.filename;
  }

  /** Format as a string in local date/time format. */
  protected String formatDate(final Date date) throws NullPointerException {
    if (date == null)
      throw new NullPointerException("date");

    synchronized (Reporter.DATE_FORMATTER) {
      return Reporter.DATE_FORMATTER.format(date);
    }
  }

  /** Take only filename, or also with its path, depending on if this is a toplevel element. */
  protected final String formatName(final IElement element, final boolean incPath) {
    // With incPath set, a resource or a document's resource is shown by its URI; anything else
    // falls back to getName. element must not be null.
    if (incPath) {
      IResource resource = null;
      if (element instanceof IResource)
        resource = (IResource) element;
      else if (element instanceof IDoc)
        resource = ((IDoc) element).resource();

      if (resource != null)
        return resource.getUri();
    }

    return element.getName();
  }

  public final void generateReport() throws IllegalStateException, IOException, ReportException {
    // Rejects a second call made while a run is still in progress.
    if (this.fos != null)
      throw new IllegalStateException("Already started"); //$NON-NLS-1$

    // Created before the try, so if the file cannot be opened the IOException leaves nothing to
    // clean up.
    this.fos = new FileOutputStream(this.filename);

    try {
      // A null or empty encoding falls back to UTF-8; an unsupported name throws
      // UnsupportedEncodingException, which is an IOException.
      if (!StringUtil.isEmpty(this.config.encoding))
        this.writer = new OutputStreamWriter(this.fos, this.config.encoding);
      else
        this.writer = new OutputStreamWriter(this.fos, "UTF-8"); //$NON-NLS-1$
      this.writer = new BufferedWriter(this.writer, 256 * 1024); // 256kb buffer

      reportModels();
    } catch (final IOException ex) {
      // IOExceptions pass through unchanged; any other exception from the hooks is wrapped in
      // ReportException.
      throw ex;
    } catch (final Exception ex) {
      throw new ReportException("Generate report failed", ex);
    } finally {
      // Flushing here pushes buffered output into fos before it closes; fos closes even if the
      // flush throws.
      try {
        // writer can still be null if building it failed.
        if (this.writer != null)
          this.writer.flush();
      } finally {
        StreamUtil.closeSilently(this.fos); // no exception due to this
        // Clearing both fields lets the same instance run generateReport again.
        this.writer = null;
        this.fos = null;
      }
    }
  }

  /** Utility for {@link #reportNodes(IStructDeltaModel) } */
  protected void internalReportNode(final IDiffNode node, final IProgressMonitor pm, final int level)
      throws Exception {

    // Cancellation and filtering are checked before anything is written, so a filtered node hides
    // its whole subtree. The hooks nest as node begin, node, child begin, children, child end,
    // node end.
    if (pm.isCanceled() || node.isFilteredOut())
      return;

    reportNodeBegin();

    reportNode(node, level);

    pm.worked(1);

    final IDiffNode[] children = node.getChildren(false);

    final int nextLevel = level + 1;
    // The child hooks run only for nodes that have children.
    if (children.length > 0)
      reportChildNodesBegin();
    for (final IDiffNode childNode : children)
      internalReportNode(childNode, pm, nextLevel);
    if (children.length > 0)
      reportChildNodesEnd();

    reportNodeEnd();
  }

  protected List<IDeltaModel> models() {
    return this.models;
  }

  protected abstract void reportConfig(final IDeltaModel dModel) throws Exception;

  protected abstract void reportElement(final Role role, final IDiffNode dNode, final String name,
      final String diffsInfo, final int level) throws Exception;

  protected void reportEmptyTextRegion(final Role role, final DiffRange dRange) throws Exception {
    // nop
  }

  protected abstract void reportEnd() throws Exception;

  protected void reportModel(final IDeltaModel model) throws Exception {
    IDeltaSummary dSummary = model.summary();
    while (dSummary != null) {
      reportSummary(dSummary);
      dSummary = dSummary.nextSummary();
    }

    final IProgressMonitor pm = this.config.monitor;

    if (model instanceof IStructDeltaModel)
      reportNodes((IStructDeltaModel) model);

    // One unit of work per model, after its summaries and nodes.
    pm.worked(1);
  }

  private void reportModels() throws Exception {
    final IProgressMonitor pm = this.config.monitor;
    // A cancellation before starting writes nothing at all, not even reportStart.
    if (pm.isCanceled())
      return;

    reportStart(this.writer);

    boolean configReported = false;
    for (final IDeltaModel model : this.models) {
      // A cancellation inside the loop still reaches reportEnd, so the output is closed off.
      if (pm.isCanceled())
        break;

      // reportConfig gets only the first model, just before that model is reported. An empty list
      // yields only reportStart and reportEnd.
      if (!configReported) {
        reportConfig(model);
        configReported = true;
      }

      reportModel(model);
    }

    reportEnd();
  }

  protected void reportNode(final IDiffNode dNode, final int level) throws Exception {
    // Only the root has no parent, so only top-level names may include a full URI.
    final boolean allowPath = (dNode.getParent() == null);

    final Set<Role> roles = this.config.roles();
    for (final Role role : roles) {
      if (this.config.monitor.isCanceled())
        break;

      final IElement element = dNode.getElement(role);
      final String name = (element != null && !(element instanceof NullStructElement))
          ? formatName(element, allowPath) // allow absolute filenames on top-level
          : ""; //$NON-NLS-1$

      final boolean threeWay = roles.size() > 2;
      // With more than two roles the compare is three-way. A role with no relation gets an empty
      // detail string.
      final Relation relation = Relation.fromRole(role, threeWay);
      String detail = ""; //$NON-NLS-1$
      if (relation != null)
        detail = Differencer.getDeltaDetailAsString(dNode, relation);

      reportElement(role, dNode, name, detail, level);
    }
  }

  /** Hook called before a node is reported; does nothing by default. */
  protected void reportNodeBegin() throws IOException {
  }

  /** Hook called before the children of a node are reported; does nothing by default. */
  protected void reportChildNodesBegin() throws IOException {
  }

  /** Hook called after the children of a node are reported; does nothing by default. */
  protected void reportChildNodesEnd() throws IOException {
  }

  /** Hook called after a node is reported; does nothing by default. */
  protected void reportNodeEnd() throws IOException {
  }

  protected void reportNodes(final IStructDeltaModel model) throws Exception {
    final IProgressMonitor pm = this.config.monitor;

    final IDiffNode root = model.getRoot();
    // Starts the walk at level 0.
    internalReportNode(root, pm, 0);
  }

  protected abstract void reportStart(final Writer w) throws Exception;

  protected abstract void reportSummary(final IDeltaSummary dSummary) throws Exception;

  protected Writer writer() {
    // Null outside generateReport, so it is only useful from the hooks.
    return this.writer;
  }

}
