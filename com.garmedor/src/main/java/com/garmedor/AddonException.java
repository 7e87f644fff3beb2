/*
 * Checked exception for license failures whose message doubles as a resource key, resolved to
 * display text by getLocalizedMessage.
 */
package com.garmedor;

import com.garmedor.ui.UIMsg;
import com.norvabex.ClassUtil;
import com.norvabex.StringUtil;

import java.util.MissingResourceException;

public class AddonException extends Exception
{
	private static final long serialVersionUID = 2551634887181873349L;


	public AddonException(String message, Throwable cause)
	{
		super(message, cause);
	}


	public AddonException(String message)
	{
		super(message);
	}


	public AddonException(Throwable cause)
	{
		super(cause);
	}


	public AddonException()
	{
		super();
	}


	@Override
	public String getLocalizedMessage()
	{
		String  ret = null;
		String  key = getMessage();
		Class<?> clazz = getClass();

		if (!StringUtil.isEmpty(key))
		{
			while (clazz != null)
			{
				// The key is tried as SimpleName_message for the runtime class and then for each
				// superclass, so a subclass entry overrides its parent's; the bare message is used
				// when the simple name is empty.
				String prefix = ClassUtil.getSimpleName(clazz);
				try
				{
					// A missing entry is swallowed and the search moves up the hierarchy.
					ret = UIMsg.constructedKeyBundle().getString(StringUtil.isEmpty(prefix) ? key : prefix + "_" + key);
				} catch (MissingResourceException e)
				{}
				if (!StringUtil.isEmpty(ret))
				{
					break;
				}
				clazz = clazz.getSuperclass();
			}
		}
		if (StringUtil.isEmpty(ret))
		{
			// Used when there is no message or no class in the chain has an entry.
			ret = UIMsg.AddonException_invalidKey;
		}
		return ret;
	}
}
