/*
 * Represents fixed log categories as workbench elements: the nested enum pairs a display name with
 * the plugin ids it covers, and the adapter wraps one enum constant plus a parent so a JFace
 * viewer can show it as a childless, iconless node labeled by that display name. Lookup by plugin
 * id goes through a static map built once from the enum.
 */
package com.garmedor.internal.ui;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.IWorkbenchAdapter;

public class LogItemWorkbenchAdapter implements IWorkbenchAdapter, IAdaptable {
  @SuppressWarnings("javadoc")
  public enum Item {
    NORVABEX("Norvabex Core", "com.norvabex"),
    DW_APP("Application Logic", "com.garmedor.product.application"),
    DW_CORE("GarmeDor Core", "com.garmedor"),
    DW_FOLDER("Folder Comparison", "com.garmedor.structure"),
    DW_HTML("HTML Comparison", "com.garmedor.html"),
    DW_IMAGE("Image Comparison", "com.garmedor.image"),
    DW_TEXT("Text Comparison", "com.garmedor.text"),
    DW_VFS("Virtual File System", "com.garmedor.vfs"),
    DW_XML("XML Comparison", "com.garmedor.xml")
    ;

/**
 * Filled in the static block rather than in the constructor, because an enum constructor cannot
 * touch non-constant static fields; keyed by each constant's first plugin id only.
 */
private static Map<String, Item> str2enum = new HashMap<>();
    static {
      for (Item item : values()) {
        str2enum.put(item.pluginName, item);
      }
    }

/**
 * Returns null for any id that is not the first id of some constant.
 */
public static Item fromPluginName(String pluginName) {
      return str2enum.get(pluginName);
    }

    private final String dispName;
    private final String pluginName;
    private final List<String> plugins;

    /**
     * At least one plugin id is required: plugins[0] becomes the lookup key, so an empty list
     * would throw ArrayIndexOutOfBoundsException while the enum initializes.
     */
    private Item(String dispName, String...plugins) {
      this.dispName = dispName;
      this.plugins = Arrays.asList(plugins);
      this.pluginName = plugins[0];
    }

    public String displayName() {
      return dispName;
    }

    public String pluginName() {
      return pluginName;
    }

    public List<String> plugins() {
      return plugins;
    }
  }

  private final static Object[] NO_CHILDREN = new Object[] {};

  Item item;
  private final Object parent;

  @SuppressWarnings("javadoc")
  public LogItemWorkbenchAdapter(Item item, Object parent) {
    this.item = item;
    this.parent = parent;
  }

  @Override
  public <T> T getAdapter(Class<T> adapter) {
    // Only IWorkbenchAdapter is answered; any other class yields null.
    return IWorkbenchAdapter.class.equals(adapter) ? (T)this : null;
  }

  @Override
  public Object[] getChildren(Object o) {
    return NO_CHILDREN;
  }

  @Override
  public ImageDescriptor getImageDescriptor(Object object) {
    return null;
  }

  @Override
  public String getLabel(Object o) {
    return item.displayName();
  }

  @Override
  public Object getParent(Object o) {
    return parent;
  }

  @SuppressWarnings("javadoc")
  public Item item() {
    return item;
  }

  @Override
  public String toString() {
    return item.displayName();
  }
}
