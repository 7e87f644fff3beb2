package com.garmedor.ui;

import com.garmedor.interfaces.IDeltaDoc;
import com.norvabex.interfaces.IMvcController;
import com.norvabex.interfaces.IMvcModel;
import com.norvabex.interfaces.IMvcView;
import com.norvabex.ui.concurrency.UiExecutor;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * The center panel on the dashboard.
 *
 */
public class DashboardCenter extends Composite implements IMvcView
{
	/** Preference changes */
	protected final IPropertyChangeListener	onProp	= e -> {
		// Only events coming from a preference store are handled; others are ignored.
		final Object eo = e.getSource();
		if (eo instanceof IPreferenceStore)
		{
			final String key = e.getProperty();
			final IPreferenceStore prefs = (IPreferenceStore) eo;
			// Preference events may arrive off the UI thread, so handling is passed to the UI
			// executor.
			UiExecutor.instance().execute(
				() -> prefChanged(prefs, key));
		}
	};

	/** Preferences of the connected delta document */
	private IPreferenceStore				prefs;
	
	/** The parent delta view */
	private DeltaView						view;

	/**
	 * Create a new dashboard for this {@link DeltaView}
	 * @param parent The parent {@link Composite}
	 * @param style SWT style flags
	 * @param view The parent delta view
	 */
	public DashboardCenter(Composite parent, int style, DeltaView view)
	{
		super(parent, style);
		this.view = view;

		GridLayout layout = new GridLayout();
		// Moves the default height margin to the top only, leaving no margin at the bottom.
		layout.marginTop = layout.marginHeight;
		layout.marginHeight = 0;
		layout.verticalSpacing = 1;
		setLayout(layout);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		setLayoutData(gridData);
	}

	/**
	 * Connect the center panel to the document preferences
	 */
	@Override
	public void connect(IMvcModel model, IMvcController controller)
	{

		// Expects the model to be an IDeltaDoc; any other model throws ClassCastException.
		IDeltaDoc df = (IDeltaDoc)model;
		IPreferenceStore p = df.preferences();
		// Reconnecting to the same store is a no-op, so the listener is never added twice.
		if(prefs!=p)
		{
			if(null!=prefs)
			{
				prefs.removePropertyChangeListener(onProp);
			}
			prefs = p;
			if(null!=prefs)
			{
				prefs.addPropertyChangeListener(onProp);
			}

		}
	}

	/**
	 * Get the SWT control for this zone
	 */
	@Override
	public Control control()
	{
		return this;
	}

	/**
	 * Get the controller for this zone
	 */
	@Override
	public IMvcController controller()
	{
		return null;
	}

	/**
	 * Get the parent delta view
	 *
	 * @return The parent delta view
	 */
	protected DeltaView deltaView()
	{
		return view;
	}

	/**
	 * Stop listening to the document preferences
	 */
	@Override
	public void disconnect()
	{
		// prefs is cleared after this, so a later connect to the same store adds the listener
		// again.
		if(null!=prefs)
		{
			prefs.removePropertyChangeListener(onProp);
			prefs = null;
		}
	}

	/**
	 * Dispose this panel
	 */
	@Override
	public void dispose()
	{
		view = null;
		super.dispose();
	}

	/**
	 * Get related model
	 */
	@Override
	public IMvcModel model()
	{
		return null;
	}

	/**
	 * Refresh the indicators shown in this panel; nothing to refresh here
	 */
	public void refreshIndicator()
	{
	}

	/**
	 * Triggered when the connected preferences change
	 * @param prefs - preferences
	 * @param key - key that changed
	 *
	 * @return {@code false} in this implementation
	 */
	protected boolean prefChanged(IPreferenceStore prefs, String key)
	{
		// Hook for subclasses; runs on the UI thread via onProp.
		return false;
	}
}
