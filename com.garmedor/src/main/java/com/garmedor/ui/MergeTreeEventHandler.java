/*
 * Connects a merge tree to the viewer. One stored listener forwards each tree event to
 * handleEvent, which dispatches by event type to overridable handlers. A compare start records the
 * job as cancelable and clears the summary; its end clears the job and shows the tree's summary.
 */
package com.garmedor.ui;

import com.garmedor.IMergeTree;
import com.garmedor.IMergeTreeListener;
import com.garmedor.IMergeTreeNode;
import com.garmedor.MergeTreeEvent;

import org.eclipse.core.runtime.jobs.Job;

public class MergeTreeEventHandler
{
	/**
	 * Keeping one instance lets removeListener receive the same object that was added.
	 */
	private final IMergeTreeListener listener = new IMergeTreeListener()
	{
		public void handleEvent(MergeTreeEvent event)
		{
			MergeTreeEventHandler.this.handleEvent(event);
		}
	};

	protected final MergeViewer viewer;

	public MergeTreeEventHandler(MergeViewer viewer)
	{
		this.viewer = viewer;
	}

	/**
	 * Does nothing when the viewer has no tree; removal affects only the tree the viewer holds at
	 * that moment.
	 */
	public void installListeners(boolean install)
	{
		IMergeTree tree = viewer.getMergeTree();
		if (tree != null)
		{
			if (install)
			{
				tree.addListener(listener);
			}
			else
			{
				tree.removeListener(listener);
			}
		}
	}

	public void installInputListeners(boolean install)
	{
	}

	protected void handleBeginDiffUpdate(final Job job)
	{
		viewer.setCancelableJob(job);
		viewer.setSummary(null);
	}

	protected void handleContentChanged(IMergeTreeNode node)
	{
		// Empty by default
	}

	protected void handleEndDiffUpdate()
	{
		viewer.setCancelableJob(null);
		// The viewer must still hold a tree here, because its summary is read directly.
		viewer.setSummary(viewer.getMergeTree().getSummary());
	}

	protected void handleEvent(MergeTreeEvent event)
	{
		switch (event.getType())
		{
			case BEGIN_COMPARE:
			{
				// BEGIN_COMPARE details must be Jobs and CONTENT_CHANGED details nodes, or the
				// casts throw; other types are ignored.
				handleBeginDiffUpdate((Job) event.getDetail());
				break;
			}

			case CONTENT_CHANGED:
			{
				handleContentChanged((IMergeTreeNode) event.getDetail());
				break;
			}

			case END_COMPARE:
			{
				handleEndDiffUpdate();
				break;
			}

			default:
				break;
		}
	}
}
