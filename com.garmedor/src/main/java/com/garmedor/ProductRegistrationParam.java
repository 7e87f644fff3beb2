/*
 * One named registration field with a type, required and explicit flags, a value, and
 * property-change listeners. setValue converts values for the Boolean type and notifies listeners
 * only when the value actually changes. The display name is looked up lazily from the
 * constructed-key UI bundle, falling back to the raw name. Listeners and the display name are
 * transient, so they are rebuilt after deserialization.
 */
package com.garmedor;

import com.garmedor.ui.UIMsg;
import com.norvabex.ClassUtil;
import com.norvabex.ObjectUtil;
import com.norvabex.StringUtil;
import com.norvabex.util.IPropertyChangeNotifier;

import java.io.Serializable;
import java.util.MissingResourceException;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

public class ProductRegistrationParam implements Cloneable, IPropertyChangeNotifier, Serializable
{
	public static final String BOOLEAN = "Boolean";
	private static final IPropertyChangeListener[] NO_LISTENERS = {};
	private static final long serialVersionUID = 5435480949606867749L;
	public static final String STRING = "String";
	public static final String TEXT = "Text";
	
	public static final String VALUE = "value";
	
	
	private transient String displayName;
	private final boolean explicit;
	/**
	 * Copy-on-write array: add and remove always allocate a new array, so the shared empty
	 * NO_LISTENERS array is never written to.
	 */
	private transient IPropertyChangeListener[] listeners;
	private final String name;
	private final boolean required;
	/**
	 * Compared against BOOLEAN in setValue to decide whether values are converted.
	 */
	private String type = "";
	
	private Object value;
	
	
	public ProductRegistrationParam(String name, String type, boolean required, boolean explicit)
	{
		this.name = name;
		this.type = type;
		this.required = required;
		this.explicit = explicit;
	}
	
	
	@Override
	public void addPropertyChangeListener(IPropertyChangeListener newListener)
	{
		if (newListener == null)
			throw new IllegalArgumentException("listener");
		
		if (listeners != null)
		{
			for (IPropertyChangeListener listener : listeners)
			{
				// A listener already present by equals is not added a second time.
				if (listener.equals(newListener))
					return;
			}
		}
		else
			listeners = NO_LISTENERS;
		
		IPropertyChangeListener[] newListeners = new IPropertyChangeListener[listeners.length + 1];
		System.arraycopy(listeners, 0, newListeners, 0, listeners.length);
		newListeners[listeners.length] = newListener;
		listeners = newListeners;
	}
	
	
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		ProductRegistrationParam clone = (ProductRegistrationParam)super.clone();
		// The clone shares the value object but starts with no listeners, so it does not notify
		// the original's listeners.
		clone.listeners = null;
		return clone;
	}
	
	
	protected void firePropertyChange(String property, Object oldValue, Object newValue)
	{
		// Dispatch works on a local reference, so a listener that adds or removes listeners during
		// the event changes only later events.
		IPropertyChangeListener[] listeners = this.listeners;

		if (listeners != null)
		{
			PropertyChangeEvent event = new PropertyChangeEvent(this, property, oldValue, newValue);
			
			for (IPropertyChangeListener listener : listeners)
				listener.propertyChange(event);
		}
	}
	
	
	public String getDisplayName()
	{
		if (StringUtil.isEmpty(displayName))
		{
			try
			{
				// The key is the simple class name from ClassUtil, an underscore, and the name; a
				// parameter named email on class X looks up X_email.
				displayName = UIMsg.constructedKeyBundle().getString(ClassUtil.getSimpleName(getClass()) + '_' + name);
			}
			catch (MissingResourceException ex)
			{
				
			}
		}
		// A missing key leaves nothing cached, so the lookup is retried on each call and the raw
		// name is returned meanwhile.
		return StringUtil.isEmpty(displayName) ? name : displayName;
	}


	public final String getName()
	{
		return name;
	}


	public final String getType()
	{
		return type;
	}


	public Object getValue()
	{
		return value;
	}
	
	
	public String getValueAsString()
	{
		return value != null ? value.toString() : "";
	}
	
	
	public final boolean isExplicit()
	{
		return explicit;
	}
	
	
	public final boolean isRequired()
	{
		return required;
	}
	
	
	public boolean isValid()
	{
    	if (isRequired())
    	{
    		Object value = getValue();
    		// For a required parameter, null and an empty String both count as missing; other
    		// value types count as present.
    		if (value == null || (value instanceof String && StringUtil.isEmpty((String)value)))
    			return false;
    	}
    	
        return true;
	}
	
	
	@Override
	public void removePropertyChangeListener(IPropertyChangeListener listener)
	{
		if (listener == null)
			throw new IllegalArgumentException("listener");
		
		if (listeners != null)
		{
			for (int listenerIx = 0; listenerIx < listeners.length; ++listenerIx)
			{
				if (listener.equals(listeners[listenerIx]))
				{
					// Removing the last listener goes back to NO_LISTENERS rather than null.
					if (listeners.length == 1)
						listeners = NO_LISTENERS;
					else
					{
						IPropertyChangeListener[] newListeners = new IPropertyChangeListener[listeners.length - 1];
						System.arraycopy(listeners, 0, newListeners, 0, listenerIx);
						// Example: removing index 1 from three listeners copies element 0 first,
						// then element 2 into slot 1.
						System.arraycopy(listeners, listenerIx + 1, newListeners, listenerIx, listeners.length - listenerIx - 1);
						listeners = newListeners;
					}
					return;
				}
			}
		}
	}


	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}
	
	
	public void setValue(Object value)
	{
		if (BOOLEAN.equals(type))
		{
			// For Boolean parameters, null becomes FALSE, and other values go through toString and
			// Boolean.valueOf, so only a case-insensitive "true" gives TRUE.
			if (!(value instanceof Boolean))
				value = value == null ? Boolean.FALSE : Boolean.valueOf(value.toString());
		}
		
		// Listeners receive the stored, converted value, and only when it differs from the old
		// one.
		if (!ObjectUtil.areEqual(this.value, value))
		{
			Object oldValue = this.value;
			this.value = value;
			firePropertyChange(VALUE, oldValue, this.value);
		}
	}
}
