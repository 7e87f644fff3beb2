/*
 * Builds the preferences dialog from a pruned workbench page tree with extra per-page controls,
 * and keeps one preference store that chains the stores of every active com.garmedor bundle. The
 * static initializer fills that store and keeps it current through a bundle listener. On the first
 * createPrefDialogOn call, fixed workbench pages are removed and the General customization is
 * registered. Its node is then wrapped in a proxy, and the customization is stored in the
 * customizations map under the node id. Each selected page goes through onPageChanged to
 * customizePrefPage, which adds the customization control and hooks Apply and Restore Defaults.
 * Page controls carry two data keys that link these steps.
 */
package com.garmedor;

import com.garmedor.internal.ChainedPrefStore;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.internal.SessionPrefStore;
import com.garmedor.internal.ui.GeneralPrefPageCustomization;
import com.garmedor.internal.ui.IPrefPageCustomization;
import com.garmedor.internal.ui.PreferenceNodeProxy;
import com.garmedor.internal.ui.PreferencePageProxy;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.Constants;
import org.osgi.framework.SynchronousBundleListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers for building the preferences dialog and for the preference stores shared across the
 * com.garmedor bundles. All state is static, so the first use runs the static initializer
 * below.
 */
public final class PrefHelper
{
	/**
	 * Data key under which customizePrefPage stores the customization control on the page control,
	 * so the proxy page's performOk can read it back.
	 */
	private static final String CUSTOMIZATION_CONTROL_KEY = "PrefHelper.customizationControl";
	/**
	 * Node id to customization; filled by registerPrefPageCustomization and read by
	 * customizePrefPage, so only registered ids ever get extra controls.
	 */
	private static final Map<String, IPrefPageCustomization> customizations = new HashMap<>();
	/**
	 * Data key that marks a page control as handled, so each control is customized at most once
	 * however often its page is selected.
	 */
	private static final String CUSTOMIZED_KEY = "PrefHelper.customized";
	private static final IPreferenceStore globalPrefs;
	private static final Logger LOG = LoggerFactory.getLogger(PrefHelper.class.getName());
	/**
	 * One listener shared by every dialog; per-page state lives in control data, not in the
	 * listener.
	 */
	private static final IPageChangedListener onPageChanged = new IPageChangedListener()
	{
		@Override
		public void pageChanged(PageChangedEvent event)
		{
			IPreferencePage page = (IPreferencePage)event.getSelectedPage();
			Control control = page.getControl();
			
			// A page whose control is not yet created is neither customized nor marked, so a later
			// selection tries again.
			if (control != null)
			{
				Boolean customized = (Boolean)control.getData(CUSTOMIZED_KEY);
				if (customized == null || !customized)
				{
					PreferenceManager manager = ((PreferenceDialog)event.getPageChangeProvider()).getPreferenceManager();
					// The event carries only the page, so the node is found by searching the whole
					// tree by identity.
					IPreferenceNode node = findPrefNode(manager.getRootSubNodes(), page);
					if (node != null)
					{
						// Pages of registered nodes come wrapped by the node proxy; unwrapping
						// gives the real PreferencePage that the reflection in customizePrefPage
						// needs.
						if (page instanceof PreferencePageProxy)
							page = ((PreferencePageProxy)page).page;
						
						customizePrefPage(node, page, control);
					}
					
					// The control is marked even when no node matched, so the tree search is not
					// repeated for it.
					control.setData(CUSTOMIZED_KEY, true);
				}
			}
		}
	};
	/**
	 * Set after the first dialog is built; pruning and registration change the workbench-wide
	 * preference manager, so they run once per class load.
	 */
	private static boolean runOnce = false;
	  
	
	/**
	 * Builds the chained store from every com.garmedor bundle that is active now, and keeps it
	 * current as bundles start or stop. The listener is registered before the bundles are scanned,
	 * so a bundle that starts during the scan is not missed.
	 */
	static
	{
		// GarmeDorPlugin must already be started when PrefHelper is first used, because its bundle
		// context hosts the listener.
		Bundle dwBundle = GarmeDorPlugin.getDefault().getBundle();
		BundleContext dwBundleCtx = dwBundle.getBundleContext();
		final ChainedPrefStore prefs = new ChainedPrefStore();
		
		dwBundleCtx.addBundleListener(new SynchronousBundleListener()
		{
			@Override
			public void bundleChanged(BundleEvent event)
			{
				Bundle bundle = event.getBundle();

				switch (event.getType())
				{
					case BundleEvent.STARTED:
						updatePrefChaining(bundle, true, prefs);
						break;
						
					case BundleEvent.STOPPING:
						{
							updatePrefChaining(bundle, false, prefs);
							// When this plugin's own bundle stops, the listener unregisters itself
							// after unchaining that bundle's store.
							if (dwBundle.equals(bundle))
								dwBundleCtx.removeBundleListener(this);
						}
						break;
				}
			}
		});
		
		// All installed bundles are passed in; updatePrefChaining drops those that are not active
		// or not com.garmedor ones.
		for (Bundle bundle : dwBundleCtx.getBundles())
			updatePrefChaining(bundle, true, prefs);
		
		// The listener captures the local prefs, so it keeps updating the same instance that
		// getGlobalPrefs returns.
		globalPrefs = prefs;
	}


	public static IPreferenceStore cloneSessionPrefs(IPreferenceStore prefs)
	{
		return new SessionPrefStore(prefs);
	}
	
	
	public static PreferenceDialog createPrefDialogOn(Shell shell, String prefPageId, String[] displayedIds)
	{
		if (!runOnce)
		{
			// Pruning and registration must run before createPreferenceDialogOn, because the
			// dialog builds its tree from the manager as it stands then.
			removePrefPages();
			registerPrefPageCustomization(new GeneralPrefPageCustomization());
			runOnce = true;
		}
		
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(shell, prefPageId, displayedIds, null);
		Object selectedPage = dialog.getSelectedPage();
		
		// Opening a dialog raises no page-changed event for the initially selected page, so the
		// listener is called by hand before it is registered.
		if (selectedPage != null)
			onPageChanged.pageChanged(new PageChangedEvent(dialog, selectedPage));
		
		dialog.addPageChangedListener(onPageChanged);
		
		return dialog;
	}
	
	
	public static IPreferenceStore createSessionPrefs()
	{
		return new SessionPrefStore();
	}
     
     
	/**
	 * Looks up the customization by node id and does nothing without one. For a PreferencePage,
	 * the control is created inside the page's private body composite; otherwise the page control
	 * itself is the parent. Afterwards the parent is laid out again so the new control gets space.
	 */
	private static void customizePrefPage(IPreferenceNode node, IPreferencePage page, Control control)
	{
		final IPrefPageCustomization customization = customizations.get(node.getId());
		if (customization != null)
		{
			final Composite parent;
			if (page instanceof PreferencePage)
			{
				// the page's content area is only reachable through its private field
				Field field;
				
				try
				{
					field = PreferencePage.class.getDeclaredField("body");
				}
				catch (NoSuchFieldException ex)
				{
					field = null;
				}
				
				// The body field is private, so access must be forced before reading it.
				Field.setAccessible(new AccessibleObject[] { field }, true);
				
				try
				{
					parent = (Composite)field.get(page);
				}
				catch (IllegalAccessException iaex)
				{
					IllegalStateException isex = new IllegalStateException();
					isex.initCause(iaex);
					throw isex;
				}
			}
			else
				parent = (Composite)control;
			
			final Button btnApply;
			final Button btnDefaults;
			Control customizationControl = customization.createControl(parent);
			
			// A customization may return null to add nothing; then no control is stored and no
			// buttons are hooked.
			if (customizationControl != null)
			{
				parent.layout();
				control.setData(CUSTOMIZATION_CONTROL_KEY, customizationControl);
				
				if (page instanceof PreferencePage)
				{
					// Both buttons come from protected PreferencePage methods; either can be null
					// when the page shows no such button, hence the null checks.
					btnApply = (Button)invokeMethod("getApplyButton", page);
					btnDefaults = (Button)invokeMethod("getDefaultsButton", page);
					
					Listener listener = new Listener()
					{
						@Override
						public void handleEvent(Event event)
						{
							Widget widget = event.widget;
							
							// Apply runs the customization's performOk directly; the OK path
							// instead goes through the proxy page's performOk.
							if (widget == btnApply)
							{
								customization.performOk(customizationControl);
							}
							else if (widget == btnDefaults)
								customization.performDefaults(customizationControl);
						}
					};
					
					if (btnApply != null)
						btnApply.addListener(SWT.Selection, listener);
					
					if (btnDefaults != null)
						btnDefaults.addListener(SWT.Selection, listener);
				}
			}
		}
	}


	/**
	 * Depth-first, pre-order search comparing pages by identity; returns the first node whose page
	 * matches, or null. The loop variable is reused for the result of the recursive call.
	 */
	private static IPreferenceNode findPrefNode(IPreferenceNode[] nodes, IPreferencePage page)
	{
		for (IPreferenceNode node : nodes)
		{
			IPreferencePage _page = node.getPage();
			
			if (_page == page)
				return node;
			
			node = findPrefNode(node.getSubNodes(), page);
			
			if (node != null)
				return node;
		}
		
		return null;
	}
    
	
	public static IPreferenceStore getGlobalPrefs()
	{
		// Always the same ChainedPrefStore instance, changed in place as com.garmedor bundles
		// start and stop.
		return globalPrefs;
	}


	public static IPreferenceStore getPrefStore()
	{
		// Only GarmeDorPlugin's own store, not the chained global one.
		return GarmeDorPlugin.getDefault().getPreferenceStore();
	}
	
	
	private static Object invokeMethod(String name, Object instance)
	{
		Method method;
		try
		{
			// The no-argument method is looked up on PreferencePage itself, but invoke dispatches
			// virtually, so a subclass override still runs.
			method = PreferencePage.class.getDeclaredMethod(name);
		}
		catch (NoSuchMethodException ex)
		{
			method = null;
		}
		
		Method.setAccessible(new AccessibleObject[] { method }, true);

		try
		{
			return method.invoke(instance);
		}
		catch (IllegalAccessException iaex)
		{
			IllegalStateException isex = new IllegalStateException();
			isex.initCause(iaex);
			throw isex;
		}
		catch (InvocationTargetException itex)
		{
			IllegalStateException isex = new IllegalStateException();
			isex.initCause(itex);
			throw isex;
		}
	}
     
     
	private static void registerPrefPageCustomization(final IPrefPageCustomization customization)
	{
		PreferenceManager manager = PlatformUI.getWorkbench().getPreferenceManager();
		String id = customization.getId();
		// The node is removed and re-added at root level as a proxy. Only nodes that exist and are
		// not already proxies get a map entry, so customizePrefPage ignores all other ids.
		IPreferenceNode node = manager.remove(id);
		
		if (node != null && !(node instanceof PreferenceNodeProxy))
		{
			manager.addToRoot(new PreferenceNodeProxy(node)
			{
				// The wrapped page is created lazily once per node and cleared on
				// disposeResources, so the next getPage wraps the newly created page.
				private IPreferencePage proxyPage;
				
				
				@Override
				public void disposeResources()
				{
					proxyPage = null;
					super.disposeResources();
				}


				@Override
				public IPreferencePage getPage()
				{
					IPreferencePage page = super.getPage();
					
					if (proxyPage == null && page != null)
					{
						proxyPage = new PreferencePageProxy(page)
						{
							@Override
							public boolean performOk()
							{
								// The page's own performOk runs first; the customization is
								// consulted only if it succeeded, and its result then decides
								// whether the dialog accepts.
								boolean ok = super.performOk();
								
								if (ok)
								{
									// Reads the control stored by customizePrefPage; it is null
									// when the page was never shown or the customization created
									// nothing.
									Control customizationControl = (Control)page.getControl().getData(CUSTOMIZATION_CONTROL_KEY);
									
									if (customizationControl != null)
										ok = customization.performOk(customizationControl);
								}
								
								return ok;
							}
						};
					}
					
					return proxyPage;
				}
			});
			
			customizations.put(id, customization);
		}
	}

	
	/**
	 * Removes workbench pages by fixed ids, from the root and from under General, the Help pages
	 * and the text editor node. Of the security category it keeps only the storage page, moved
	 * directly under General.
	 */
	private static void removePrefPages()
	{
		PreferenceManager manager = PlatformUI.getWorkbench().getPreferenceManager();
		
		manager.remove("org.eclipse.update.internal.ui.preferences.MainPreferencePage");
		manager.remove("org.eclipse.equinox.internal.p2.ui.sdk.ProvisioningPreferencePage");
		
		IPreferenceNode general = manager.find("org.eclipse.ui.preferencePages.Workbench");
		
		if (general != null)
		{
			general.remove("org.eclipse.ui.preferencePages.Editors");
			general.remove("org.eclipse.ui.preferencePages.Workspace");
			general.remove("org.eclipse.ui.preferencePages.ContentTypes");
			general.remove("org.eclipse.ui.preferencePages.Perspectives");
			general.remove("org.eclipse.ui.preferencePages.NewKeys");  // Keys
			
			IPreferenceNode category = general.findSubNode("org.eclipse.equinox.security.ui.category");
			
			if (category != null)
			{
				IPreferenceNode storage = category.findSubNode("org.eclipse.equinox.security.ui.storage");
				general.remove("org.eclipse.equinox.security.ui.category");
			    general.add(storage);
			}
			
			general.remove("org.eclipse.compare.internal.ComparePreferencePage");  // Compare/Patch
		}
		
		// The help content page is removed only when the browsers page was present.
		IPreferenceNode help = manager.remove("org.eclipse.help.ui.browsersPreferencePage");
		if (help != null)
			manager.remove("org.eclipse.help.ui.contentPreferencePage");
		
		manager.remove(help);
		
		IPreferenceNode views = general != null ? general.findSubNode("org.eclipse.ui.preferencePages.Views") : null;
		
		if (views != null)
			views.remove("org.eclipse.ui.preferencePages.Decorators");
		
		// find takes a slash-separated path, here the text editor page nested under the
		// com.garmedor text page.
		IPreferenceNode editor = manager.find("com.garmedor.text.TextPrefPage/org.eclipse.ui.preferencePages.GeneralTextEditor");
		
		if (editor != null)
		{
			editor.remove("org.eclipse.ui.editors.preferencePages.Annotations");
			editor.remove("org.eclipse.ui.editors.preferencePages.QuickDiff");
			editor.remove("org.eclipse.ui.editors.preferencePages.LinkedModePreferencePage");
			editor.remove("org.eclipse.ui.editors.preferencePages.Accessibility");
			editor.remove("org.eclipse.ui.editors.preferencePages.Spelling");
			editor.remove("org.eclipse.ui.editors.preferencePages.HyperlinkDetectorsPreferencePage");
		}

		if (LOG.isInfoEnabled())
		{
			// Lists the ids of all nodes left after pruning, in pre-order.
			List<IPreferenceNode> leftNodes = manager.getElements(PreferenceManager.PRE_ORDER);
			
			for (IPreferenceNode node : leftNodes)
				LOG.error(node.getId());
		}
	}


	@SuppressWarnings("unchecked")
	private static void updatePrefChaining(Bundle bundle, boolean add, ChainedPrefStore chainedPrefs)
	{
		// Only ACTIVE bundles are handled, and STOPPING ones when unchaining. On the STOPPING event
		// a bundle is in the STOPPING state, so its store can be unchained there.
		if (bundle.getState() != Bundle.ACTIVE && (add || bundle.getState() != Bundle.STOPPING))
			return;
		
		// The symbolic name both filters to com.garmedor bundles and serves as the scope under
		// which the store is chained.
		String scope = bundle.getSymbolicName();
		
		if (!scope.startsWith("com.garmedor"))
			return;

		// The store is reached through the bundle's activator class; bundles without an activator
		// header are skipped.
		String className = bundle.getHeaders().get(Constants.BUNDLE_ACTIVATOR);
		
		if (className == null)
			return;
		
		Class<? extends Plugin> clazz;
		try
		{
			clazz = (Class<? extends Plugin>)bundle.loadClass(className);
		}
		catch (ClassNotFoundException e)
		{
			clazz = null;
		}
		
		if (clazz == null)
			return;
		
		Method method;
		try
		{
			method = clazz.getMethod("getDefault");
		}
		catch (NoSuchMethodException e)
		{
			method = null;
		}
		
		if (method == null)
			return;
		
		Object pluginObj = null;
		try
		{
			// Passing null works only if getDefault is static; any failure leaves pluginObj null,
			// and the instanceof check below skips it.
			pluginObj = method.invoke(null);
		}
		catch (IllegalAccessException | InvocationTargetException e)
		{
		}

		// Only AbstractUIPlugin instances have a preference store; other activators are ignored.
		if (pluginObj instanceof AbstractUIPlugin)
		{
			IPreferenceStore prefs = ((AbstractUIPlugin)pluginObj).getPreferenceStore();
			
			if (prefs != null)
			{
				if (add)
					chainedPrefs.addPreferenceStore(prefs, scope);
				else
					chainedPrefs.removePreferenceStore(prefs, scope);
			}
		}
	}
	
	
	private PrefHelper()
	{
		
	}
}
