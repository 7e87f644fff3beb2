/*
 * Checked exception for registration failures. Its localized text comes from a bundle key built
 * from the class's simple name and the message, walking up the superclass chain and falling back
 * to a generic invalid-license text.
 */
package com.garmedor;

import com.garmedor.ui.UIMessages;
import com.norvabex.ClassHelper;
import com.norvabex.StringHelper;

import java.util.MissingResourceException;

public class ProductRegistrationException extends Exception {
	private static final long serialVersionUID = 2551634887181873349L;

	public ProductRegistrationException() {
		super();
	}

	public ProductRegistrationException(final String message) {
		super(message);
	}

	public ProductRegistrationException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public ProductRegistrationException(final Throwable cause) {
		super(cause);
	}

	@Override
	public String getLocalizedMessage() {
		final String message = getMessage();
		if (!StringHelper.isEmpty(message)) {
			Class clazz = getClass();
			String result;
			// For the message "x" on this class, the keys tried are
			// "ProductRegistrationException_x", then "Exception_x", "Throwable_x" and "Object_x",
			// stopping at the first non-empty text.
			while (clazz != null) {
				final String constantPrefix = ClassHelper.getSimpleName(clazz);
				try {
					result = UIMessages
							.getBundleForConstructedKeys()
							.getString(
									(StringHelper.isEmpty(constantPrefix) ? ""
											: constantPrefix + '_') + message);
				} catch (final MissingResourceException e) {
					// A missing key counts as no match, so the loop tries the superclass.
					result = null;
				}
				if (!StringHelper.isEmpty(result)) {
					return result;
				}
				clazz = clazz.getSuperclass();
			}
		}
		// Reached when the message is empty or no key in the chain resolves.
		return UIMessages.ProductRegistrationException_invalidLicense;
	}

}
