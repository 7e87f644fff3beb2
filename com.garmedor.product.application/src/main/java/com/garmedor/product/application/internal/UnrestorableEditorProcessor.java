package com.garmedor.product.application.internal;

import com.garmedor.ui.StaleIntroView;
import com.garmedor.ui.UnrestorableEditors;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;

/**
 * Performs two cleanups on the application model: it removes editor parts
 * without a saved state and hides stale Welcome (intro) view elements.
 */
public class UnrestorableEditorProcessor {

	private static final Logger LOG = LoggerFactory.getLogger(UnrestorableEditorProcessor.class);

	/**
	 * The Eclipse 4 injector calls this method, supplying the application model.
	 */
	@Execute
	public void execute(MApplication application) {
		// Drop editor parts that carry no saved state.
		int removed = UnrestorableEditors.removeFrom(application);
		// Logs only when parts were removed; the level check skips building the message when info
		// logging is off.
		if (removed > 0 && LOG.isInfoEnabled()) {
			LOG.info("Removed " + removed + " editor part(s) without a saved state"
					+ " from the application model");
		}

		// Hide stale Welcome (intro) view elements.
		int hidden = StaleIntroView.hideIn(application);
		// Same guard: a zero count logs nothing.
		if (hidden > 0 && LOG.isInfoEnabled()) {
			LOG.info("Hid " + hidden + " stale Welcome (intro) view element(s)"
					+ " in the application model");
		}
	}
}
