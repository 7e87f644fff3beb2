package com.garmedor.ui;

import com.garmedor.DocType;
import com.garmedor.internal.ui.WorkbenchPartAdapter;
import com.norvabex.jface.util.IViewHolder;
import com.norvabex.ui.concurrency.UiExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * UI-side helper for locating and maintaining the {@link IAlertService} instances used for
 * update alerts.
 *
 * <p>Locating the correct {@code IAlertService} instance relies on editor/view internals
 * (the active delta view and the open compare editors and views).
 */
public final class UpdateAlertServiceSupport
{

	/** Weakly held, so services can be collected once nothing else references them. */
	private static final Set<IAlertService> BROADCAST_TARGET_SERVICES = Collections
			.newSetFromMap(new WeakHashMap<>());

	private UpdateAlertServiceSupport()
	{
	}

	// --- Service lifetime management (explicit) ---

	public static void registerForUpdateAlertBroadcast(IAlertService service)
	{
		// Null is ignored, since a weak set entry for null would never be collected.
		if (service != null)
			BROADCAST_TARGET_SERVICES.add(service);
	}

	public static List<IAlertService> getAlertServices()
	{
		// A copy is returned so callers can iterate while services are registered or collected.
		return new ArrayList<>(BROADCAST_TARGET_SERVICES);
	}

	// --- Resolution by workbench context ---

	/**
	 * Resolve the alert service that update alerts should target in the active workbench window.
	 *
	 * <p>Returns the service of the active DeltaView if that view is not disposed, is not a
	 * preview and has an initialized IAlertService; otherwise returns null (callers must handle).
	 */
	public static IAlertService resolveForUpdateAlert()
	{
		IWorkbenchWindow win = UiUtil.getActiveWindowSafe();
		if (win == null)
			return null;

		DeltaView dv = UiUtil.getActiveDeltaView(win);
		if (dv == null || dv.isDisposed())
			return null;
		// Preview views never receive update alerts; null is returned for them.
		if (dv.docType() != DocType.PREVIEW)
			return fromDiffViewIfReady(dv);

		return null;
	}

	private static IAlertService fromDiffViewIfReady(DeltaView dv)
	{
		if (dv == null || dv.isDisposed())
			return null;

		// Only an already initialized service is returned.
		if (!dv.isAlertServiceReady())
			return null;

		return dv.controller().alerts().service();
	}

	/**
	 * Remove the given alert key from all currently open compare editors and compare views.
	 */
	public static void removeAlertKeyFromAll(String alertKey)
	{
		if (alertKey == null)
			return;

		// Each window is checked on its own; a window whose shell is gone is skipped so the others
		// are still cleaned.
		for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows())
		{
			if (window.getShell() == null || window.getShell().isDisposed())
				continue;

			// Compare editors
			for (IEditorPart editor : UiUtil.getCompareEditors(window))
			{
				eachDiffView(editor, dv ->
				{
					IAlertService svc = dv.controller().alerts().service();
					// Removal is guarded by hasAlert, so a key absent from a view is left alone
					// rather than removed.
					if (svc.hasAlert(alertKey))
						svc.removeAlert(alertKey);
				});
			}

			// Compare views
			for (IViewPart view : UiUtil.getCompareViews(window))
			{
				eachDiffView(view, dv ->
				{
					IAlertService svc = dv.controller().alerts().service();
					if (svc.hasAlert(alertKey))
						svc.removeAlert(alertKey);
				});
			}
		}
	}

	private static void eachDiffView(IWorkbenchPart part, Consumer<DeltaView> action)
	{
		if (part == null)
			return;

		WorkbenchPartAdapter partAdapter = part.getAdapter(WorkbenchPartAdapter.class);
		if (partAdapter == null)
			return;

		IViewHolder holder = partAdapter.viewHolder();
		if (holder == null)
			return;

		// Passing false to viewCount and view keeps count and index on the same view set.
		int c = holder.viewCount(false);
		for (int i = 0; i < c; i++)
		{
			// Views that are null, disposed or whose alert service is not yet initialized are
			// skipped, so the action only ever sees a ready service.
			DeltaView dv = (DeltaView) holder.view(i, false);
			if (dv == null || dv.isDisposed() || !dv.isAlertServiceReady())
				continue;
			action.accept(dv);
		}
	}

	/**
	 * Force relayout for the dashboard/alert UI associated with the given alert service.
	 */
	public static void relayoutDashboard(IAlertService service)
	{
		if (service == null)
			return;

		Control c = service.getControl();
		if (c == null || c.isDisposed())
			return;
		org.eclipse.swt.widgets.Display display = c.getDisplay();
		if (display != null)
		{	
			// The relayout is queued on the control's display thread rather than run here, so it
			// works from any calling thread.
			UiExecutor.instance().asyncExec(display, new Runnable()
			{
				@Override
				public void run()
				{
					if (c.isDisposed())
						return;
					// Lay out every ancestor up to the root.
					Composite p = c.getParent();
					// Layout walks from the control's parent up to the root and stops at the first
					// disposed ancestor, since the control may be torn down before this queued
					// task runs.
					while (p != null && !p.isDisposed())
					{
						p.layout(true, true);
						p = p.getParent();
					}
				}
			});
		}
		else
			return;

		
	}
}
