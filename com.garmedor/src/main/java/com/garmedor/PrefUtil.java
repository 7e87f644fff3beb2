/*
 * Builds the app-wide chained preference store, moves preferences to and from JSON, and trims the
 * workbench preference dialog. The static initializer collects the preference stores of
 * "com.garmedor" bundles into one ChainedPrefStore and keeps it current with a bundle listener.
 * getGlobalPrefs exposes that store. readPrefs and writePrefs handle one JSON object whose members
 * are PrefKey entries plus "filters" and "contentTypes", which the app's filter and content type
 * objects read and write themselves. cleanupPrefPages removes and regroups pages in the workbench
 * PreferenceManager.
 */
package com.garmedor;

import com.garmedor.interfaces.IApp;
import com.garmedor.internal.ChainedPrefStore;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.internal.SessionPrefStore;
import com.norvabex.interfaces.IJsonState;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.Constants;
import org.osgi.framework.SynchronousBundleListener;

public final class PrefUtil
{
    /**
     * Set once, at the end of the static initializer, to the chained store. Loading this class
     * calls GarmeDorPlugin.getDefault().getBundle(), so the plugin's default instance must already
     * exist.
     */
    private static final IPreferenceStore globalPrefs;

    private static final Logger LOG = LoggerFactory.getLogger(PrefUtil.class);

    public static IPreferenceStore cloneSessionPrefs(
        IPreferenceStore prefs)
    {
        return new SessionPrefStore(prefs);
    }

    public static IPreferenceStore createSessionPrefs()
    {
        return new SessionPrefStore();
    }

    public static IPreferenceStore getGlobalPrefs()
    {
        return globalPrefs;
    }

    /**
     * Returns the plugin's own store, not the chained store from getGlobalPrefs.
     */
    public static IPreferenceStore getPrefStore()
    {
        return GarmeDorPlugin.getDefault().getPreferenceStore();
    }

    /**
     * The reader must sit at the start of an object, and the whole object is consumed, endObject
     * included. Member order does not matter because each member is dispatched by its name. Values
     * are stored as strings under the raw member name.
     */
    public static void readPrefs(
        JsonReader jr,
        IPreferenceStore prefs)
        throws IOException
    {
        IApp app = App.instance();
        jr.beginObject();
        while (jr.hasNext())
        {
            String key = jr.nextName();

            if (key.equals("contentTypes"))
            {
                ((IJsonState) app.contentTypeBoss()).fromJson(jr);
            }
            else if (key.equals("filters"))
            {
                ((IJsonState) app.filterBoss()).fromJson(jr);

            }
            else
            {
                // Names that PrefKey does not recognise give null and take the skip branch below.
                PrefKey prefKey = PrefKey.fromString(key);
                if (prefKey != null)
                {
                    String value = readPrefValueFromJson(jr, prefKey);
                    prefs.putValue(key, value);
                }
                else
                {
                    if (LOG.isWarnEnabled())
                    {
                        LOG.warn("Unknown PrefKey: " + key);
                    }
                    // The unknown member's value must still be consumed; otherwise the next
                    // nextName call would find a value token and fail.
                    jr.skipValue();
                }
            }
        }
        jr.endObject();
    }

    /**
     * A numeric token is read according to prefKey.type(). For a boolean key, 1 gives "true" and
     * any other integer, such as 0 or 2, gives "false". A float key reads a double and narrows it,
     * so 0.1 is stored as "0.1" through Float.toString. Any other type, including non-primitive
     * ones, is stored as double text, so 3 becomes "3.0". Every non-number value must be a JSON
     * string, because Gson's nextString accepts only strings and numbers.
     */
    public static String readPrefValueFromJson(
        JsonReader jr,
        PrefKey prefKey)
        throws IOException
    {
        JsonToken token = jr.peek();
        if (token == JsonToken.NUMBER)
        {
            Class<?> type = prefKey.type();
            if (type == boolean.class)
            {
                return jr.nextInt() == 1 ? "true" : "false";
            }
            else if (type == int.class)
            {
                // Gson's nextInt throws NumberFormatException for a value with a fraction, such as
                // 1.5, or one outside the int range.
                return String.valueOf(jr.nextInt());
            }
            else if (type == long.class)
            {
                return String.valueOf(jr.nextLong());
            }
            else if (type == float.class)
            {
                return String.valueOf((float) jr.nextDouble());
            }
            else if (type == double.class)
            {
                return String.valueOf(jr.nextDouble());
            }
            else
            {
                return String.valueOf(jr.nextDouble());
            }
        }
        else
        {
            // deminify turns the compact string form into the key's value, and its toString is
            // what gets stored.
            Object value = PrefKey.deminify(prefKey, jr.nextString());
            return value.toString();
        }
    }

    /**
     * Needs a running workbench. PreferenceManager.remove returns null for an unknown path, so
     * pages that are not installed are skipped silently. Removals that go through the General page
     * happen only when that page exists.
     */
    public static void cleanupPrefPages()
    {
        PreferenceManager prefBoss = PlatformUI.getWorkbench()
            .getPreferenceManager();
        // Captured before any removal, so the info log lists the root pages as they were at the
        // start.
        IPreferenceNode[] nodes = prefBoss.getRootSubNodes();
        prefBoss.remove("org.eclipse.update.internal.ui."
            + "preferences.MainPreferencePage");
        prefBoss.remove("org.eclipse.equinox.internal.p2."
            + "ui.sdk.ProvisioningPreferencePage");
        prefBoss.remove("org.eclipse.ui.internal.console.ansi."
            + "preferences.AnsiConsolePreferencePage");

        IPreferenceNode pgGeneral = prefBoss
            .find("org.eclipse.ui.preferencePages.Workbench");

        IPreferenceNode pgGeneralDW = prefBoss
            .find("com.garmedor.GeneralPrefPage");

        if (LOG.isInfoEnabled())
        {
            for (IPreferenceNode prefNode : nodes)
            {
                LOG.info(prefNode.getId());
            }
        }

        if (pgGeneral != null)
        {
            nodes = pgGeneral.getSubNodes();

            if (LOG.isInfoEnabled())
            {
                for (IPreferenceNode prefNode : nodes)
                {
                    LOG.info(prefNode.getId());
                }
            }

            // Unwanted children of General are dropped first, because General itself is removed
            // from the root once its wanted pages have been moved out.
            pgGeneral.remove("org.eclipse.ui.preferencePages.Editors");
            pgGeneral.remove("org.eclipse.ui.preferencePages.Workspace");
            pgGeneral.remove("org.eclipse.ui.preferencePages.ContentTypes");
            pgGeneral.remove("org.eclipse.ui.preferencePages.Perspectives");
            pgGeneral.remove("org.eclipse.ui.preferencePages.NewKeys");

            pgGeneralDW.remove("com.garmedor.TrustedPathsPrefPage");

            // Keys is attached under the app's general page before it is detached from General, so
            // it survives the removal of General below.
            IPreferenceNode pgKeys = pgGeneral
                .findSubNode("org.eclipse.ui.preferencePages.Keys");
            pgGeneralDW.add(pgKeys);
            pgGeneral.remove(pgKeys);

            IPreferenceNode pgAppearance = pgGeneral.findSubNode(
                "org.eclipse.ui.preferencePages.Views");

            nodes = pgAppearance.getSubNodes();

            if (LOG.isInfoEnabled())
            {
                for (IPreferenceNode prefNode : nodes)
                {
                    LOG.info(prefNode.getId());
                }
            }

            // Colors and Fonts goes under the app's display page when that page exists, and
            // otherwise under the app's general page. After that the whole Appearance subtree is
            // dropped.
            IPreferenceNode pgColors = pgAppearance.findSubNode(
                "org.eclipse.ui.preferencePages.ColorsAndFonts");

            IPreferenceNode pgAppearanceDW = prefBoss.find(
                "com.garmedor.text.AllDisplayPrefPage");

            if (pgAppearanceDW != null)
            {
                pgAppearanceDW.add(pgColors);
            }
            else
            {
                pgGeneralDW.add(pgColors);
            }

            pgGeneral.remove(pgAppearance);

            IPreferenceNode category = pgGeneral.findSubNode(
                "org.eclipse.equinox.security.ui.category");

            // The security category is removed only when it is present under General.
            if (category != null)
            {
                pgGeneral.remove("org.eclipse.equinox.security.ui.category");
            }

            pgGeneral.remove(
                "org.eclipse.compare.internal.ComparePreferencePage");

            prefBoss.remove(pgGeneral);
        }

        // The browsers page serves as the test for the help pages: the content page is removed
        // only when the browsers page was found.
        IPreferenceNode help = prefBoss.remove(
            "org.eclipse.help.ui.browsersPreferencePage");
        if (help != null)
        {
            prefBoss.remove("org.eclipse.help.ui.contentPreferencePage");

            prefBoss.remove(help);
        }

        // The path names the app's text page and then its General Text Editor child. Editor
        // subpages are pruned only when that child exists.
        IPreferenceNode editor = prefBoss.find(
            "com.garmedor.text.TextPrefPage/"
            + "org.eclipse.ui.preferencePages.GeneralTextEditor");

        if (editor != null)
        {
            editor.remove("org.eclipse.ui.editors.preferencePages.Annotations");
            editor.remove("org.eclipse.ui.editors.preferencePages."
                + "LinkedModePreferencePage");
            editor.remove("org.eclipse.ui.editors.preferencePages.Accessibility");
            editor.remove("org.eclipse.ui.editors.preferencePages.Spelling");
            editor.remove("org.eclipse.ui.editors.preferencePages."
                + "HyperlinkDetectorsPreferencePage");
        }

        prefBoss.remove("org.eclipse.m2e.core.preferences.Maven2PreferencePage");

        prefBoss.remove("org.eclipse.ui.preferencePages.Decorators");

        // Remove all p2 pages
        for (IPreferenceNode rootNode : prefBoss.getRootSubNodes())
        {
            String id = rootNode.getId();
            if (id != null && id.contains("org.eclipse.equinox.p2"))
            {
                prefBoss.remove(id);
            }
        }

        prefBoss.remove("org.eclipse.debug.ui.DebugPreferencePage");
        prefBoss.remove("org.eclipse.team.ui.TeamPreferences");

        // Logs the whole remaining tree in pre-order, so what survived the pruning can be checked.
        if (LOG.isInfoEnabled())
        {
            List<IPreferenceNode> leftNodes = prefBoss.getElements(
                PreferenceManager.PRE_ORDER);

            LOG.info("REMAINING PREFERENCE PAGES:");

            for (IPreferenceNode node : leftNodes)
            {
                LOG.info(node.getId());
            }
        }
    }

    /**
     * Adds an active bundle's, or removes a stopping bundle's, plugin store in the chain, scoped by
     * symbolic name. Only
     * bundles whose name starts with "com.garmedor" and whose activator class has a static
     * getDefault() returning an AbstractUIPlugin are used; any other case returns quietly.
     */
    private static void updatePrefChaining(
        Bundle bundle,
        boolean add,
        ChainedPrefStore chainedPrefs)
    {
        // Adding requires an ACTIVE bundle, and removing accepts ACTIVE or STOPPING. For a remove
        // during a STOPPING event, add is false and the state is STOPPING, so both sides of && are
        // false and the method goes on.
        if (bundle.getState() != Bundle.ACTIVE && (add || bundle.getState() != Bundle.STOPPING))
        {
            return;
        }

        final String scope = bundle.getSymbolicName();

        if (!scope.startsWith("com.garmedor"))
        {
            return;
        }

        // A bundle with no Bundle-Activator header has no plugin instance to query, so it is
        // ignored.
        String className = bundle.getHeaders().get(
            Constants.BUNDLE_ACTIVATOR);
        
        if (className == null)
        {
            return;
        }

        Class<?> clazz;
        try
        {
            clazz = bundle.loadClass(className);
        }
        catch (ClassNotFoundException e)
        {
            clazz = null;
        }

        if (clazz == null)
        {
            return;
        }

        Method method;
        try
        {
            // getMethod finds only public methods with no parameters, inherited ones included.
            method = clazz.getMethod("getDefault");
        }
        catch (NoSuchMethodException e)
        {
            method = null;
        }
        if (method == null)
        {
            return;
        }

        Object pluginObj = null;
        try
        {
            // Invoked with a null receiver, as for a static method. A failed call leaves pluginObj
            // null, and the instanceof test below then returns.
            pluginObj = method.invoke(null);
        }
        catch (IllegalAccessException | InvocationTargetException e)
        {
            // ignore
        }
        if (!(pluginObj instanceof AbstractUIPlugin))
        {
            return;
        }

        AbstractUIPlugin plugin = (AbstractUIPlugin)pluginObj;
        // The store is keyed by the bundle's symbolic name, so the remove call finds the store
        // that the add call placed.
        IPreferenceStore prefs = plugin.getPreferenceStore();
        if (prefs != null)
        {
            if (add)
            {
                chainedPrefs.addPreferenceStore(prefs, scope);
            }
            else
            {
                chainedPrefs.removePreferenceStore(prefs, scope);
            }
        }
    }

    /**
     * Writes every PrefKey, reading its current string from prefs, then "filters" and
     * "contentTypes", giving the shape that readPrefs consumes.
     */
    public static void writePrefs(
        JsonWriter jw,
        IPreferenceStore prefs)
        throws IOException
    {
        IApp app = App.instance();
        jw.beginObject();

        for (PrefKey prefKey : PrefKey.values())
        {
            String key = prefKey.toString();
            prefKey.toJsonWriter(jw, prefs.getString(key));
        }

        jw.name("filters");
        ((IJsonState) app.filterBoss()).toJson(jw);

        jw.name("contentTypes");
        ((IJsonState) app.contentTypeBoss()).toJson(jw);

        jw.endObject();
    }

    private PrefUtil()
    {
    }

    /**
     * The listener is registered before the existing bundles are scanned, so a bundle that starts
     * during the scan still produces a STARTED event. globalPrefs is assigned only after the chain
     * has been filled.
     */
    static
    {
        Bundle dwBundle = GarmeDorPlugin.getDefault().getBundle();
        final BundleContext dwBundleCtx = dwBundle.getBundleContext();

        final ChainedPrefStore chainedPrefs = new ChainedPrefStore();

        // A SynchronousBundleListener is used because OSGi delivers STOPPING events only to
        // synchronous listeners, and the removal needs the plugin while it is still stopping.
        dwBundleCtx.addBundleListener(new SynchronousBundleListener()
        {
            @Override
            public void bundleChanged(
                BundleEvent event)
            {
                Bundle bundle = event.getBundle();

                switch (event.getType())
                {
                case BundleEvent.STARTED:
                    updatePrefChaining(bundle, true, chainedPrefs);
                    break;
                case BundleEvent.STOPPING:
                    updatePrefChaining(bundle, false, chainedPrefs);
                    // When the GarmeDor bundle itself stops, the listener unregisters, because the
                    // context that holds it is going away.
                    if (dwBundle.equals(bundle))
                    {
                        dwBundleCtx.removeBundleListener(this);
                    }
                    break;
                }
            }
        });

        // Covers bundles that were already active before the listener existed, GarmeDor's own
        // bundle included.
        for (Bundle bundle : dwBundleCtx.getBundles())
        {
            updatePrefChaining(bundle, true, chainedPrefs);
        }

        globalPrefs = chainedPrefs;
    }
}
