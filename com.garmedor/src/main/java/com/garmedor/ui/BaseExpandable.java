/*
 * Base for a collapsible section whose client area holds buttons tied to controller actions or to
 * boolean preferences. The constructor builds the client composites and restores the expanded
 * state from the preference named by expandPrefKey(). A listener writes that state back whenever
 * the user toggles it. connect swaps in the model's preference store and refreshes the buttons
 * through updateUI; disconnect and dispose drop that store and the view.
 */
package com.garmedor.ui;

import com.garmedor.interfaces.IDeltaDoc;
import com.norvabex.interfaces.IMvcController;
import com.norvabex.interfaces.IMvcModel;
import com.norvabex.interfaces.IMvcView;
import com.norvabex.jface.util.DialogUtil;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.ExpandableComposite;

public abstract class BaseExpandable extends ExpandableComposite implements IMvcView {

	private static final Logger LOG = LoggerFactory.getLogger(BaseExpandable.class);

	protected static int BEZEL_STYLE_EX = DialogUtil.BEZEL_STYLE_EX;

	public static final int V_SPACING = 0;

	/**
	 * Buttons keyed by preference or action key; each button's data holds the action id that the
	 * handlers look up.
	 */
	protected Map<Object, Button> buttons = new HashMap<>();

	private Composite cmpClient, cmpInnerClient;

	/**
	 * Shared handler for buttons whose data is an action id; a default selection is handled the
	 * same as a plain selection.
	 */
	protected SelectionListener onBtnSelect = new SelectionListener() {
		@Override
		public void widgetDefaultSelected(final SelectionEvent e) {
			widgetSelected(e);
		}
		@Override
		public void widgetSelected(final SelectionEvent e) {
			final Button btn = (Button) e.widget;
            final String actionId = (String) btn.getData();
			IAction action = view.controller().getAction(actionId);
			if (action != null) {
				// Subclasses that opt in get the event's modifier mask passed on through a new
				// Event, and plain run() is used otherwise.
				if (shouldRunWithEvent(action)) {
					Event event = new Event();
					event.stateMask = e.stateMask;
					action.runWithEvent(event);
				} else {
					action.run();
				}
				// Running the action can change whether it is enabled, so the button is synced
				// afterwards.
				btn.setEnabled(action.isEnabled());
			}
		}
	};

	protected IPreferenceStore prefs;

	protected DeltaView view;

	public BaseExpandable(final Composite parent, final int style, DeltaView view) {
		super(parent, style, ExpandableComposite.COMPACT | ExpandableComposite.CLIENT_INDENT);
		this.view = view;
		this.prefs = view.preferences();

		setLayoutData(DialogUtil.createFillGridData());

		cmpClient = new Composite(this, SWT.NONE);
		setClient(cmpClient);
		GridLayout layout = new GridLayout();
		layout.marginHeight = V_SPACING;
		// Must run before marginWidth is zeroed, so the bottom margin takes GridLayout's default
		// width margin instead of 0.
		layout.marginBottom = layout.marginWidth;
		layout.marginWidth = 0;
		cmpClient.setLayout(layout);
		cmpClient.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		if (useInnerClient()) {
			cmpInnerClient = new Composite(cmpClient, SWT.NONE);
			layout = new GridLayout();
			layout.marginHeight = V_SPACING;
			layout.marginWidth = 0;
			// Widens the gap between the buttons in the row to four times the default horizontal
			// spacing.
			layout.horizontalSpacing *= 4;
			layout.verticalSpacing = 0;
			cmpInnerClient.setLayout(layout);
			cmpInnerClient.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, true, true));
		}

		final String prefKey = expandPrefKey();
		// Paired with the listener below, which stores String.valueOf(state), i.e. "true" or
		// "false", under the same key.
		boolean expanded = prefs.getBoolean(prefKey);
		setExpanded(expanded);
		addExpansionListener(new ExpansionAdapter() {
			@Override
			public void expansionStateChanged(ExpansionEvent event) {
				BaseExpandable.this.view.preferences().setValue(prefKey, String.valueOf(event.getState()));
			}
		});

	}

	/**
	 * Controls should be added here, not to cmpClient, so they land in the centred inner row when
	 * useInnerClient() is true.
	 */
	protected Composite client() {
		return useInnerClient() ? cmpInnerClient : cmpClient;
	}

	@Override
	public void connect(final IMvcModel model, final IMvcController controller) {
		// Expects an IDeltaDoc model and throws IllegalStateException when its preference store is
		// null, leaving the previous prefs in place.
		final IPreferenceStore preferences = ((IDeltaDoc) model).preferences();
		if (preferences == null) {
			LOG.warn("model.preferences() returned null");
			throw new IllegalStateException("model.preferences() returned null");
		}
		prefs = preferences;
		updateUI();
	}

	@Override
	public Control control() {
		return this;
	}

	@Override
	public IMvcController controller() {
		return null;
	}

	@Override
	public void disconnect() {
		prefs = null;
	}

	@Override
	public void dispose() {
		try {
			disconnect();
			view = null;
		} finally {
			// The finally block makes sure the widget is disposed even if disconnect throws.
			super.dispose();
		}
	}

	/**
	 * Draws a one-pixel vertical gradient line, inset by vOffset at the top and bottom; for a
	 * height of 30 and a vOffset of 5 it spans y 5 to 25.
	 */
	public static Control createCompositeSeparator(final Composite parent, final int vOffset) {
		final Composite cmp = new Composite(parent, SWT.NONE);
        cmp.setLayout( DialogUtil.createGridLayout(1, 0, 0, 2));
		cmp.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, true));
		cmp.addListener(SWT.Paint, new Listener() {
            @Override
			public void handleEvent(final Event e) {
				if (cmp.isDisposed()) {
					return;
				}
                final Rectangle rc = cmp.getBounds();
                final GC gc = e.gc;
				gc.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
				gc.setForeground(parent.getDisplay().getSystemColor(SWT.COLOR_GRAY));
				gc.fillGradientRectangle(0, 0 + vOffset, 1, rc.height - 2 * vOffset, true);
			}
		});
		return cmp;
	}

	protected abstract String expandPrefKey();

	@Override
	public void layout() {
		super.layout();
		Composite cmpRoot = view.rootComposite();
		if (cmpRoot != null && ! cmpRoot.isDisposed()) {
			cmpRoot.layout();
		}
	}

	@Override
	public IDeltaDoc model() {
		return null;
	}

	/**
	 * Only check-style buttons registered under the key are synced; the return value tells the
	 * caller whether this section handled the key.
	 */
	public boolean prefChanged(final IPreferenceStore prefs, final String key) {
		Button btn = buttons.get(key);
		if (btn != null && ((btn.getStyle() & SWT.CHECK) != 0)) {
			btn.setSelection(prefs.getBoolean(key));
			return true;
		}
		return false;
	}

	protected boolean shouldRunWithEvent(IAction action) {
		return false;
	}

	protected boolean showSeparators() {
		return false;
	}

	/**
	 * Per button, a matching action wins and drives the check state and the enabled state.
	 * Otherwise the whitespace key is read from the shared editors store, and any other key from
	 * this section's prefs.
	 */
	protected void updateUI() {
		final ActionController ctrl = view.controller();
		for (final Button btn : buttons.values()) {
			final String key = (String) btn.getData();
			IAction action = ctrl.getAction(key);
			if (action != null) {
				if ((action.getStyle() & IAction.AS_CHECK_BOX) != 0) {
					btn.setSelection(action.isChecked());
				}
				btn.setEnabled(action.isEnabled());
				continue;
			}
			if (key.equals("showWhitespaceCharacters")) {
				final boolean checked = EditorsUI.getPreferenceStore().getBoolean(key);
				btn.setSelection(checked);
				continue;
			}
			final boolean checked = prefs.getBoolean(key);
			btn.setSelection(checked);
		}
	}

	protected boolean useInnerClient() {
		return true;
	}

}
