package com.garmedor.script;

import com.garmedor.UriInfoUtil;
import com.norvabex.ObjectUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Specifies a URI-info object: a URI with its properties.
 *
 */
public class UriInfo
{
	/** Specifies a URI keys used to build UriInfo objects. */
	public enum Key
	{
		/** Specifies the charset property. */
		CHARSET,
		/** Specifies the explicit mode property. */
		EXPLICIT_MODE,
		/** Specifies the line ending property. */
		LINE_ENDING,
		/** Specifies the locale property. */
		LOCALE,
		/** Specifies the passive mode property. */
		PASSIVE_MODE,
		/** Specifies the password property. */
		PASSWORD,
		/** Specifies the SSH key property. */
		SSH_KEY,
		/** Specifies the SSH passphrase property. */
		SSH_PASSPHRASE,
		/** Specifies the user-dir-is-root property. */
		USER_DIR_IS_ROOT,
		/** Specifies the username property. */
		USERNAME;
	}

	/** Properties of the UriInfo object. */
	private Map<String, String> props;
	/** URI of the UriInfo object. */
	private String uri;

	public UriInfo(String uri)
	{
		this(uri, null);
	}
	/**
	 * Creates an independent UriInfo object and returns the newly created
	 * object.
	 *
	 * @param uri URI of the UriInfo object.
	 * @param props Properties of the object, or <code>null</code> for none.
	 */
	public UriInfo(String uri, Map<String, String> props)
	{
		// Null and empty URIs are rejected, so getUri() never returns either.
		if (uri == null)
			throw new NullPointerException("'uri' cannot be 'null'."); //$NON-NLS-1$

		if (uri.isEmpty())
			throw new IllegalArgumentException("'uri' cannot be empty."); //$NON-NLS-1$

		this.uri = uri;
		// The given map is kept as is, not copied, so later changes by the caller show up in this
		// object.
		this.props = props != null ? props : new HashMap<String, String>(2);
	}

	/**
	 * Indicates whether this UriInfo equals another - this object vs the
	 * specified object.
	 *
	 * @param obj UriInfo object to compare with the current UriInfo object.
	 *
	 * @return A boolean value indicating whether this object equals another
	 * object.
	 */
	@Override
	public boolean equals(Object obj)
	{
		// The keys of both objects are checked, so the comparison is symmetric. hashCode uses
		// only the URI, so equal objects hash the same.
		if (obj instanceof UriInfo)
		{
			UriInfo uriInfo = (UriInfo)obj;
			if (ObjectUtil.areEqual(this.uri, uriInfo.uri))
			{
				boolean equals = true;

				for (String key : this.props.keySet())
					if (!ObjectUtil.areEqual(this.props.get(key), uriInfo.props.get(key)))
					{
						equals = false;
						break;
					}

				if (equals)
					for (String key : uriInfo.props.keySet())
						if (!ObjectUtil.areEqual(this.props.get(key), uriInfo.props.get(key)))
						{
							equals = false;
							break;
						}

				return equals;
			}
		}

		return false;
	}

	@Override
	public int hashCode()
	{
		return this.uri.hashCode();
	}

	/**
	 * Represents the URI leading to the element. This would be the path of
	 * folder, text or image.
	 *
	 * @return The URI leading to the <i>resource</i>.
	 */
	public String getUri()
	{
		return this.uri;
	}

	/**
	 * Returns the property map of the UriInfo object.
	 *
	 * @return Property map of UriInfo object.
	 */
	public Map<String, String> properties()
	{
		return this.props;
	}

	/**
	 * Returns the value of a property given by the <code>key</code>.
	 *
	 * @param key Property key.
	 * @param defValue Default property value.
	 *
	 * @return The value for the specified key, or the default value if it is
	 * non-existent.
	 */
	public Object property(String key, Object defValue)
	{
		if (key == null)
			throw new NullPointerException("'key' cannot be 'null'."); //$NON-NLS-1$

		if (key.isEmpty())
			throw new IllegalArgumentException("'key' cannot be empty."); //$NON-NLS-1$

		// The lock covers only these reads. Writes through properties() bypass it.
		synchronized (this)
		{
			if (this.props.isEmpty())
				return defValue;

			final Object value = this.props.get(key);
			// A key that is present but mapped to null also returns defValue.
			return (value != null ? value : defValue);
		}
	}

	@Override
	public String toString()
	{
		return UriInfoUtil.fromScript(this).toString();
	}
}
