/*
 * Builds preference dialogs through the platform's PreferencesUtil and adds registered
 * customization controls to their pages. registerCustomization wraps a node of the workbench's
 * shared preference tree and records the customization under the node id; a page-change listener
 * later finds the node of each selected page and hands it to attachCustomization.
 * attachCustomization creates the customization's control inside the page, stores it on the page
 * control and hooks the Apply and Restore Defaults buttons, while the wrapped page's performOk
 * passes OK on to the customization. The customization map and the initialized flag are static, so
 * every dialog shares them and the tree changes persist across dialogs.
 */
package com.garmedor.ui;

import com.garmedor.internal.ui.GeneralPrefPageCustomization;
import com.garmedor.internal.ui.IPrefPageCustomization;
import com.garmedor.internal.ui.PreferenceNodeProxy;
import com.garmedor.internal.ui.PreferencePageProxy;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.IPreferencePage;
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

/**
 * Creates the application's preference dialog. On first use it trims the
 * preference page tree of unrelated Eclipse pages and registers
 * customizations that add their own controls to existing preference pages.
 */
public final class PreferenceUIHelper {

	private static final String CLASS_NAME = PreferenceUIHelper.class.getName();
	
	/**
	 * Data key for the customization's control on the page's top control; the wrapping page's
	 * performOk reads it to tell whether a customization was attached.
	 */
	static final String CUSTOMIZATION_CONTROL = CLASS_NAME + ".customizationControl";
	
	/**
	 * Maps preference node id to its customization; filled by registerCustomization and read by
	 * attachCustomization.
	 */
	private static final Map customizations = new HashMap();
	
	/**
	 * Data key marking a page control as already handled, so the listener attaches a customization
	 * at most once per control even when the user returns to the page.
	 */
	static final String CUSTOMIZED = CLASS_NAME + ".customized";
	
	private static final IPageChangedListener pageChangedListener = new IPageChangedListener() {
		public void pageChanged(PageChangedEvent event) {
			IPreferencePage page = (IPreferencePage)event.getSelectedPage();
			Control control = page.getControl();
			
			// A page with no control yet is not marked, so it is handled again on a later page
			// change.
			if (control == null)
				return;

			Boolean flag = (Boolean)control.getData(CUSTOMIZED);
			if (flag != null && flag.booleanValue())
				return;
			
			// The search starts at the root nodes of the dialog's own preference manager, so the
			// event's provider must be a PreferenceDialog.
			IPreferenceNode[] nodes = ((PreferenceDialog)event.getPageChangeProvider()).getPreferenceManager().getRootSubNodes();
			IPreferenceNode node = findNode(nodes, page);
			if (node != null) {
				// Registered pages arrive wrapped in a PreferencePageProxy; unwrapping lets
				// attachCustomization reach the real PreferencePage's body and buttons by
				// reflection.
				if (page instanceof PreferencePageProxy)
					page = ((PreferencePageProxy)page).page;
				attachCustomization(node, page, control);
			}
			
			// Marked even when no node or customization matched, so later page changes skip the
			// search.
			control.setData(CUSTOMIZED, Boolean.valueOf(true));
		}
	};

	public static PreferenceDialog createPreferenceDialogOn(Shell shell, String pageId, String[] preferencePages) {
		// Only the first call trims the tree and registers customizations, because both change the
		// workbench's shared PreferenceManager.
		if (!initialized) {
			removeUnwantedPages();
			registerDefaultCustomizations();
			initialized = true;
		}

		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(shell, pageId, preferencePages, null);
		// The listener is added only after the dialog exists, so the page selected at creation, if
		// any, is handled by calling it directly.
		Object page = dialog.getSelectedPage();
		if (page != null) {
			pageChangedListener.pageChanged(new PageChangedEvent(dialog, page));
		}
		
		dialog.addPageChangedListener(pageChangedListener);

		return dialog;
	}
	
	/**
	 * Does nothing when no customization is registered under the node's id.
	 */
	static void attachCustomization(final IPreferenceNode node, final IPreferencePage page, final Control control) {
		final IPrefPageCustomization customization = (IPrefPageCustomization)customizations.get(node.getId());
		if (customization == null)
			return;
		Composite parent = (Composite)control;
		
		// For a PreferencePage the control is placed in the private body composite, inside the
		// page's content area rather than directly in its top control; a reflection failure is
		// rethrown as IllegalStateException with the original as cause.
		if (page instanceof PreferencePage) {
			// PreferencePage keeps its content area in the private field "body".
			Field bodyField;
			try {
				bodyField = PreferencePage.class.getDeclaredField("body");
			} catch (NoSuchFieldException exc) {
				bodyField = null;
			}
			Field.setAccessible(new AccessibleObject[] { bodyField }, true);
			try {
				parent = (Composite)bodyField.get(page);
			} catch (IllegalAccessException exc) {
				IllegalStateException exc2 = new IllegalStateException();
				exc2.initCause(exc);
				throw exc2;
			}
		}
		
		final Control pageControl = customization.createControl(parent);
		
		// A customization may return null to add nothing; then no control is stored and the
		// wrapping page's performOk skips it.
		if (pageControl == null)
			return;
		
		// Lays out the parent again so the added control gets its size.
		parent.layout();
		control.setData(CUSTOMIZATION_CONTROL, pageControl);

		// Apply and Restore Defaults buttons come from PreferencePage's non-public getters; one
		// listener serves both and picks the action by the event's widget.
		if (page instanceof PreferencePage) {
			final Button applyButton = (Button)callPageMethod("getApplyButton", page);
			final Button defaultsButton = (Button)callPageMethod("getDefaultsButton", page);
			Listener listener = new Listener() {
				public void handleEvent(Event event) {
					Widget source = event.widget;
					if (source == applyButton) {
						customization.performOk(pageControl);
					} else if (source == defaultsButton) {
						customization.performDefaults(pageControl);
					}
				}
			};
			applyButton.addListener(SWT.Selection, listener);
			defaultsButton.addListener(SWT.Selection, listener);
		}
	}

	/**
	 * Depth-first search comparing pages by identity: each node is checked before its subnodes,
	 * the first match is returned, and null means no node holds the page.
	 */
	static IPreferenceNode findNode(IPreferenceNode[] nodes, IPreferencePage sourcePage) {
		for (int i = 0; i < nodes.length; ++i) {
			IPreferenceNode node = nodes[i]; 
			if (node.getPage() == sourcePage)
				return node;
			node = findNode(node.getSubNodes(), sourcePage); 
			if (node != null)
				return node;
		}
		
		return null;
	}
	
	/**
	 * Looks up a no-argument method declared on PreferencePage itself, makes it accessible and
	 * invokes it on the page; access and invocation failures are both rethrown as
	 * IllegalStateException with the cause kept.
	 */
	private static Object callPageMethod(String name, Object page) {
		Method method;
		try {
			method = PreferencePage.class.getDeclaredMethod(name, new Class[] { });
		} catch (NoSuchMethodException exc) {
			method = null;
		}
		Method.setAccessible(new AccessibleObject[] { method }, true);
		try {
			return method.invoke(page, new Object[] { });
		} catch (IllegalAccessException exc) {
			IllegalStateException exc2 = new IllegalStateException();
			exc2.initCause(exc);
			throw exc2;
		} catch (InvocationTargetException exc) {
			IllegalStateException exc2 = new IllegalStateException();
			exc2.initCause(exc);
			throw exc2;
		}
	}

	/**
	 * Registers a customization on top of an existing preference page. The
	 * preference node with the customization's id is replaced by a wrapping
	 * node whose page also lets the customization store its control's values
	 * when the page is confirmed.
	 * 
	 * @param customization
	 */
	private static void registerCustomization(final IPrefPageCustomization customization) {
		// Works on the workbench's shared manager, the same tree that PreferencesUtil dialogs are
		// built from.
		PreferenceManager preferenceManager = PlatformUI.getWorkbench().getPreferenceManager();
		String id = customization.getId();
		// The node is removed and added back at the root wrapped in a PreferenceNodeProxy, so a page that sits deeper
		// in the tree moves to the root; an id with no node or one already wrapped is left as it
		// is.
		IPreferenceNode node = preferenceManager.remove(id);
		if (node == null || node instanceof PreferenceNodeProxy)
			return;
		preferenceManager.addToRoot(new PreferenceNodeProxy(node) {
			private IPreferencePage wrappedPage;
			
			public void disposeResources() {
				// Dropping the wrapper lets the next getPage wrap the freshly created page.
				wrappedPage = null;
				super.disposeResources();
			}
			
			public IPreferencePage getPage() {
				IPreferencePage page = super.getPage();
				// The wrapper is built once, on the first call that finds a page, and reused after
				// that.
				if (wrappedPage == null && page != null) {
					wrappedPage = new PreferencePageProxy(page) {
						public boolean performOk() {
							// The customization's performOk runs only when the page's own
							// performOk succeeds, and its result becomes the page's result.
							boolean result = super.performOk();
							if (result) {
								// Check if the customization was actually attached.
								Control control = page.getControl();
								control = (Control)control.getData(CUSTOMIZATION_CONTROL);
								if (control != null)
									result = customization.performOk(control);
							}
							return result;
						}
					};
				}
				return wrappedPage;
			}
		});
		// Recorded only when a node was actually replaced.
		customizations.put(id, customization);
	}
	
	private static void registerDefaultCustomizations() {
		registerCustomization(new GeneralPrefPageCustomization());
	}

	/**
	 * Cleans up the preference page tree. Removes default Eclipse pages that
	 * the application doesn't use and moves the help browser page under the
	 * general page.
	 */
	private static void removeUnwantedPages() {
		PreferenceManager preferenceManager = PlatformUI.getWorkbench().getPreferenceManager();

		// Without the general Workbench node the whole cleanup is skipped.
		IPreferenceNode general = preferenceManager.find("org.eclipse.ui.preferencePages.Workbench");
		if (general == null)
			return;
		preferenceManager.remove("org.eclipse.update.internal.ui.preferences.MainPreferencePage");
		preferenceManager.remove("org.eclipse.equinox.internal.p2.ui.sdk.ProvisioningPreferencePage");
		
		general.remove("org.eclipse.ui.preferencePages.Editors");
		general.remove("org.eclipse.ui.preferencePages.Workspace");
		general.remove("org.eclipse.ui.preferencePages.ContentTypes");
		general.remove("org.eclipse.ui.preferencePages.Perspectives");
		general.remove("org.eclipse.ui.preferencePages.NewKeys");
		general.remove("org.eclipse.equinox.security.ui.category");
		// The content subpage is removed from the browsers page, which is then detached from the
		// root and added under the general node.
		IPreferenceNode browsers = preferenceManager.find("org.eclipse.help.ui.browsersPreferencePage");
		if (browsers != null) {
			browsers.remove("org.eclipse.help.ui.contentPreferencePage");
			preferenceManager.remove(browsers);
			general.add(browsers);
		}
		IPreferenceNode views = general.findSubNode("org.eclipse.ui.preferencePages.Views");
		if (views != null)
			views.remove("org.eclipse.ui.preferencePages.Decorators");
		IPreferenceNode ourContribution = preferenceManager.find("com.garmedor.text.AllComparisonsPrefPage");
		if (ourContribution != null)
			ourContribution.remove("com.garmedor.folder-text.FileFiltersPrefPage");
		// The path form of find walks down through FilePrefPage and FileEditingPrefPage to the
		// text editor page nested under them.
		ourContribution = preferenceManager.find("com.garmedor.text.FilePrefPage/com.garmedor.text.FileEditingPrefPage/org.eclipse.ui.preferencePages.GeneralTextEditor");
		if (ourContribution != null) {
			ourContribution.remove("org.eclipse.ui.editors.preferencePages.Annotations");
			ourContribution.remove("org.eclipse.ui.editors.preferencePages.QuickDiff");
			ourContribution.remove("org.eclipse.ui.editors.preferencePages.LinkedModePreferencePage");
			ourContribution.remove("org.eclipse.ui.editors.preferencePages.Spelling");
			ourContribution.remove("org.eclipse.ui.editors.preferencePages.HyperlinkDetectorsPreferencePage");
		}
	}
	
	/**
	 * Set only after both first-use steps have run.
	 */
	private static boolean initialized = false;

	private PreferenceUIHelper() {
	}
	
}
