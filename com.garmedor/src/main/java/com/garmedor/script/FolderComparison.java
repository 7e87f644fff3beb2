package com.garmedor.script;

import java.io.IOException;

/** Specifies an interface for folder comparison objects. */
public interface FolderComparison extends Comparison
{
	/**
	 * Deletes resources in the specified roles.
	 *
	 * @param deltas A list of <code>Delta</code> objects passed on to the
	 * function.
	 * @param roles A list of <code>Role</code> objects indicating the side(s)
	 * for which the delete will be applied.
	 * @param listener A <code>SyncProgressListener</code> used to listen to sync
	 * operation related events.
	 *
	 * @throws IOException
	 */
	public void deleteResource(DeltaNode[] deltas, Role[] roles, SyncProgressListener listener) throws IOException;

	/**
	 * Returns an array of <a href="DeltaNode.html">DeltaNode</a> objects which
	 * encompass all the delta objects.
	 * 
	 * @return An array of <a href="DeltaNode.html">DeltaNode</a> objects which
	 *         encompass all the delta objects in the comparison.
	 */
	public DeltaNode[] getAllDeltas();

	/**
	 * Returns the total number of comparison deltas (folder objects).
	 *
	 * @return Total number of comparison deltas (folder objects).
	 */
	public int getDeltaCount();

	/**
	 * Returns the objects root delta.
	 *
	 * @return The objects root delta.
	 */
	public DeltaNode getRootDelta();

	/**
	 * Reruns the comparison for the given deltas.
	 *
	 * @param doneRoots Array of the deltas to recompare.
	 */
	public void recompare(DeltaNode[] doneRoots);

	/**
	 * Creates a patch document containing the comparison differences.
	 *
	 * @param resultPath The path to use for the generated patch file.
	 * @param kind Possible values:  <code>ReportKind.DELTA_LIST</code>, <code>ReportKind.PATCH</code>.
	 * @param style Possible values:  <code>PatchFormat.NORMAL</code>,
	 * <code>PatchFormat.CONTEXT[:amount]</code>, <code>PatchFormat.UNIFIED[:amount]</code>.
	 * @param roles A list of <code>Role</code> objects indicating the role of the first and
	 * second node elements used for patch creation.
	 */
	public ScriptOperation report(String resultPath, ReportKind kind, PatchFormat style, Role[] roles);


	/**
	 * Creates a patch document containing the comparison differences. Outputs to a UriInfo URI target
	 *
	 * @param resultPathUri Specifies the output URI which will be of type UriInfo.
	 * @param kind Possible values:  <code>ReportKind.DELTA_LIST</code>, <code>ReportKind.PATCH</code>.
	 * @param style Possible values:  <code>PatchFormat.NORMAL</code>,
	 * <code>PatchFormat.CONTEXT[:amount]</code>, <code>PatchFormat.UNIFIED[:amount]</code>.
	 * @param roles A list of <code>Role</code> objects indicating the role of the first and
	 * second node elements used for patch creation.
	 */
	public ScriptOperation reportEx(UriInfo resultPathUri, ReportKind kind, PatchFormat style, ReportLink resultPathLink, Role[] roles);

	/**
	 * Sorts the elements in the specified node.
	 *
	 * @param role A <code>Role</code> object indicating which side of the
	 * comparison is to be sorted.
	 * @param sortType A value indicating the type of sort to be performed.
	 * @param sortDir A value indicating the direction of the sort.
	 */
	public void sort(Role role, SortBy sortType, SortDirection sortDir);

	/**
	 * Performs synchronization on the compared resources.
	 *
	 * @param op A type of sync.
	 * @param deltas A list of <code>DeltaNode</code> objects passed on to the
	 * function.
	 * @param onesideFrom The starting side of the sync.
	 * @param onesideTo The ending side of the sync.
	 * @param listener A <code>SyncProgressListener</code> used to listen to sync
	 * operation related events.
	 *
	 * @return The sync operation.
	 *
	 * @throws IOException
	 */
	public ScriptOperation sync(
		SyncOp op, DeltaNode[] deltas, Role onesideFrom, Role onesideTo,
		SyncProgressListener listener) throws IOException;
}
