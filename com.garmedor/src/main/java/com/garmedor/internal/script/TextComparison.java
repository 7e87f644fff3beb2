package com.garmedor.internal.script;

import com.garmedor.DocType;
import com.garmedor.Relation;
import com.garmedor.UriInfoUtil;
import com.garmedor.differencer.range.DiffRange;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.ITextDeltaDoc;
import com.garmedor.interfaces.ITextDeltaModel;
import com.garmedor.script.BadLocationException;
import com.garmedor.script.ComparisonListener;
import com.garmedor.script.DeltaRange;
import com.garmedor.script.MergeOp;
import com.garmedor.script.PatchFormat;
import com.garmedor.script.ProgressListener;
import com.garmedor.script.ReportKind;
import com.garmedor.script.Role;
import com.garmedor.script.ScriptOperation;
import com.garmedor.script.UriInfo;
import com.garmedor.ui.DeltaView;
import com.garmedor.ui.actions.ReportAction;
import com.norvabex.StringUtil;
import com.norvabex.io.TextEncoding;
import com.norvabex.ui.concurrency.UiExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.swt.graphics.Point;

public class TextComparison extends FileComparison implements com.garmedor.script.TextComparison {
	
	/**
	 * Creates a text comparison for the document with the specified id.
	 */
	public TextComparison(UUID docId, ComparisonListener onComp) {
		super(docId, onComp);
	}

	/**
	 * Deletes the text of the specified deltas on the specified sides and waits for it to finish.
	 * 
	 * @throws IllegalArgumentException 'roles' or 'deltas' is empty, or a role is not part of this comparison.
	 * @throws BadLocationException One or more of the specified deltas is not in this document.
	 */
	@Override
	public void deleteText(DeltaRange[] deltas, Role[] roles, ProgressListener progressListener) throws BadLocationException {
		
		if ( roles == null ) throw new NullPointerException("'roles' cannot be null.");
		if ( roles.length == 0 ) throw new IllegalArgumentException("'roles' cannot be empty.");
		if ( deltas == null ) throw new NullPointerException("'deltas' cannot be null.");
		if ( deltas.length == 0 ) throw new IllegalArgumentException("'deltas' cannot be empty.");
		
		// Duplicate roles collapse in the set, so the containment check sees each side once; the
		// model call below still receives the original array.
		Set<Role> _roles = new LinkedHashSet<>(Arrays.asList(roles));
		if ( !textDoc().roles().containsAll(_roles) ) {
			
			// The message names Role.TWO because in practice it is the only side a comparison can
			// lack, but this branch fires for any role outside textDoc().roles().
			String msg = "Role.TWO is not a valid role for this comparison.";
			throw new IllegalArgumentException(msg);
		}
		
		// Holds the exception so that waitTillDone() still runs after a failed dispatch; the work
		// already started is waited for before the failure is rethrown.
		final org.eclipse.jface.text.BadLocationException[] ex = new org.eclipse.jface.text.BadLocationException[1];
		
		try { textModel().deleteText( toList(deltas), Relation.roleArrayToSet(roles), new ProgressMonitor(progressListener) ); }
		catch (org.eclipse.jface.text.BadLocationException ble) { ex[0] = ble; }
		
		// Blocks until the model's deletion finishes, so the text has changed by the time this
		// method returns.
		waitTillDone();
		
		if ( ex[0] != null ) throw new BadLocationException( ex[0] );
	}

	/**
	 * In a text comparison all {@link DeltaRange} objects are of type {@link DiffRange}; their
	 * references are copied to a new array.
	 * 
	 * @return A newly created DiffRange[] array with all the {@link com.garmedor.differencer.range.DiffRange} objects in the 
	 * model.</p><code>Null</code> is never returned.
	 *         If there are no DiffRanges in this comparison the length of the returned array will be '0'.
	 */
	@Override
	public DeltaRange[] getAllDeltas() {
		
		// The model's own list is copied into a new array, so callers may alter the result without
		// touching the model; an empty model yields a zero-length array.
		List<DiffRange> deltas = textModel().getDeltas(true);
		return deltas.toArray(new DiffRange[deltas.size()]);
	}

	/**
	 * Returns the entire text for the specified comparison side.
	 * 
	 * @return Returns the entire text for the specified comparison side.
	 * 
	 * @see Role
	 * @see #getText(Role, int, int)
	 */
	public String getContent(final Role role) {
		
		return textDoc().document(role).get();
	}

	/**
	 * Returns the line number of the cursor position in the specified view.
	 * @param role
	 * @return The line number.
	 */
	public int getCurrentLineNumber(final Role role) {
		
		// Stays 0 when the selection offset is not in the document, so a bad offset reads as the
		// first line rather than an error.
		int iLineNumber = 0;
		final ITextViewer tViewer = deltaView().viewer(role);
		final Point ptSelection = tViewer.getSelectedRange();
		
		try {
			
			iLineNumber = textDoc().document(role).getLineOfOffset(ptSelection.x);
			
		} catch (org.eclipse.jface.text.BadLocationException ex) { ex.printStackTrace(); }
		
		return iLineNumber;
	}

	/**
	 * Returns the text of the specified line, with or without its line ending.
	 */
	public String getLine(int line, boolean ending, Role role) throws BadLocationException {
		
		try {
			final IDocument document = document(role);
			final int lnOffset = document.getLineOffset(line);
			final int lnLength = document.getLineLength(line);
			final String lnEnding = document.getLineDelimiter(line);
			
			// With no delimiter, as on the last line, the full line is returned whether or not
			// 'ending' is set.
			if ( ending || StringUtil.isEmpty(lnEnding) ) return document.get(lnOffset,lnLength);
					
			final String strLine = document.get(lnOffset,lnLength);
			// Strips the delimiter from the end; "abc\r\n" has length 5 and delimiter length 2,
			// giving endIx 3 and "abc".
			final int endIx = strLine.length() - lnEnding.length();
			return strLine.substring( 0, endIx );
		} catch (org.eclipse.jface.text.BadLocationException blx) { throw new BadLocationException(blx.getLocalizedMessage()); }
	}

	/** @see org.eclipse.jface.text.IDocument#getNumberOfLines() */
	public int getLineCount(Role role) {
		return document(role).getNumberOfLines();
	}

	/**
	 * Wraps the JFace exception so script callers see only the script-level BadLocationException.
	 */
	public String getLineEnding(int line, Role role) throws BadLocationException {
		
		try { return document(role).getLineDelimiter(line); }
		catch (org.eclipse.jface.text.BadLocationException blx) { throw new BadLocationException(blx.getLocalizedMessage()); }
	}

	/**
	 * Unlike its neighbours, this passes the JFace BadLocationException through unwrapped.
	 */
	public int getLineLength(int line, Role role) throws org.eclipse.jface.text.BadLocationException {
		
		return document(role).getLineLength(line);
	}

	@Override
	public String getText(Role role, int offset, int length) throws BadLocationException {
		
		try {
			return document(role).get(offset, length);
		} catch (org.eclipse.jface.text.BadLocationException ex) { throw new BadLocationException(ex.getLocalizedMessage()); }
	}

	/**
	 * Source files are considered different when a true difference between them has been encountered.
	 */
	@Override
	public boolean hasDifferences() {
		
		return textModel().hasTrueDiffs();
	}

	@Override
	public int length(Role role) {
		
		return document(role).getLength();
	}

	/**
	 * Each {@link ScriptOperation} reflects either a merge or a document reporting procedure.
	 * This method creates and kicks-off such an operation; while another one is running it returns
	 * the result of {@code rejectIfOverlapping} instead.
	 * 
	 * @throws IllegalArgumentException 'Role.TWO' or 'MergeOp.MERGE' is used in a two-way comparison.
	 * @throws BadLocationException One or more of the specified {@link DiffRange}s is not in 
	 * this document.
	 */
	@Override
	public ScriptOperation merge(MergeOp mergeOp, DeltaRange[] deltas, Role src, Role dst, ProgressListener progressListener) throws BadLocationException {
		
		if ( mergeOp == null ) throw new NullPointerException("'mergeOp' cannot be null.");
		if ( deltas == null ) throw new NullPointerException("'deltas' cannot be null.");
		// An empty delta list is a no-op and resolves at once, without registering an operation or
		// checking roles.
		if ( deltas.length == 0 ) return ScriptOperation.resolved();
		
		// Role.TWO and MergeOp.MERGE only exist in three-way comparisons
		if ( !isThreeWay() ) {
			
			if ( src==Role.TWO || dst==Role.TWO ) throw new IllegalArgumentException("There's no 'Role.TWO' in a two-way comparison.");
			if ( mergeOp == MergeOp.MERGE ) throw new IllegalArgumentException("'MergeOp.MERGE' is only applicable to three-way comparisons.");
		}
		
		// Converted before the overlap check, so an unmapped MergeOp fails without leaving a
		// registered operation behind.
		final com.garmedor.text.MergeOp _mergeOp = com.garmedor.text.MergeOp.fromScript(mergeOp);
		// A non-null result means another merge or report is still running; it is returned
		// unchanged and nothing new starts.
		ScriptOperation overlap = rejectIfOverlapping("merge");
		
		if ( overlap != null ) return overlap;
		
		// Registered before dispatch so that completion of the merge can resolve this operation's
		// promise.
		ComparisonOp compOp = registerOp(ComparisonOp.Kind.MERGE);
		ScriptOperation op = compOp.promise();
		
		org.eclipse.jface.text.BadLocationException[] ex = new org.eclipse.jface.text.BadLocationException[1];
		
		try { textModel().merge( _mergeOp, toList(deltas), src, dst, new ProgressMonitor(progressListener) ); }
		catch (org.eclipse.jface.text.BadLocationException ble) { ex[0] = ble; }
		catch (RuntimeException re) { clearPendingOpAfterDispatchFailure(); throw re; }
		
		if ( ex[0] != null ) {
			
			// The registered operation would otherwise stay pending and block every later merge or
			// report through rejectIfOverlapping.
			clearPendingOpAfterDispatchFailure();
			throw new com.garmedor.script.BadLocationException(ex[0]);
		}
		
		// Return the pending operation if there is one, otherwise wait for the merge to finish
		if ( op != null ) return op;
		
		try { waitTillDone(); } catch (OperationCanceledException ce) { return ScriptOperation.rejected( ce.getMessage() ); }
		return ScriptOperation.resolved();
	}

	/**
	 * Each {@link ScriptOperation} reflects either a merge or a document reporting operation.
	 * This implementation will refuse to kick off a new such operation while a previous is running.
	 * 
	 * @param path The report destination.
	 * 
	 * @throws IllegalArgumentException 'path' is empty.
	 *  
	 * @see ComparisonOp
	 */
	@Override
	public ScriptOperation report(String path, ReportKind kind, PatchFormat format) throws IllegalArgumentException {
		
		if ( path == null ) throw new NullPointerException("'path' cannot be null");
		if ( path.isEmpty() ) throw new IllegalArgumentException("'path' cannot be empty");
		
		UriInfo uriInfo = new UriInfo(path);
		return reportEx(uriInfo, kind, format);
	}
	
	@Override
	public ScriptOperation reportEx(UriInfo uriInfo, ReportKind kind, PatchFormat format) throws IllegalArgumentException {
		
		if ( uriInfo == null ) throw new NullPointerException("'uriInfo' cannot be null");
		
		com.garmedor.UriInfo _uriInfo = UriInfoUtil.fromScript(uriInfo);
		if ( _uriInfo.isEmpty() ) throw new IllegalArgumentException("'uriInfo' cannot be empty");
		if ( kind == null ) throw new NullPointerException("'kind' cannot be null");
		// A format is needed only for patch reports; other kinds accept null.
		if ( kind == ReportKind.PATCH && format == null ) throw new NullPointerException("'format' cannot be null");
		
		// When no encoding is given, the platform default is used, so the report call always
		// receives one.
		if ( _uriInfo.textEncoding() == null )
			_uriInfo = _uriInfo.cloneUpdateEncoding( TextEncoding.getDefault() );
		
		final DeltaView diffView = deltaView();
		if ( diffView == null ) throw new IllegalStateException("Missing view to make report for "+uriInfo );
		
		// The view's HTML report action is used for every report kind; a different action under
		// this id would fail the cast.
		final ReportAction actReport = (ReportAction) diffView.controller().getAction("createReportHtml");
		
		ScriptOperation overlap = rejectIfOverlapping("report");
		
		if ( overlap != null ) return overlap;
		
		ComparisonOp compOp = registerOp(ComparisonOp.Kind.REPORT);
		ScriptOperation op = compOp.promise();
		
		actReport.report( _uriInfo.uri(), _uriInfo.textEncoding(), _uriInfo.lineEnding(), null );
		
		if ( op != null ) return op;
		
		try {
			
			waitTillDone();
			return ScriptOperation.resolved();
		} catch (OperationCanceledException ex) { return ScriptOperation.rejected( ex.getMessage() ); }
	}
	
	/**
	 * Dispatched to the UI executor; whether the call waits for the text to be set depends on that
	 * executor.
	 */
	public void setContent(final Role role, final String text) {
		
		if ( role == null ) throw new NullPointerException("role");
		if ( text == null ) throw new NullPointerException("text");
		UiExecutor.instance().execute( new Runnable() {
			
			@Override
			public void run() { document(role).set(text); }
		});
	}
	
	public void setCurrentLineNumber(int lineNumber, Role role) {
	}

	public void setSelectedDelta(DeltaRange delta, boolean scroll, boolean 
			bringViewToTop) {
		
		// The cast fails for any DeltaRange that is not a DiffRange, that is, one not taken from a
		// text comparison.
		textModel().selectDelta((DiffRange) delta, scroll, bringViewToTop);
	}

	@Override
	public void setText(final Role role, final int offset, final int length, final String text) 
		throws BadLocationException, IllegalArgumentException {
		
		if ( role == null ) throw new NullPointerException("'role' cannot be null.");
		if ( text == null ) throw new NullPointerException("'text' cannot be null.");
		if ( role == Role.TWO && !isThreeWay() ) throw new IllegalArgumentException("There's no 'Role.TWO' in a two-way comparison.");
		
		final org.eclipse.jface.text.BadLocationException[] ex = new org.eclipse.jface.text.BadLocationException[1];
		// The runnable fills ex[0]; the check below sees a failure only if execute() ran it before
		// returning.
		UiExecutor.instance().execute( new Runnable() {
			
			@Override
			public void run() {
				
				try { document( role ).replace(offset, length, text); }
				catch (org.eclipse.jface.text.BadLocationException blx) { ex[0] = blx; }
			}
		});
		
		if ( ex[0] != null ) throw new BadLocationException( ex[0] );
	}

	/**
	 * Creates a new, 'unshared' list of {@link DiffRange}s from the specified {@link DeltaRange}s.
	 * 
	 * @return An empty, never null list if 'deltas' is null.
	 */
	private List<DiffRange> toList(DeltaRange[] deltas) {
		
		List<DiffRange> _diffs = new ArrayList<DiffRange>();
		if ( deltas == null ) return _diffs;
		
		for ( DeltaRange delta : deltas ) {
			
			// Null entries are skipped rather than passed on to the model.
			if ( delta == null ) continue;
			// Every delta in a text comparison is a DiffRange; any other kind throws
			// ClassCastException here.
			_diffs.add( (DiffRange) delta );
		}
		
		return _diffs;
	}
	
	protected ITextDeltaDoc textDoc() {
		return requireText(deltaDoc());
	}

	protected ITextDeltaModel textModel() {
		// Only the first diff model of the document is used.
		return (ITextDeltaModel) textDoc().diffModel(0);
	}

	static ITextDeltaDoc requireText(IDeltaDoc doc) {
		if ( doc instanceof ITextDeltaDoc t ) return t;
		// Never returns normally; the generic return type lets the throw stand in for a return
		// value.
		return unsupported(doc);
	}

	private static <T> T unsupported(IDeltaDoc doc) {
		DocType dt = doc == null ? null : doc.docType();
		// Uses Locale.ROOT so the lower-cased type name does not change with the user's locale.
		String type = dt == null ? "non-text" : dt.name().toLowerCase(Locale.ROOT);
		throw new UnsupportedOperationException(
			"This is a " + type + " comparison, not a text comparison. "
			+ "Text operations such as getText(), length(), getAllDeltas() and hasDifferences() "
			+ "are not available for it.");
	}

	protected IDocument document(Role role) {
		return textDoc().document(role);
	}
}
