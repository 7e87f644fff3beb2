package com.garmedor.ui;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * Preference store that holds a working copy of some keys of a parent store, so a page or dialog
 * can edit them and write them back with {@link #propagate()} only when the user confirms.
 * Lifecycle: construct, {@link #load()}, {@link #start()}; {@link #stop()} when done.
 */
public class OverlayPrefStore extends PreferenceStore {

  /** Type of an overlaid key. */
  public static final class TypeDescriptor {
    private TypeDescriptor() {
    }
  }

  public static final TypeDescriptor BOOLEAN = new TypeDescriptor();
  public static final TypeDescriptor DOUBLE = new TypeDescriptor();
  public static final TypeDescriptor FLOAT = new TypeDescriptor();
  public static final TypeDescriptor INT = new TypeDescriptor();
  public static final TypeDescriptor LONG = new TypeDescriptor();
  public static final TypeDescriptor STRING = new TypeDescriptor();

  /** One key of the parent store, with its type. */
  public static final class OverlayKey {
    final TypeDescriptor type;
    final String key;

    public OverlayKey(TypeDescriptor type, String key) {
      this.type = type;
      this.key = key;
    }
  }

  private final IPreferenceStore parent;
  private final OverlayKey[] keys;
  private boolean propagating;

  /** Keeps the copy current when the parent changes a key that is not being edited here. */
  private final IPropertyChangeListener onParent = new IPropertyChangeListener() {
    @Override
    public void propertyChange(PropertyChangeEvent event) {
      OverlayKey key = find(event.getProperty());
      if (key != null && !propagating) {
        copy(key, parent, OverlayPrefStore.this, false);
      }
    }
  };

  public OverlayPrefStore(IPreferenceStore parent, OverlayKey[] keys) {
    this.parent = parent;
    this.keys = keys;
  }

  private OverlayKey find(String name) {
    for (OverlayKey key : keys) {
      if (key.key.equals(name)) {
        return key;
      }
    }
    return null;
  }

  // Copies the default and, unless defaultsOnly, the current value of key from src to dst.
  private static void copy(OverlayKey key, IPreferenceStore src, IPreferenceStore dst,
      boolean defaultsOnly) {
    String name = key.key;
    TypeDescriptor t = key.type;
    if (t == BOOLEAN) {
      if (!defaultsOnly) dst.setValue(name, src.getBoolean(name));
      dst.setDefault(name, src.getDefaultBoolean(name));
    } else if (t == DOUBLE) {
      if (!defaultsOnly) dst.setValue(name, src.getDouble(name));
      dst.setDefault(name, src.getDefaultDouble(name));
    } else if (t == FLOAT) {
      if (!defaultsOnly) dst.setValue(name, src.getFloat(name));
      dst.setDefault(name, src.getDefaultFloat(name));
    } else if (t == INT) {
      if (!defaultsOnly) dst.setValue(name, src.getInt(name));
      dst.setDefault(name, src.getDefaultInt(name));
    } else if (t == LONG) {
      if (!defaultsOnly) dst.setValue(name, src.getLong(name));
      dst.setDefault(name, src.getDefaultLong(name));
    } else {
      if (!defaultsOnly) dst.setValue(name, src.getString(name));
      dst.setDefault(name, src.getDefaultString(name));
    }
  }

  /**
   * Reads the values and defaults of all keys from the parent. The defaults come first: a value
   * equal to this store's still-unset default (false, 0) would otherwise be dropped.
   */
  @Override
  public void load() {
    for (OverlayKey key : keys) {
      copy(key, parent, this, true);
      copy(key, parent, this, false);
    }
  }

  /** Resets all keys of the working copy to their defaults. */
  public void loadDefaults() {
    for (OverlayKey key : keys) {
      setToDefault(key.key);
    }
  }

  /** Writes the working copy back to the parent. */
  public void propagate() {
    propagating = true;
    try {
      for (OverlayKey key : keys) {
        if (parent.isDefault(key.key) && isDefault(key.key)) {
          continue;
        }
        copy(key, this, parent, false);
      }
    } finally {
      propagating = false;
    }
  }

  public void start() {
    parent.addPropertyChangeListener(onParent);
  }

  public void stop() {
    parent.removePropertyChangeListener(onParent);
  }
}
