/*
 * Writes a report of one or more diff models to a file and leaves the output format to subclasses
 * through abstract hooks. generateReport opens the file and a buffered writer. reportDiffModels
 * then calls reportStart, calls reportConfig for the first model only, calls reportDiffModel for
 * each model and ends with reportEnd, checking the shared progress monitor for cancellation
 * between steps. Structured models are walked node by node through reportNodes and reportNode,
 * which pass each role's element to reportElement. Text detail flows from reportDiffDetails
 * through reportTextRegion and reportTextLine to reportTextElement, which splits each line into
 * plain and changed pieces.
 */
package com.garmedor.internal.reports;

import com.garmedor.IStructElement;
import com.garmedor.MissingElement;
import com.garmedor.Relation;
import com.garmedor.differencer.Differencer;
import com.garmedor.differencer.range.DiffRange;
import com.garmedor.interfaces.IDiffModel;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IDoc;
import com.garmedor.interfaces.IElement;
import com.garmedor.interfaces.IStructDiffModel;
import com.garmedor.interfaces.ITextDiffModel;
import com.garmedor.internal.ReportConfig;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.garmedor.ui.DiffColor;
import com.garmedor.ui.DiffPart;
import com.garmedor.ui.IDiffSummary;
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

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.swt.graphics.RGB;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Abstract class of report generators. */
public abstract class BaseReporter {

	/** The format of the date when it appears on the report. */
	private static final String DATE_FORMAT = "EEE MMM d HH:mm:ss yyyy";
	
	/**
	 * SimpleDateFormat keeps internal state, so formatDate locks this static instance while
	 * formatting.
	 */
	private static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat(DATE_FORMAT);
	
	/**
	 * Used for debug and info tracing of regions, lines and inline parts; the default
	 * reportTextLine and reportTextElement do nothing but log.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(BaseReporter.class);
	
	/**
     * Basic configuration used to generate reports.
     */
	protected final ReportConfig config;

	/**
	 * Models are reported in list order, and only the first one is passed to reportConfig.
	 */
	private final List<IDiffModel> dModels;
	
	/**
	 * Path of the output file; each generateReport call opens it fresh, replacing any existing
	 * content.
	 */
	private final String fileName;
	/**
	 * Non-null only while generateReport runs, so it also serves as the guard that rejects a
	 * nested or concurrent call.
	 */
	private FileOutputStream os;
	
	/**
	 * Buffered writer over os. It is set before reportStart and reset to null afterwards, so
	 * subclasses can use it only from inside the report hooks.
	 */
	private Writer writer;
	
	/**
	 * Constructor.
	 * 
	 * @param dModels
	 *            The list of models.
	 * @param fileName
	 *            The filename.
	 */
	protected BaseReporter(ReportConfig config, List<IDiffModel> dModels, String fileName) throws NullPointerException {
		super();
		
		// Arguments are checked in the order config, dModels, fileName, and the exception message
		// names the first null one.
		if ( config == null )
			throw new NullPointerException("config");
		
		if ( dModels == null )
			throw new NullPointerException("dModels");
		
		if ( fileName == null )
			throw new NullPointerException("fileName");
		
		this.config = config;
		this.dModels = dModels;
		this.fileName = fileName;
	}
	
	protected ReportConfig config(){
		return this.config;
	}
	
	public String fileName() {
		return this.fileName;
	}
	
	/**
	 * Builds a CSS-style colour string; for example, RGB 255, 0, 128 gives "rgb(255,0,128)".
	 */
	protected final String formatColor(RGB color) {
		StringBuilder sb = new StringBuilder("rgb");
		sb.append('(');
		sb.append(color.red);
		sb.append(',');
		sb.append(color.green);
		sb.append(',');
		sb.append(color.blue);
		sb.append(')');
		return sb.toString();
	}

	protected String formatDate(Date date) throws NullPointerException {
	    if ( date == null )
	        throw new NullPointerException("date");
	    
	    synchronized (DATE_FORMATTER) {
	        return DATE_FORMATTER.format(date);
	    }
	}
	
    /**
     * With useUri set, a resource element, or a document whose resource() is non-null, is shown by
     * its URI. In every other case, including a document with a null resource, the element's own
     * name is used.
     */
    protected final String formatName(IElement element, boolean useUri){
        if ( useUri ){
            IResource res = null;
            if ( element instanceof IResource ){
                res = (IResource)element;
            } else if (element instanceof IDoc){
                res = ((IDoc)element).resource();
            }
            
            if ( res != null ){
                return res.getUri();
            }
        } 
        
            
        return element.getName();
    }

	/**
	 * Can be called again once an earlier call has finished, because os is reset in finally; each
	 * call overwrites fileName.
	 */
	public final void generateReport() throws IllegalStateException, IOException, ReportException {
		if (os != null)
			throw new IllegalStateException("Already started");

		os = new FileOutputStream(fileName);

		try {
			// A null or empty encoding in the config falls back to UTF-8.
			if (!StringUtil.isEmpty(config.encoding)) {
				writer = new OutputStreamWriter(os, config.encoding);
			} else {
				writer = new OutputStreamWriter(os, "UTF-8");
			}
			writer = new BufferedWriter(writer, 256 * 1024);

			reportDiffModels();

		} catch (IOException e) {
			// An IOException passes through unchanged, while any other exception thrown by the
			// hooks is wrapped in a ReportException.
			throw e;

		} catch (Exception e) {
			throw new ReportException("Generate report failed", e);

		} finally {
			// The flush runs even after a failure so that buffered output reaches the file. The
			// nested finally closes the stream and clears both fields even if flush throws, which
			// lets a later call start again.
			try {
				if (writer != null)
					writer.flush();
			} finally {
				StreamUtil.closeSilently(os);
				writer = null;
				os = null;
			}
		}
	}

    protected final RGB getColor(DiffRange range, DiffPart part) {
        return DiffColor.getColor(range, part, false);
    }

	/**
	 * Only nodes whose isFiltered() returns true are reported, and a node that fails the test is
	 * skipped together with its whole subtree. Depth is 0 at the root and grows by one per level;
	 * each reported node adds one unit of work to the monitor.
	 */
	private void internalReportDiffNode(IDiffNode node, IProgressMonitor monitor, int depth) throws Exception {
		if (!node.isFiltered()){
			return;
		}
		
		reportNode(node, depth);
		// Cancellation is checked after the node itself is reported, so a cancelled run still
		// reports the current node but none of its children.
		if (monitor.isCanceled())
			return;

		monitor.worked(1);

		IDiffNode[] children = node.getChildren(false);
		++depth;
		for (IDiffNode child : children) {
			if (monitor.isCanceled())
				break;

			internalReportDiffNode(child, monitor, depth);

			if (monitor.isCanceled())
				return;
		}
	}

	protected abstract void reportConfig(IDiffModel dModel) throws Exception;

    /**
     * For each role in the two-way or three-way relation whose delta document exists, maps the
     * range's position to whole lines and reports them. If the range covers no characters in that
     * document, it reports an empty region instead.
     */
    protected void reportDiffDetails(DiffRange range, ITextDiffModel tModel) throws Exception {
        // The range's children are the inline changes inside it, and they are passed unchanged to
        // every role's region.
        DiffRange[] inlineRanges = (DiffRange[]) range.getChildren();

        if (LOG.isDebugEnabled()) {
            LOG.debug("===== Diff inlines=" + (inlineRanges != null ? inlineRanges.length : "no"));
        }

        for (Role role : Relation.roles(config.threeWay)) {
        	IDocument document = tModel.deltaDoc().document(role);
            if (document == null) {
                continue;
            }

            Position pos = range.position(role);

            if (LOG.isDebugEnabled()) {
                LOG.debug("== " + role + " " + pos);
            }

            int startLine = 0;
            int endLine = 0;
            boolean isEmptyRegion = false;

            if (pos.length > 0) {
                startLine = document.getLineOfOffset(pos.offset);
                // The last character sits at offset+length-1. For offset 10 and length 5 the range
                // ends on the line holding offset 14, so a range that stops just before a line
                // start does not pull in the next line.
                endLine = document.getLineOfOffset(pos.offset + pos.length - 1);

                if (startLine > endLine) {
                    isEmptyRegion = true;

                    if ( LOG.isInfoEnabled() )
                        LOG.info("Empty region: " + role + " line=" + startLine);
                }
            } else {
                isEmptyRegion = true;
            }

            if (isEmptyRegion) {
                reportEmptyTextRegion(role, range);

            } else {
                reportTextRegion(role, range, inlineRanges, document, startLine, endLine);
            }
        }
    }

    /**
     * Summaries form a chain through nextSummary and are all reported before any node. Only
     * structured models get a node walk, but every model adds one unit of work.
     */
    protected void reportDiffModel(IDiffModel diffModel) throws Exception {
        IDiffSummary diffSum = diffModel.summary();
        while (diffSum != null) {
            reportSummary(diffSum);
            diffSum = diffSum.nextSummary();
        }
        IProgressMonitor monitor = config.monitor;

        if (diffModel instanceof IStructDiffModel) {
            IStructDiffModel sModel = (IStructDiffModel) diffModel;
            reportNodes(sModel);
        }

        monitor.worked(1);
    }

	private void reportDiffModels() throws Exception {
		final IProgressMonitor monitor = config.monitor;
		// If cancellation happens before the start, nothing is written, not even reportStart or
		// reportEnd.
		if ( monitor.isCanceled() )
		    return;
		
		reportStart(writer);
		
		boolean successful = false;
		for ( IDiffModel diffModel : dModels ){
            if ( monitor.isCanceled() )
                break;
            
            // The flag only records whether reportConfig has run; it becomes true at the first
            // model and stays true.
            if ( successful == false ){
                successful = true;
                reportConfig(diffModel);
            }
			
            reportDiffModel(diffModel);
		}
		
		// Runs even when cancellation stopped the loop early, so the output is still closed off.
		reportEnd();
	}
	
	protected abstract void reportElement(Role role, IDiffNode node, String name, String detail, int depth) throws Exception;

	/**
	 * Writes nothing by default; a subclass can override it to show a role in which the range
	 * covers no text.
	 */
	protected void reportEmptyTextRegion(Role role, DiffRange range) throws Exception {
	    //nothing;
	}

    protected abstract void reportEnd() throws Exception;

    /**
     * Makes one reportElement call per role of the relation. The root node, which has no parent,
     * is named by URI where possible, and every other node by its name.
     */
    protected void reportNode(IDiffNode node, int depth) throws Exception {
		IDiffNode parent = node.getParent();
		boolean toplevel = (parent == null);
		for (Role role : Relation.roles(this.config.threeWay)) {
			if (this.config.monitor.isCanceled())
				break;

			String nodeName = null;
			IStructElement st = node.getElement(role);
			// An absent or MissingElement entry for this role gets an empty name, so the row still
			// appears.
			if (st != null && !(st instanceof MissingElement)) {
				nodeName = formatName(st, toplevel);
			} else {
				nodeName = "";
			}

			Relation relation = Relation.fromRole(role, this.config.threeWay);

			// A role for which Relation.fromRole gives no relation gets an empty detail.
			String detail = "";
			if (relation != null) {
				detail = Differencer.getDeltaDetailAsString(node, relation);
			}

			reportElement(role, node, nodeName, detail, depth);
		}
	}

	protected void reportNodes(IStructDiffModel sModel) throws Exception {
		internalReportDiffNode(sModel.getRoot(), config.monitor, 0);
	}

	protected abstract void reportStart(Writer writer) throws Exception;

	protected abstract void reportSummary(IDiffSummary diffSum) throws Exception;
	
	/**
	 * By default only logs each piece: a null diffRange marks plain text, and a non-null one marks
	 * a changed piece.
	 */
	protected void reportTextElement(String text, DiffRange diffRange) throws Exception {
	    if (LOG.isInfoEnabled()) {
            if (diffRange != null) {
                LOG.info("\t\tDiff Part: '" + text + "' " + diffRange.getKind(Relation.REF_ONE));

            } else {
                LOG.info("\t\tPart: '" + text + "'");
            }
        }
	}

    /**
     * Splits one line into plain and changed pieces by clipping each inline range to the line. For
     * example, with lineOffset 100, a text of length 10 and an inline range at offset 103 with
     * length 4, beginPos is 3 and endPos is 7. So text[0,3) is plain, text[3,7) is changed, and
     * text[7,10) is reported as plain after the loop.
     */
    protected void reportTextLine(Role role, int lineNumber, int lineOffset, String text, DiffRange diffRange, DiffRange[] inlineRanges) throws Exception {
        if (LOG.isInfoEnabled()) {
            LOG.info("\tLine " + lineNumber + " " + role + ": '" + text + '\'');
        }

        final int TEXT_LENGTH = text.length();
        // An empty line produces no text element at all.
        if (TEXT_LENGTH <= 0)
            return;

        // Without inline ranges, the whole line is a single plain piece.
        if (inlineRanges == null || inlineRanges.length <= 0) {
            reportTextElement(text, null);
            return;
        }

        // end of the text already reported
        int lastPos = 0;

        for (DiffRange inlineRange : inlineRanges) {
            // Unchanged inline ranges are skipped, and their text is reported as plain together
            // with the next gap.
            if (inlineRange.isSame()) {
                if (LOG.isInfoEnabled()) {
                    LOG.info("\t\tSkip same inline dif");
                }
                continue;
            }

            Position pos = inlineRange.position(role);

            if (pos.length <= 0)
                continue;

            // Positions are clamped to [0, TEXT_LENGTH]; on this line, a range at offset 95 with
            // length 8 gives beginPos 0 and endPos 3.
            int beginPos = Math.min(Math.max(0, pos.offset - lineOffset), TEXT_LENGTH);
            int endPos = Math.min(Math.max(0, pos.offset + pos.length - lineOffset), TEXT_LENGTH);

            if (lastPos < beginPos && beginPos < TEXT_LENGTH) {
                String str = text.substring(lastPos, beginPos);
                reportTextElement(str, null);
            }

            if (endPos > beginPos) {
                String str = text.substring(beginPos, endPos);

                // whether to show or hide pseudo changes
                boolean showRange = true;

                // A pseudo conflict is shown only when config.showPseudo is set. In three-way
                // mode, a change against one side is highlighted only in roles that
                // Relation.REF_ONE or REF_TWO contains, and a conflict is highlighted in every
                // role. In two-way mode every other change is shown.
                if (inlineRange.isPseudoConflict()) {
                    showRange = config.showPseudo;

                } else if (config.threeWay) {
                    if (!inlineRange.isSame(Relation.REF_ONE)) {
                        showRange = Relation.REF_ONE.contains(role);
                    } else if (!inlineRange.isSame(Relation.REF_TWO)) {
                        showRange = Relation.REF_TWO.contains(role);
                    } else if (inlineRange.isConflict()) {
                        showRange = true;
                    } else {
                        throw new IllegalStateException("Unknown Delta.Kind: " + inlineRange);
                    }
                }

                // A hidden change is still emitted, but as plain text, and lastPos still moves
                // past it.
                reportTextElement(str, showRange ? inlineRange : null);
                lastPos = endPos;
            }
        }

        if (lastPos < TEXT_LENGTH) {
            String str = text.substring(lastPos);
            reportTextElement(str, null);
        }
    }

	/**
	 * Reports each line from startLine to endLine inclusive. Document lines are zero-based while
	 * the line number passed on is one-based, and the line text excludes its delimiter.
	 */
	protected void reportTextRegion(Role role, DiffRange range, DiffRange[] inlineRanges, IDocument document, int startLine, int endLine) throws Exception {
	    if ( LOG.isInfoEnabled() )
	        LOG.info("Region: " + role + " lines=" + startLine + "-" + endLine);
        
	    for (int i = startLine; i <= endLine; i++) {
            IRegion r = document.getLineInformation(i);
            int lineOffset = r.getOffset();
            String str = document.get(lineOffset, r.getLength());

            reportTextLine(role, i + 1, lineOffset, str, range, inlineRanges);
        }
	}

	/**
	 * Returns null outside generateReport.
	 */
	protected Writer writer(){
		return this.writer;
	}
}
