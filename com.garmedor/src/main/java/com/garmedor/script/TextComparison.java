package com.garmedor.script;

/** Interface for text comparison objects. */
public interface TextComparison extends FileComparison
{
	/**
	 * Deletes the text of the given ranges in the specified documents.
	 *
	 * @param deltas The ranges to erase.
	 * @param roles A list of values indicating the place where the range would
	 * be deleted.
	 * @param listener Used to listen to text editing events.
	 */
	public void deleteText(DeltaRange[] deltas, Role[] roles, ProgressListener listener) throws IllegalArgumentException,
		BadLocationException;

	/**
	 * Returns the difference ranges of the comparison.
	 *
	 * @return A list of the difference ranges of the comparison.
	 */
	public DeltaRange[] getAllDeltas();

	/**
	 * Returns the text of the given length starting at <code>start</code> in
	 * the specified document.
	 *
	 * @param doc The document containing the text.
	 * @param start The starting position in characters.
	 * @param length The length of the text in characters.
	 *
	 * @return The requested text in the specified document.
	 */
	public String getText(Role doc, int start, int length) throws BadLocationException, IllegalArgumentException;

	/**
	 * Returns the length of the text in the specified document.
	 *
	 * @param doc The document containing the text.
	 *
	 * @return The length of the text in the specified document.
	 */
	public int length(Role doc) throws IllegalArgumentException;

	/**
	 * Merges text between units having differences.
	 *
	 * @param op Defines the merge action between units.
	 * @param deltas A list of <code>DeltaRange</code> items passed on to the
	 * function.
	 * @param dir The direction of the merge.
	 * @param listener Used to listen to text editing events.
	 *
	 * @return The merge operation.
	 */
	public ScriptOperation merge(MergeOp op, DeltaRange[] deltas, Role dir, Role ancestor, ProgressListener listener)
		throws BadLocationException, IllegalArgumentException;

	/**
	 * Creates a patch document containing the comparison differences.
	 *
	 * @param resultPath The path to use for the generated patch file.
	 * @param kind The kind of report.
	 * @param style The patch format.
	 */
	public ScriptOperation report(String resultPath, ReportKind kind, PatchFormat style) throws IllegalArgumentException;

	/**
	 * Creates a patch document containing the comparison differences. The patches are
	 * written to a UriInfo resource.
	 *
	 * @param resultPathUri A URI of type UriInfo.
	 * @param kind The kind of report.
	 * @param style The patch format.
	 */
	public ScriptOperation reportEx(UriInfo resultPathUri, ReportKind kind, PatchFormat style) throws IllegalArgumentException;

	/**
	 * Sets the specified text in the specified range.
	 *
	 * @param doc The document in which the text is to be set.
	 * @param start The starting position for the text which is to be set.
	 * @param length The length of the text which is to be set.
	 * @param text The text to be set.
	 */
	public void setText(Role doc, int start, int length, String text) throws BadLocationException,
		IllegalArgumentException;
}
