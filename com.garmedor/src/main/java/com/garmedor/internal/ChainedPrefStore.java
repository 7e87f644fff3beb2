/*
 * Presents a list of preference stores, each tagged with a scope string, as one IPreferenceStore.
 * Reads go to the first store, in the order added, whose contains reports the key, and fall back
 * to false, zero or "" when none does. Writes go to that same store, or if no store has the key,
 * to the store with a matching scope that sorts last, or else to the plugin's default store. One
 * shared listener relays change events from every added store to this chain's own listeners. All
 * access to the store list is guarded by synchronizing on that list.
 */
package com.garmedor.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * Combines multiple preference stores into one.
 */
public class ChainedPrefStore implements IPreferenceStore
{
    /**
     * Equality covers both store and scope, so one store can be added under two scopes as two
     * separate entries.
     */
    private static class StoreEntry
    {
        public final IPreferenceStore store;
        public final String scope;
        
        public StoreEntry(IPreferenceStore store, String scope)
        {
            // These checks run only when assertions are enabled; otherwise a null store or scope
            // is accepted here and fails later in equals or hashCode.
            assert store != null;
            assert scope != null;
            
            this.store = store;
            this.scope = scope;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (obj == this)
            {
                return true;
            }
            else if ((obj == null) || (!obj.getClass().equals(getClass())))
            {
                return false;
            }
            
            StoreEntry other = (StoreEntry)obj;
            return ((other.store.equals(this.store)) && (other.scope.equals(this.scope)));
        }
        
        /**
         * The store hash loses its top 16 bits to the shift, and the scope hash is shifted with
         * sign extension; e.g. store hash 0x00010002 and scope hash 0x00030000 give 0x00020000 +
         * 0x3 = 0x00020003.
         */
        @Override
        public int hashCode()
        {
            // Store hash in the high bits, high bits of the scope hash in the low bits.
            return (this.store.hashCode() << 16) + (this.scope.hashCode() >> 16);
        }
    }

    /**
     * A single instance is registered on every added store, which lets removePreferenceStore
     * detach it; each event is fired again as a new event whose source is this chain rather than
     * the store that changed.
     */
    private final IPropertyChangeListener listener = new IPropertyChangeListener()
    {
        @Override
        public void propertyChange(PropertyChangeEvent event)
        {
            firePropertyChangeEvent(event.getProperty(), event.getOldValue(), event.getNewValue());
        }
    }; 
    /**
     * IDENTITY mode compares listeners with ==, so adding the same listener instance twice keeps
     * one registration.
     */
    private final ListenerList<IPropertyChangeListener> listeners = new ListenerList<>(ListenerList.IDENTITY);
    
    /**
     * List order is read priority: an earlier entry shadows later ones for the same key.
     */
    private final List<StoreEntry> storeEntries = new ArrayList<>();

    /**
     * Adds a new preference store used to query preferences.
     * @param preferenceStore
     * @param scope
     */
    public void addPreferenceStore(IPreferenceStore preferenceStore, String scope)
    {
        // A fresh entry is built so that the contains check matches existing entries by store and
        // scope equality.
        StoreEntry storeEntry = new StoreEntry(preferenceStore, scope);
        
        synchronized (this.storeEntries)
        {
            // A repeated store-and-scope pair is ignored, so the listener is not added again; the
            // same store under a new scope does get addPropertyChangeListener called a second
            // time.
            if (!this.storeEntries.contains(storeEntry))
            {
                if (this.storeEntries.add(storeEntry))
                {
                    preferenceStore.addPropertyChangeListener(this.listener);
                }
            }
        }
    }

    // IPreferenceStore IF methods follow ======================================
    
    @Override
    public void addPropertyChangeListener(IPropertyChangeListener listener)
    {
        this.listeners.add(listener);
    }

    @Override
    public boolean contains(String name)
    {
        // True only when some added store reports the key; with no stores added this is always
        // false.
        return (getReadStore(name) != null);
    }

    @Override
    public void firePropertyChangeEvent(final String name, final Object oldValue, final Object newValue)
    {
        // Dispatch works on a snapshot array, so listeners added or removed during delivery do not
        // disturb this loop.
        final Object[] listeners = this.listeners.getListeners();
        final PropertyChangeEvent event = new PropertyChangeEvent(this, name, oldValue, newValue);
        for (Object listener: listeners)
        {
            ((IPropertyChangeListener)listener).propertyChange(event);
        }
    }

    @Override
    public boolean getBoolean(String name)
    {
        IPreferenceStore store = getReadStore(name);
        // A key found in no store reads as false rather than raising an error; the other getters
        // below fall back the same way to 0 or "".
        return (store == null) ? false : store.getBoolean(name);
    }

    @Override
    public boolean getDefaultBoolean(String name)
    {
        IPreferenceStore store = getReadStore(name);
        return (store == null) ? false : store.getDefaultBoolean(name);
    }

    @Override
    public double getDefaultDouble(String name)
    {
        IPreferenceStore store = getReadStore(name);
        return (store == null) ? 0D : store.getDefaultDouble(name);
    }

    @Override
    public float getDefaultFloat(String name)
    {
        IPreferenceStore store = getReadStore(name);
        return (store == null) ? 0F : store.getDefaultFloat(name);
    }

    @Override
    public int getDefaultInt(String name)
    {
        IPreferenceStore store = getReadStore(name);
        return (store == null) ? 0 : store.getDefaultInt(name);
    }

    @Override
    public long getDefaultLong(String name)
    {
        IPreferenceStore store = getReadStore(name);
        return (store == null) ? 0L : store.getDefaultLong(name);
    }

    @Override
    public String getDefaultString(String name)
    {
        IPreferenceStore store = getReadStore(name);
        return (store == null) ? "" : store.getDefaultString(name); //$NON-NLS-1$
    }

    @Override
    public double getDouble(String name)
    {
        IPreferenceStore store = getReadStore(name);
        return (store == null) ? 0D : store.getDouble(name);
    }

    @Override
    public float getFloat(String name)
    {
        IPreferenceStore store = getReadStore(name);
        return (store == null) ? 0F : store.getFloat(name);
    }

    @Override
    public int getInt(String name)
    {
        IPreferenceStore store = getReadStore(name);
        return (store == null) ? 0 : store.getInt(name);
    }

    @Override
    public long getLong(String name)
    {
        IPreferenceStore store = getReadStore(name);
        return (store == null) ? 0L : store.getLong(name);
    }
    
    /**
     * Returns read store used to read a preference.
     * @param name
     * @return the first store containing the preference, or {@code null}
     */
    protected IPreferenceStore getReadStore(String name)
    {
        // A null name is rejected before the lock is taken, which also protects the name.contains
        // call in getWriteStore.
        if (name == null) throw new IllegalArgumentException("name"); //$NON-NLS-1$
        
        // Obtain matching store
        synchronized (this.storeEntries)
        {
            // The first match wins: if stores A then B both hold "x", the value comes from A. The
            // contains call on each store runs while this list's lock is held.
            for (StoreEntry storeEntry: this.storeEntries)
            {
                IPreferenceStore store = storeEntry.store;
                if (store.contains(name))
                {
                    return store;
                }
            }
        }
        
        return null;
    }

    @Override
    public String getString(String name)
    {
        IPreferenceStore store = getReadStore(name);
        return (store == null) ? "" : store.getString(name); //$NON-NLS-1$
    }
    
    /**
     * Returns write store used to write a preference.
     * @param name
     * @return the store to write the preference to
     */
    protected IPreferenceStore getWriteStore(String name)
    {
        // Obtain existing store matching name
        IPreferenceStore store = getReadStore(name);
        // Scopes matter only for keys that no store holds yet; an existing key is always written
        // back to the store it is read from.
        if (store == null)
        {
            // Obtain stores whose scope occurs in the name
            StoreEntry[] matchingStoreEntries;
            int matchingStoreEntryCount = 0;
            synchronized (this.storeEntries)
            {
                // The array is sized for every entry, but only the first matchingStoreEntryCount
                // slots are filled and sorted.
                matchingStoreEntries = new StoreEntry[this.storeEntries.size()];
                for (Iterator<StoreEntry> storeEntryIt = this.storeEntries.iterator(); storeEntryIt.hasNext();)
                {
                    StoreEntry storeEntry = storeEntryIt.next();
                    // The scope may occur anywhere in the name, not only as a prefix; e.g.
                    // "a.b.key" matches both scopes "a" and "a.b".
                    if (name.contains(storeEntry.scope))
                    {
                        matchingStoreEntries[matchingStoreEntryCount++] = storeEntry;
                    }
                }
            }
            
            // If we have a match, use it
            if (matchingStoreEntryCount > 0)
            {
                // Sort matching scopes lexicographically
                Arrays.sort(matchingStoreEntries, 0, matchingStoreEntryCount, new Comparator<StoreEntry>()
                {
                    @Override
                    public int compare(StoreEntry o1, StoreEntry o2)
                    {
                        // With plain String ordering, "a.b" sorts after "a", so of those two
                        // matches the "a.b" store is picked as the last one.
                        return o1.scope.compareTo(o2.scope);
                    }
                });
                
                // Use the store of the last scope in that order
                store = matchingStoreEntries[matchingStoreEntryCount - 1].store;
            }
            else
            {
                // Fallback on default plugin preference store
                store = GarmeDorPlugin.getDefault().getPreferenceStore();
            }
        }
        
        // With no key match and no scope match, writes land in the plugin's default preference
        // store even if it was never added to this chain.
        return store;
    }

    @Override
    public boolean isDefault(String name)
    {
        IPreferenceStore store = getReadStore(name);
        // A key held by no store counts as default.
        return ((store == null) || (store.isDefault(name)));
    }

    @Override
    public boolean needsSaving()
    {
        // Reports nothing to save whatever the state of the underlying stores.
        return false;
    }

    @Override
    public void putValue(String name, String value)
    {
        IPreferenceStore store = getWriteStore(name);
        // A new key goes through the scope rules of getWriteStore, so the store it lands in may
        // differ from where an earlier lookup failed.
        store.putValue(name, value);
    }

    /**
     * Removes a preference store.
     * @param preferenceStore
     * @param scope
     */
    public void removePreferenceStore(IPreferenceStore preferenceStore, String scope)
    {
        StoreEntry storeEntry = new StoreEntry(preferenceStore, scope);
        
        synchronized (this.storeEntries)
        {
            // The shared listener is detached only once no remaining entry refers to the same
            // store under another scope.
            if (this.storeEntries.remove(storeEntry) && !containsStore(preferenceStore))
            {
                preferenceStore.removePropertyChangeListener(this.listener);
            }
        }
    }

    /**
     * Reads storeEntries without locking, so it must be called while the caller holds the lock on
     * that list, as removePreferenceStore does.
     */
    private boolean containsStore(IPreferenceStore store)
    {
        for (StoreEntry entry: this.storeEntries)
        {
            if (entry.store.equals(store))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public void removePropertyChangeListener(IPropertyChangeListener listener)
    {
        this.listeners.remove(listener);
    }

    @Override
    public void setDefault(String name, boolean value)
    {
        IPreferenceStore store = getWriteStore(name);
        // Defaults for a key held by no store follow the same scope selection as values, so a
        // default can set up which store later reads find.
        store.setDefault(name, value);
    }

    @Override
    public void setDefault(String name, double value)
    {
        IPreferenceStore store = getWriteStore(name);
        store.setDefault(name, value);
    }

    @Override
    public void setDefault(String name, float value)
    {
        IPreferenceStore store = getWriteStore(name);
        store.setDefault(name, value);
    }

    @Override
    public void setDefault(String name, int value)
    {
        IPreferenceStore store = getWriteStore(name);
        store.setDefault(name, value);
    }

    @Override
    public void setDefault(String name, long value)
    {
        IPreferenceStore store = getWriteStore(name);
        store.setDefault(name, value);
    }

    @Override
    public void setDefault(String name, String value)
    {
        IPreferenceStore store = getWriteStore(name);
        store.setDefault(name, value);
    }

    @Override
    public void setToDefault(String name)
    {
        IPreferenceStore store = getWriteStore(name);
        store.setToDefault(name);
    }

    @Override
    public void setValue(String name, boolean value)
    {
        IPreferenceStore store = getWriteStore(name);
        store.setValue(name, value);
    }

    @Override
    public void setValue(String name, double value)
    {
        IPreferenceStore store = getWriteStore(name);
        store.setValue(name, value);
    }

    @Override
    public void setValue(String name, float value)
    {
        IPreferenceStore store = getWriteStore(name);
        store.setValue(name, value);
    }

    @Override
    public void setValue(String name, int value)
    {
        IPreferenceStore store = getWriteStore(name);
        store.setValue(name, value);
    }

    @Override
    public void setValue(String name, long value)
    {
        IPreferenceStore store = getWriteStore(name);
        store.setValue(name, value);
    }

    @Override
    public void setValue(String name, String value)
    {
        IPreferenceStore store = getWriteStore(name);
        store.setValue(name, value);
    }
}
