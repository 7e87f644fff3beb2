/*
 * Abstract base for a product registration made of named parameters, at most eight, with the
 * license type and expiry date left to subclasses. Validation checks only explicit parameters,
 * either throwing LicenseException or returning false. Cloning also clones every parameter, so a
 * clone can be changed without affecting the original.
 */
package com.garmedor;

import com.norvabex.ObjectUtil;
import com.norvabex.io.HexStringUtil;

import java.io.Serializable;
import java.util.Date;

public abstract class ProductRegistration implements Cloneable, Serializable
{
	public static final String COMPANY = "company";
	public static final String EMAIL = "email";
	public static final String LICENSE_KEY = "licenseKey";
	/**
	 * Whitespace is stripped before hex decoding, so a key pasted with spaces or line breaks
	 * decodes the same.
	 */
	public static final String LICENSE_KEY_WHITESPACE_REGEX = "[ \t\r\n]+";
	public static final String NAME = "name";
	private static final long serialVersionUID = 7930984240774793074L;
	public static final int TRIAL_DAYS = 30;
	
	
	protected static byte[] convertHexStringToByteArray(String hexString)
	{
		return HexStringUtil.convertHexStringToByteArray(hexString.replaceAll(LICENSE_KEY_WHITESPACE_REGEX, ""));
	}
	
	
	/**
	 * Fixed capacity of eight; only the first paramCount entries are used. Passing more than eight
	 * to the constructor makes arraycopy throw IndexOutOfBoundsException.
	 */
	private ProductRegistrationParam[] params = new ProductRegistrationParam[8];
	private int paramCount;
	
	
	protected ProductRegistration()
	{
		
	}
	
	
	public ProductRegistration(ProductRegistrationParam[] params)
	{
		// Only references are copied; the parameter objects are shared with the caller.
		System.arraycopy(params, 0, this.params, 0, params.length);
		this.paramCount = params.length;
	}
	
	
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		ProductRegistration clone = (ProductRegistration)super.clone();
		// The clone's array is sized to paramCount, not eight, and each parameter is cloned, which
		// drops its listeners.
		clone.params = new ProductRegistrationParam[paramCount];
		
		for (int paramIx = 0; paramIx < paramCount; ++paramIx)
		{
			clone.params[paramIx] = (ProductRegistrationParam)params[paramIx].clone();
		}
		
		return clone;
	}
	
	
	public abstract int getLicenseType();
	
	
	public abstract Date getNotAfter();
	
	
	public ProductRegistrationParam getParam(String name)
	{
		for (int paramIndex = 0; paramIndex < paramCount; ++paramIndex)
		{
			ProductRegistrationParam param = params[paramIndex];
			
			if (ObjectUtil.areEqual(param.getName(), name))
				return param;
		}
		
		// An unknown name throws instead of returning null, so callers must use only names the
		// subclass defines.
		throw new IllegalArgumentException();
	}
	
	
	public ProductRegistrationParam[] getParams()
	{
		ProductRegistrationParam[] copy = new ProductRegistrationParam[paramCount];
		System.arraycopy(params, 0, copy, 0, paramCount);
		return copy;
	}
	
	
	public String getParamValueAsString(String name)
	{
		return getParam(name).getValueAsString();
	}


	public boolean isValid()
	{
		try
		{
			return validate(false);
		}
		catch (LicenseException ex)
		{
			return false;
		}
	}
	
	
	public void validate() throws LicenseException
	{
		validate(true);
	}

	
	/**
	 * Only explicit parameters are checked, in order; the first invalid one either throws or
	 * returns false, depending on doThrow.
	 */
	protected boolean validate(boolean doThrow) throws LicenseException
	{
		for (ProductRegistrationParam param : getParams())
		{
			if (param.isExplicit())
			{
				if (!param.isValid())
				{
					if (doThrow)
						throw new LicenseException();

					return false;
				}
			}
		}
		
		return true;
	}
}
