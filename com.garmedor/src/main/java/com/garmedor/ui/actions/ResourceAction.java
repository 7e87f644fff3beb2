package com.garmedor.ui.actions;

import com.norvabex.ClassUtil;
import com.norvabex.StringUtil;
import com.norvabex.util.IDisposable;
import com.norvabex.util.OS;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * <p>A convenience superclass for actions that load their label, tooltip,
 * description and icons from a resource bundle.</p>
 *
 * <p>Dispose does nothing by default. Subtypes need to override it appropiately.</p>
 *
 * <p>Icon paths are relative to the plugin's "icons/" folder.</p>
 */
public abstract class ResourceAction extends Action implements IDisposable {

    // Returns the bundle value for the key, or the default value if it's missing.
    protected static String getString(ResourceBundle resources, String key, String defaultValue) {
        // A missing key is not an error; the caller's default is returned.
        try {
            return resources.getString(key);
        } catch(MissingResourceException e) {
            return defaultValue;
        }
    }

    /**
     * Plugin whose "icons/" folder resolves every image path.
     */
    private String pluginId;

    /**
     * Creates the action with {@link Action}'s default style.
     */
    public ResourceAction(String pluginId, ResourceBundle bundle, String namePrefix) {
        // pluginId must be set before initialize(), because initialize() already loads icons
        // through it.
        this.pluginId = pluginId;
        initialize(bundle, namePrefix, "");
    }

    /**
     * @param pluginId Id of the plugin holding the icons.
     * @param namePrefix If null or empty, simple name of this object's class is used.
     * @see Action#Action(String, int)
     */
    public ResourceAction(String pluginId, ResourceBundle bundle, String namePrefix, int style) {
        this(pluginId, bundle, namePrefix, style, "");
    }

    /**
     * @see Action#Action(String, int)
     */
    public ResourceAction(String pluginId, ResourceBundle bundle, String namePrefix, int style, String nameSuffix) {
        // The text starts as null and is filled from the bundle by initialize().
        super(null, style);

        this.pluginId = pluginId;
        initialize(bundle, namePrefix, nameSuffix);
    }

    /**
     * @return Whether the action shows images; {@code false} on OS X to keep
     *         the native look &amp; feel.
     */
    public boolean canHaveImage() {
        // On OS X every image setter below does nothing.
        return !OS.OSX;
    }

    @Override
    public void dispose() {
        // Override it in subclasses appropiately.
    }

    /**
     *
     * @see Action#setDescription(String)
     * @see Action#setText(String)
     * @see Action#setToolTipText(String)
     * @see Action#setImageDescriptor(ImageDescriptor)
     * @see Action#setDisabledImageDescriptor(ImageDescriptor)
     */
    protected void doInitialize(ResourceBundle bundle, String namePrefix, String nameSuffix) {
        // Base key names; with prefix "ReportAction." the label key becomes "ReportAction.label".
        String labelName            = "label",
               tooltipTextName      = "tooltip",
               imageName            = "icon",
               disabledImageName    = "disabledIcon",
               hoverImageName       = "hoverIcon",
               descriptionName      = "description";

        // initialize() always supplies a prefix, but a direct doInitialize() call may not;
        // unprefixed keys are then used.
        if (namePrefix != null && !namePrefix.isEmpty()) {
            labelName         = namePrefix + labelName;
            tooltipTextName   = namePrefix + tooltipTextName;
            imageName         = namePrefix + imageName;
            descriptionName   = namePrefix + descriptionName;
            disabledImageName = namePrefix + disabledImageName;
            hoverImageName    = namePrefix + hoverImageName;
        }

        // Mantain base text
        String text = getString(bundle, labelName, labelName);
        // A missing label shows the key name itself. The suffix is appended to the bundle text,
        // not to the key.
        setText(nameSuffix.isEmpty()? text : text + nameSuffix);
        String ttText = getString(bundle, tooltipTextName, null);
        // A missing tooltip stays null; the suffix is added only to an existing tooltip.
        setToolTipText(nameSuffix.isEmpty() || ttText == null ? ttText : ttText + nameSuffix);

        setDescription(getString(bundle, descriptionName, null));

        setImageDescriptor        (getString(bundle, imageName, null));
        setDisabledImageDescriptor(getString(bundle, disabledImageName, null));
        setHoverImageDescriptor   (getString(bundle, hoverImageName, null));
    }

    /**
     * Initialization helper.
     *
     * @param namePrefix If null or empty, simple name of this object's class is used.
     * @see ResourceAction#doInitialize(ResourceBundle, String, String)
     */
    protected void initialize(ResourceBundle bundle, String namePrefix, String nameSuffix) {
        // An empty prefix becomes the class's simple name plus a dot, so each subclass gets its
        // own keys.
        if (StringUtil.isEmpty(namePrefix))
            namePrefix = ClassUtil.getSimpleName(getClass()) + '.';
        doInitialize(bundle, namePrefix, nameSuffix);
    }

    /**
     * @param imagePath Expected relative to "icons/" folder.
     * @see Action#setDisabledImageDescriptor(ImageDescriptor)
     */
    public void setDisabledImageDescriptor(String imagePath) {
        // The existing descriptor is left untouched rather than cleared.
        if (!canHaveImage())
            return;

        // A null or blank path clears the descriptor; any other path is resolved under "icons/" in
        // the plugin.
        if (imagePath != null && imagePath.trim().length() > 0) {
            setDisabledImageDescriptor(AbstractUIPlugin.imageDescriptorFromPlugin(pluginId,
                                                                 "icons/" + imagePath));
        } else
            setDisabledImageDescriptor((ImageDescriptor)null);
    }

    /**
     * Does nothing; help context ids aren't supported.
     */
    public final void setHelpContextId(String helpContextId) {
    }

    /**
     * @see Action#setHoverImageDescriptor(ImageDescriptor)
     */
    public void setHoverImageDescriptor(String imagePath) {
        if (!canHaveImage())
            return;

        if (imagePath != null && imagePath.trim().length() > 0)
            setHoverImageDescriptor(AbstractUIPlugin.imageDescriptorFromPlugin(pluginId,
                                                              "icons/" + imagePath));
        else
            setHoverImageDescriptor((ImageDescriptor)null);
    }

    /**
     * @param imagePath Expected relative to "icons" subfolder.
     * @see Action#setImageDescriptor(ImageDescriptor)
     */
    public void setImageDescriptor(String imagePath) {
        if (!canHaveImage())
            return;

        if (imagePath != null && imagePath.trim().length() > 0)
            setImageDescriptor(AbstractUIPlugin.imageDescriptorFromPlugin(pluginId,
                                                         "icons/" + imagePath));
        else
            setImageDescriptor((ImageDescriptor)null);
    }
}
