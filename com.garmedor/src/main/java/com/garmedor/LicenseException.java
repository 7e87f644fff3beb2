/*
 * Exception for license failures whose message is a resource key. getLocalizedMessage resolves
 * that key against a bundle, trying class-name prefixes from the runtime class upward, and falls
 * back to a generic invalid-license text.
 */
package com.garmedor;

import com.garmedor.ui.UIMsg;
import com.norvabex.ClassUtil;
import com.norvabex.StringUtil;

import java.util.MissingResourceException;

public class LicenseException extends Exception
{
	private static final long serialVersionUID = 2551634887181873349L;
	
	public LicenseException()
	{
		super();
	}
	
	public LicenseException(final String messageKey)
	{
		super(messageKey);
	}
	
	public LicenseException(final String messageKey, final Throwable cause)
	{
		super(messageKey, cause);
	}
	
	public LicenseException(final Throwable cause)
	{
		super(cause);
	}
	
	@Override
	public String getLocalizedMessage()
	{
		final String key = getMessage();
		if (!StringUtil.isEmpty(key))
		{
			// Walks from the runtime class up to Object, so a subclass entry wins: key "expired"
			// on a subclass X tries "X_expired", then "LicenseException_expired", and so on.
			for (Class _class = this.getClass(); _class != null; _class = _class.getSuperclass())
			{
				final String prefix = ClassUtil.getSimpleName(_class);
				String message;
				
				try
				{
					message = UIMsg.constructedKeyBundle().getString(
						(StringUtil.isEmpty(prefix) ? "" : prefix + '_') + key);
				}
				catch (final MissingResourceException mre)
				{
					// A missing entry is not an error; the next class up is tried.
					message = null;
				}
				
				if (!StringUtil.isEmpty(message))
					return message;
			}
		}
		
		// Reached when the message is null or empty, or no class prefix yields a non-empty entry.
		return UIMsg.LicenseException_licInvalid;
	}
}
