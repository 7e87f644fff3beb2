package com.garmedor.internal;

import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.norvabex.ObjectUtil;

import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * Wrapper for the global eclipse preference store. Values of the session keys
 * are copied into memory and shadowed by this store; setting them changes only
 * the in-memory copy. All other keys are read from and written to the global
 * preference store.
 */
public class SessionPrefStore implements IPreferenceStore
{
	/**
	 * Holds every non-session key, supplies the defaults, and seeds the session values in the
	 * no-argument constructor.
	 */
	private final IPreferenceStore globalPrefs;
	/**
	 * IDENTITY compares listeners by reference, so adding the same instance twice keeps one entry.
	 */
	private final ListenerList< IPropertyChangeListener > listeners = new ListenerList<>( ListenerList.IDENTITY );

	/**
	 * Catches and processes property updates from globalPrefs.
	 */
	private final IPropertyChangeListener onProperty = new IPropertyChangeListener()
	{
		@Override
		public void propertyChange( PropertyChangeEvent event )
		{
			// contains() is true for every session key, so the second test filters; a key removed
			// by setToDefault shows the global value and gets events again.
			String key = event.getProperty();
			// only fire event if key is not shadowed by session prefs or is new
			// to this store.
			if ( !contains( key ) || props.getProperty( key ) == null )
				firePropertyChangeEvent( key, event.getOldValue(), event.getNewValue() );
		}
	};

	/**
	 * Session values shadowing the global preferences in memory; they are never
	 * written to globalPrefs.
	 */
	private Properties props;

	/**
	 * Creates a new instance.
	 */
	public SessionPrefStore()
	{
		// Session values are copied once here; later global changes to session keys are not seen.
		this.props = new Properties();
		this.globalPrefs = PrefUtil.getGlobalPrefs();
		List< PrefKey > sessionKeys = PrefKey.sessionKeys();
		for ( PrefKey key : sessionKeys )
			props.put( key.toString(), globalPrefs.getString( key.toString() ) );
	}

	/**
	 * Creates a new instance by importing the session prefs from a parameter.
	 * 
	 * @param sessionPrefs taken as the session preferences
	 */
	public SessionPrefStore( IPreferenceStore sessionPrefs )
	{
		// Session values come from the given store, while all other keys still go to the global
		// store.
		this.props = new Properties();
		this.globalPrefs = PrefUtil.getGlobalPrefs();
		List< PrefKey > sessionKeys = PrefKey.sessionKeys();
		for ( PrefKey key : sessionKeys )
			props.put( key.toString(), sessionPrefs.getString( key.toString() ) );
	}

	/*
	 * @see org.eclipse.jface.preference.IPreferenceStore#addPropertyChangeListener(
	 * org.eclipse.jface.util.IPropertyChangeListener)
	 */
	@Override
	public void addPropertyChangeListener( IPropertyChangeListener listener )
	{
		synchronized ( listeners )
		{
			// onProperty is registered with globalPrefs only while listeners exist, so with none
			// registered, globalPrefs holds no reference to this store.
			boolean wasEmpty = listeners.isEmpty();
			listeners.add( listener );
			if ( wasEmpty && !listeners.isEmpty() )
			{
				// we've transitioned from empty to non-empty, so start
				// listening for changed values in preferences
				globalPrefs.addPropertyChangeListener( onProperty );
			}
		}
	}

	/*
	 * @see org.eclipse.jface.preference.IPreferenceStore#contains(java.lang.String)
	 */
	@Override
	public boolean contains( String prefKey )
	{
		return props.containsKey( prefKey ) || globalPrefs.contains( prefKey );
	}

	/**
	 * Fires a PropertyChangeEvent to all listeners.
	 * 
	 * @param name The preference key
	 * @param oldValue The previous value
	 * @param newValue The new value
	 */
	@Override
	public void firePropertyChangeEvent( String name, Object oldValue, Object newValue )
	{
		// The source is this store, also for events forwarded from globalPrefs.
		PropertyChangeEvent event = new PropertyChangeEvent( this, name, oldValue, newValue );
		for ( Object listener : listeners.getListeners() )
			( ( IPropertyChangeListener )listener ).propertyChange( event );
	}

	/*
	 * @see org.eclipse.jface.preference.IPreferenceStore#getBoolean(java.lang.String)
	 */
	@Override
	public boolean getBoolean( String name )
	{
		String sessionValue = props.getProperty( name );
		if ( sessionValue != null )
			return Boolean.valueOf( sessionValue ).booleanValue();
		return globalPrefs.getBoolean( name );
	}

	/*
	 * @see org.eclipse.jface.preference.IPreferenceStore#getDefaultBoolean(java.lang.String)
	 */
	@Override
	public boolean getDefaultBoolean( String name )
	{
		// For a known key the global current value serves as the default; only unknown keys use
		// globalPrefs' defaults. Session values are not consulted.
		return contains( name ) ? globalPrefs.getBoolean( name ) : globalPrefs.getDefaultBoolean( name );
	}

	/*
	 * @see org.eclipse.jface.preference.IPreferenceStore#getDefaultDouble(java.lang.String)
	 */
	@Override
	public double getDefaultDouble( String name )
	{
		return contains( name ) ? globalPrefs.getDouble( name ) : globalPrefs.getDefaultDouble( name );
	}

	/*
	 * @see org.eclipse.jface.preference.IPreferenceStore#getDefaultFloat(java.lang.String)
	 */
	@Override
	public float getDefaultFloat( String name )
	{
		return contains( name ) ? globalPrefs.getFloat( name ) : globalPrefs.getDefaultFloat( name );
	}

	/*
	 * @see org.eclipse.jface.preference.IPreferenceStore#getDefaultInt(java.lang.String)
	 */
	@Override
	public int getDefaultInt( String name )
	{
		return contains( name ) ? globalPrefs.getInt( name ) : globalPrefs.getDefaultInt( name );
	}

	/*
	 * @see org.eclipse.jface.preference.IPreferenceStore#getDefaultLong(java.lang.String)
	 */
	@Override
	public long getDefaultLong( String name )
	{
		return contains( name ) ? globalPrefs.getLong( name ) : globalPrefs.getDefaultLong( name );
	}

	/*
	 * @see org.eclipse.jface.preference.IPreferenceStore#getDefaultString(java.lang.String)
	 */
	@Override
	public String getDefaultString( String name )
	{
		return contains( name ) ? globalPrefs.getString( name ) : globalPrefs.getDefaultString( name );
	}

	/*
	 * @see org.eclipse.jface.preference.IPreferenceStore#getDouble(java.lang.String)
	 */
	@Override
	public double getDouble( String name )
	{
		String value = props.getProperty( name );
		if ( value != null )
		{
			try
			{
				// An unparsable session value, e.g. "abc", falls back to the global value.
				return Double.parseDouble( value );
			}
			catch ( @SuppressWarnings( "unused" ) NumberFormatException e )
			{
				// fall back to the value from the global prefs
			}
		}
		return globalPrefs.getDouble( name );
	}

	/*
	 * @see org.eclipse.jface.preference.IPreferenceStore#getFloat(java.lang.String)
	 */
	@Override
	public float getFloat( String name )
	{
		String value = props.getProperty( name );
		if ( value != null )
		{
			try
			{
				return Float.parseFloat( value );
			}
			catch ( NumberFormatException e )
			{
				// fall back to the value from the global prefs
			}
		}
		return globalPrefs.getFloat( name );
	}

	/*
	 * @see org.eclipse.jface.preference.IPreferenceStore#getInt(java.lang.String)
	 */
	@Override
	public int getInt( String name )
	{
		String value = props.getProperty( name );
		if ( value != null )
		{
			try
			{
				// A value stored by setValue(name, 2.0) is "2.0", which parseInt rejects, so the
				// global int is returned.
				return Integer.parseInt( value );
			}
			catch ( NumberFormatException e )
			{
				// fall back to the value from the global prefs
			}
		}
		return globalPrefs.getInt( name );
	}

	/*
	 * @see org.eclipse.jface.preference.IPreferenceStore#getLong(java.lang.String)
	 */
	@Override
	public long getLong( String name )
	{
		String value = props.getProperty( name );
		if ( value != null )
		{
			try
			{
				return Long.parseLong( value );
			}
			catch ( NumberFormatException e )
			{
				// fall back to the value from the global prefs
			}
		}
		return globalPrefs.getLong( name );
	}

	/*
	 * @see org.eclipse.jface.preference.IPreferenceStore#getString(java.lang.String)
	 */
	@Override
	public String getString( String name )
	{
		String value = props.getProperty( name );
		return value != null ? value : globalPrefs.getString( name );
	}

	/*
	 * @see org.eclipse.jface.preference.IPreferenceStore#isDefault(java.lang.String)
	 */
	@Override
	public boolean isDefault( String name )
	{
		if ( props.containsKey( name ) )
			// a session value is default if it equals the default value of its
			// preference key
			return props.getProperty( name ).equals( PrefKey.fromString( name ).defaultValue() );
		return globalPrefs.isDefault( name );
	}

	/*
	 * @see org.eclipse.jface.preference.IPreferenceStore#needsSaving()
	 */
	@Override
	public boolean needsSaving()
	{
		// Always false: session values are never persisted.
		return false;
	}

	/**
	 * Inserts String value into session preference store. This method assumes
	 * the key is not a key shared with global preferences.
	 * 
	 * @param name The preference key
	 * @param value The String value
	 */
	private void putSessionValue( String name, String value )
	{
		// Unlike setSessionValue, no change event is fired.
		props.setProperty( name, value );
	}

	/*
	 * @see org.eclipse.jface.preference.IPreferenceStore#putValue(java.lang.String,
	 * java.lang.String)
	 */
	@Override
	public void putValue( String name, String value )
	{
		// Only current session keys are written in memory; anything else, including a key removed
		// by setToDefault, goes to globalPrefs.
		if ( props.containsKey( name ) )
			putSessionValue( name, value );
		else
			globalPrefs.putValue( name, value );
	}

	/*
	 * @see
	 * org.eclipse.jface.preference.IPreferenceStore#removePropertyChangeListener(org
	 * .eclipse.jface.util.IPropertyChangeListener)
	 */
	@Override
	public void removePropertyChangeListener( IPropertyChangeListener listener )
	{
		synchronized ( listeners )
		{
			boolean wasNotEmpty = !listeners.isEmpty();
			listeners.remove( listener );
			if ( wasNotEmpty && listeners.isEmpty() )
			{
				// we've transitioned from non-empty to empty, so stop listening
				// for changed values in preferences
				globalPrefs.removePropertyChangeListener( onProperty );
			}
		}
	}

	/*
	 * @see org.eclipse.jface.preference.IPreferenceStore#setDefault(java.lang.String, boolean)
	 */
	@Override
	public void setDefault( String name, boolean value )
	{
		// if override is set, we can't update the default
		if ( props.containsKey( name ) )
			globalPrefs.setValue( name, value );
		else
			globalPrefs.setDefault( name, value );
	}

	/*
	 * @see org.eclipse.jface.preference.IPreferenceStore#setDefault(java.lang.String, double)
	 */
	@Override
	public void setDefault( String name, double value )
	{
		// if override is set, we can't update the default
		if ( props.containsKey( name ) )
			globalPrefs.setValue( name, value );
		else
			globalPrefs.setDefault( name, value );
	}

	/*
	 * @see org.eclipse.jface.preference.IPreferenceStore#setDefault(java.lang.String, float)
	 */
	@Override
	public void setDefault( String name, float value )
	{
		// if override is set, we can't update the default
		if ( props.containsKey( name ) )
			globalPrefs.setValue( name, value );
		else
			globalPrefs.setDefault( name, value );
	}

	/*
	 * @see org.eclipse.jface.preference.IPreferenceStore#setDefault(java.lang.String, int)
	 */
	@Override
	public void setDefault( String name, int value )
	{
		// if override is set, we can't update the default
		if ( props.containsKey( name ) )
			globalPrefs.setValue( name, value );
		else
			globalPrefs.setDefault( name, value );
	}

	/*
	 * @see org.eclipse.jface.preference.IPreferenceStore#setDefault(java.lang.String, long)
	 */
	@Override
	public void setDefault( String name, long value )
	{
		// if override is set, we can't update the default
		if ( props.containsKey( name ) )
			globalPrefs.setValue( name, value );
		else
			globalPrefs.setDefault( name, value );
	}

	/*
	 * @see org.eclipse.jface.preference.IPreferenceStore#setDefault(java.lang.String, java.lang.String)
	 */
	@Override
	public void setDefault( String name, String value )
	{
		// if override is set, we can't update the default
		if ( props.containsKey( name ) )
			globalPrefs.setValue( name, value );
		else
			globalPrefs.setDefault( name, value );
	}

	/**
	 * Inserts String value into session preference store, firing a
	 * {@code PropertyChangeEvent} if necessary. This method assumes the key is
	 * not a key shared with global preferences.
	 * 
	 * @param name The preference key
	 * @param value The String value
	 */
	private void setSessionValue( String name, String value )
	{
		// Old and new values are both read through getString, so storing an equal value, e.g. "5"
		// over "5", fires nothing.
		String oldValue = getString( name );
		props.setProperty( name, value );
		String newValue = getString( name );
		if ( !ObjectUtil.areEqual( oldValue, newValue ) )
			firePropertyChangeEvent( name, oldValue, newValue );
	}

	/*
	 * @see org.eclipse.jface.preference.IPreferenceStore#setToDefault(java.lang.String)
	 */
	@Override
	public void setToDefault( String name )
	{
		if ( props.containsKey( name ) )
		{
			String oldValue = getString( name );
			// After removal the key stops being a session key: later setValue calls write to
			// globalPrefs.
			props.remove( name );
			String newValue = getString( name );
			if ( !ObjectUtil.areEqual( oldValue, newValue ) )
				firePropertyChangeEvent( name, oldValue, newValue );
		}
		else
		{
			globalPrefs.setToDefault( name );
		}
	}

	/*
	 * @see org.eclipse.jface.preference.IPreferenceStore#setValue(java.lang.String, boolean)
	 */
	@Override
	public void setValue( String name, boolean value )
	{
		// Boolean.toString yields "true" or "false", which getBoolean reads back.
		if ( props.containsKey( name ) )
			setSessionValue( name, Boolean.toString( value ) );
		else
			globalPrefs.setValue( name, value );
	}

	/*
	 * @see org.eclipse.jface.preference.IPreferenceStore#setValue(java.lang.String, double)
	 */
	@Override
	public void setValue( String name, double value )
	{
		if ( props.containsKey( name ) )
			setSessionValue( name, Double.toString( value ) );
		else
			globalPrefs.setValue( name, value );
	}

	/*
	 * @see org.eclipse.jface.preference.IPreferenceStore#setValue(java.lang.String, float)
	 */
	@Override
	public void setValue( String name, float value )
	{
		if ( props.containsKey( name ) )
			setSessionValue( name, Float.toString( value ) );
		else
			globalPrefs.setValue( name, value );
	}

	/*
	 * @see org.eclipse.jface.preference.IPreferenceStore#setValue(java.lang.String, int)
	 */
	@Override
	public void setValue( String name, int value )
	{
		if ( props.containsKey( name ) )
			setSessionValue( name, Integer.toString( value ) );
		else
			globalPrefs.setValue( name, value );
	}

	/*
	 * @see org.eclipse.jface.preference.IPreferenceStore#setValue(java.lang.String, long)
	 */
	@Override
	public void setValue( String name, long value )
	{
		if ( props.containsKey( name ) )
			setSessionValue( name, Long.toString( value ) );
		else
			globalPrefs.setValue( name, value );
	}

	/*
	 * @see org.eclipse.jface.preference.IPreferenceStore#setValue(java.lang.String, java.lang.String)
	 */
	@Override
	public void setValue( String name, String value )
	{
		// Properties rejects null, so a null value for a session key throws NullPointerException.
		if ( props.containsKey( name ) )
			setSessionValue( name, value );
		else
			globalPrefs.setValue( name, value );
	}
}
