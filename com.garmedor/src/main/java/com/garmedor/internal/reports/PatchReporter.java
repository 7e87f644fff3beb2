/*
 * Produces a patch report in which every hook is empty except reportStart, which wraps the output
 * in a PrintWriter kept in the writer field. When a line delimiter is configured, that PrintWriter
 * ends lines with it. config() narrows the config to PatchReportConfig, so the object passed to
 * the constructor must be of that type.
 */
package com.garmedor.internal.reports;

import com.garmedor.interfaces.IDeltaModel;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.internal.PatchReportConfig;
import com.garmedor.internal.ReportConfig;
import com.garmedor.script.Role;
import com.garmedor.ui.IDeltaSummary;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.List;

/**
 * Generates a simple patch.
 */
public class PatchReporter extends Reporter {

  /**
   * Null until reportStart runs, which generateReport calls after the output file is open.
   */
  protected PrintWriter writer;


  protected PatchReporter(final ReportConfig config, final List<IDeltaModel> dModels, final String filename)
      throws NullPointerException {
    super(config, dModels, filename);
  }


  /** {@inheritDoc} */
  @Override
  protected void reportConfig(final IDeltaModel dModel) throws Exception {
    // nop
  }

  /** {@inheritDoc} */
  @Override
  protected void reportElement(final Role role, final IDiffNode dNode, final String name, final String diffsInfo,
      final int level) throws Exception {
    // nop
  }

  @Override
  protected PatchReportConfig config() {
    // Casts on every call, so a config of another type throws ClassCastException here, not at
    // construction.
    return (PatchReportConfig) super.config();
  }

  /** {@inheritDoc} */
  @Override
  protected void reportEnd() throws Exception {
    // nop
  }

  /** {@inheritDoc} */
  @Override
  protected void reportStart(final Writer w) throws Exception {
    this.writer = newWriter(w, config().lineDelimiter);
  }

  static PrintWriter newWriter(final Writer w, final String lineDelimiter) {
    // With no delimiter, println keeps PrintWriter's default line separator.
    if (lineDelimiter == null)
      return new PrintWriter(w);

    // Overriding println() also changes println(String) and the others, which print their argument
    // and then call println().
    return new PrintWriter(w) {

      @Override
      public void println() {
        write(lineDelimiter);
      }
    };
  }

  /** {@inheritDoc} */
  @Override
  protected void reportSummary(final IDeltaSummary summary) throws Exception {
    // nop
  }

}
