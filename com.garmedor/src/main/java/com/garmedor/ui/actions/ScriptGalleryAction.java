/*
 * Opens the view with id com.garmedor.internal.script.ui.ScriptGalleryView in the active page of
 * the window given at construction. If there is no window or no page, or the view fails to open,
 * an error is logged and nothing else happens. dispose drops the window, so any later run only
 * logs.
 */
package com.garmedor.ui.actions;

import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;

	/**
	 * Opens the Script Gallery view.
	 */
	public class ScriptGalleryAction extends Action {

		private static final Logger _LOG = LoggerFactory.getLogger(ScriptGalleryAction.class);

		private IWorkbenchWindow window;

		public ScriptGalleryAction(IWorkbenchWindow window) {
			super("Workflow Gallery..."); //$NON-NLS-1$
			setId("scriptGallery");
			this.window = window;
		}

		@Override
		public void run() {
			// Use the workbench window this action is bound to
			IWorkbenchPage page = window != null ? window.getActivePage() : null;
			if (page == null) {
				// The window is identified by its identity hash rather than its toString, to keep
				// the log line short and stable.
				_LOG.error("Script Gallery not opened — no active workbench page (window=" + (window != null ? System.identityHashCode(window) : "null") + ")");
				return;
			}
			try {
				page.showView("com.garmedor.internal.script.ui.ScriptGalleryView");
			} catch (PartInitException e) {
				_LOG.error("Failed to open Script Gallery", e);
			}
		}

		/**
		 * Releases the reference to the workbench window.
		 */
		public void dispose() {
			window = null;
		}
	}
