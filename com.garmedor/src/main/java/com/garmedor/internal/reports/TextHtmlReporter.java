package com.garmedor.internal.reports;

import com.garmedor.differencer.range.DiffRange;
import com.garmedor.interfaces.IDeltaModel;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IStructDeltaModel;
import com.garmedor.interfaces.ITextDeltaModel;
import com.garmedor.internal.TagReportConfig;
import com.garmedor.script.Role;
import com.garmedor.ui.IDeltaSummary;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/** generates a two-way HTML report for a textual comparison */
public class TextHtmlReporter extends HtmlReporter {

	/** create an instance of {@link TextHtmlReporter}
	 * 
	 * @param config the tag report configuration
	 * @param dModels a list of models to be reported 
	 * @param fileName the destination file name
	 * @throws NullPointerException if any of arguments is null
	*/
	public TextHtmlReporter(TagReportConfig config, List<IDeltaModel> dModels, String fileName) throws NullPointerException {

		super(config, dModels, fileName);
	}

	/** generates HTML report for <code>dModel</code>
	 * @throws Exception if HTML could not be generated 
	 * for given arguments for any reason
	 */
	@Override
	protected void reportModel(IDeltaModel dModel) throws Exception {

		// The cast is unchecked, so a model that is not an ITextDeltaModel fails with
		// ClassCastException before any output is written.
		ITextDeltaModel tdModel = (ITextDeltaModel)dModel;

		// Summaries form a linked chain ending in null; each one is reported before the comparison
		// table is opened.
		for (IDeltaSummary dSummary= tdModel.summary(); dSummary != null; dSummary = dSummary.nextSummary()) {

			reportSummary(dSummary);
		}

		IProgressMonitor pm = config.monitor;

		this.writer.startElementAttr("table", "class", "textComparison");

		// A do-while(false) block lets a null delta list skip straight to closing the table, so
		// the table element is always balanced.
		do {

			List<DiffRange> deltas = tdModel.getDeltas(true);

			if (deltas == null) break;

			for (DiffRange delta : deltas) {

				// Cancellation stops only the delta loop; the table is still closed and the final
				// unit of work still reported.
				if (pm.isCanceled()) break;

				reportDeltaDetail(delta, tdModel);

				// One unit of progress per delta, plus one more after the table for the model
				// itself.
				pm.worked(1);

			}

		} while (false);

		this.writer.endElement("table");

		pm.worked(1);
	}

	/** generates HTML report for <code>node</code>
	 * @param level the level in the deltas hierarchy
	 * @throws Exception if HTML could not be generated
	 * for given arguments for any reason
	 */
	@Override
	protected void reportNode(IDiffNode node, int level) throws Exception {

	}

	/** generates an opening tag of the given <code>role</code>
	 * version of node/elements/score element
	 * @param level the level in the deltas hierarchy
	 * @throws Exception if HTML could not be generated
	 * for given arguments for any reason
	 */
	@Override
	protected void reportElement(Role role, IDiffNode dNode, String name, String diffsInfo, int level) throws Exception {

	}

	/** generates HTML report for <code>sdModel</code>
	 * @throws Exception if HTML could not be generated
	 * for given arguments for any reason
	 */
	@Override
	protected void reportNodes(IStructDeltaModel sdModel) throws Exception {

		// The heading is written ahead of the inherited node output so it titles the details
		// section.
		this.writer.textElement("h3", "Details");

		super.reportNodes(sdModel);
	}
}
