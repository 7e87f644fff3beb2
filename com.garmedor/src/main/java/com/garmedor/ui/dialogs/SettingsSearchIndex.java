package com.garmedor.ui.dialogs;

import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.IPreferencePageContainer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.internal.dialogs.WorkbenchPreferenceNode;
import org.eclipse.ui.internal.preferences.WorkbenchPreferenceExtensionNode;
import org.eclipse.ui.preferences.IWorkbenchPreferenceContainer;
import org.eclipse.ui.preferences.IWorkingCopyManager;

/**
 * The words a page's controls show, read by opening each page without showing it.
 * <p>
 * Opening every page up front reads the whole dialog so a later search does not depend on what the
 * user happened to view. The pages are read one per display turn so the UI does not stall.
 */
final class SettingsSearchIndex {

	private static final Logger LOG = LoggerFactory.getLogger(SettingsSearchIndex.class);

	/** Label texts by base page id; a page is absent until its turn comes. */
	private final Map<String, List<String>> labels = new HashMap<>();
	private boolean started;
	private boolean complete;
	private boolean cancelled;

	List<String> labelsOf(String pageId) {
		List<String> found = labels.get(SettingsPageSets.baseId(pageId));
		return found != null ? found : Collections.emptyList();
	}

	boolean isStarted() {
		return started;
	}

	/** Whether every page has been read. */
	boolean isComplete() {
		return complete;
	}

	/**
	 * Whether the page is one of this application's own, other than a comparison's settings, and so
	 * read for the search.
	 */
	static boolean isIndexed(IPreferenceNode node) {
		// A comparison's own settings node is excluded even though it is an extension node.
		if (!(node instanceof WorkbenchPreferenceExtensionNode) || node instanceof ComparisonSettingsNode) {
			return false;
		}
		String page = ((WorkbenchPreferenceExtensionNode) node).getConfigurationElement().getAttribute("class");
		// Only pages whose class lies under this package prefix are opened; others are never
		// instantiated for reading.
		return page != null && page.startsWith(OUR_PAGES);
	}

	private static final String OUR_PAGES = "com.garmedor.";

	/**
	 * Starts indexing the nodes. A second call does nothing.
	 */
	void start(Shell parent, List<? extends IPreferenceNode> pages, Runnable changed) {
		// A repeated call returns here, so pages are queued and a scratch shell is created only
		// once.
		if (started) {
			return;
		}
		started = true;
		Display display = parent.getDisplay();
		// The scratch shell is never opened, so pages built on it stay invisible.
		Shell scratch = new Shell(parent, SWT.NO_TRIM);
		Deque<IPreferenceNode> queue = new ArrayDeque<>();
		for (IPreferenceNode page : pages) {
			if (isIndexed(page)) {
				queue.add(page);
			}
		}
		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				// Cancelling leaves the scratch shell undisposed; it goes with its parent shell.
				if (cancelled || scratch.isDisposed()) {
					return;
				}
				IPreferenceNode next = queue.poll();
				// An empty queue means every page was read: the index is marked complete, the
				// shell freed and listeners told once more.
				if (next == null) {
					complete = true;
					scratch.dispose();
					changed.run();
					return;
				}
				try {
					// A page that fails still gets an entry, empty, so it is not retried.
					labels.put(SettingsPageSets.baseId(next.getId()), read(next, scratch));
					changed.run();
				} finally {
					// The next page is scheduled even if reading or the listener throws, so one
					// failure does not stop the rest.
					display.asyncExec(this);
				}
			}
		});
	}

	/** Gives up; the pages already read stay searchable. */
	void cancel() {
		cancelled = true;
	}

	/**
	 * Opens one page without showing it and lists what its controls say.
	 * <p>
	 * The page belongs to no dialog and is created on a scratch parent. It is opened through a
	 * private copy of the node so the original keeps no page, and the last child of the page's
	 * control is ignored when it has more than one.
	 */
	private static List<String> read(IPreferenceNode page, Shell scratch) {
		// The copy's id gets a suffix so it cannot be taken for the real node, and the real node
		// never holds this page.
		WorkbenchPreferenceNode copy = new WorkbenchPreferenceNode(page.getId() + "#index",
				((WorkbenchPreferenceExtensionNode) page).getConfigurationElement());
		Composite holder = new Composite(scratch, SWT.NONE);
		try {
			copy.createPage();
			IPreferencePage made = copy.getPage();
			if (made == null) {
				return Collections.emptyList();
			}
			// The page is given a container that does nothing before its controls are created,
			// since creation may call back into the container.
			made.setContainer(new Silent());
			made.createControl(holder);
			Control control = made.getControl();
			Set<Control> ignored = new HashSet<>();
			if (control instanceof Composite) {
				// The last child holds the page's own buttons, which are not settings.
				Control[] children = ((Composite) control).getChildren();
				if (children.length > 1) {
					// Only the last direct child of the page control is skipped; a page with one
					// child or none skips nothing.
					ignored.add(children[children.length - 1]);
				}
			}
			List<String> found = new ArrayList<>();
			SettingsPageText.collect(control, ignored, found);
			return found;
		} catch (RuntimeException | LinkageError | SWTError e) {
			// One page that cannot be read must not take the dialog down with it. An SWT error
			// derives from Error and is still one page reporting a broken control.
			if (LOG.isWarnEnabled()) {
				LOG.warn("Could not read the settings of " + page.getId() + " for the search", e);
			}
			return Collections.emptyList();
		} finally {
			try {
				// The nested finally disposes the holder even if disposing the copy's resources
				// throws.
				copy.disposeResources();
			} finally {
				// SWT disposes the page's controls together with this composite.
				holder.dispose();
			}
		}
	}

	/**
	 * A container that does nothing, so reading a page cannot touch the open dialog.
	 */
	private static final class Silent implements IPreferencePageContainer, IWorkbenchPreferenceContainer {

		@Override
		public IWorkingCopyManager getWorkingCopyManager() {
			// Returning null here and from getPreferenceStore leaves the page to fall back on its
			// own defaults.
			return null;
		}

		@Override
		public boolean openPage(String pageId, Object data) {
			return false;
		}

		@Override
		public void registerUpdateJob(Job job) {
		}

		@Override
		public IPreferenceStore getPreferenceStore() {
			return null;
		}

		@Override
		public void updateButtons() {
		}

		@Override
		public void updateMessage() {
		}

		@Override
		public void updateTitle() {
		}
	}
}
