package com.garmedor;

/**
 * Indicates that license has expired.
 */
public class ExpiredLicenseException extends LicenseException
{
    /**
     * Contains license expiration message key.
     */
    private static final String MESSAGE_KEY = "licExpired"; //$NON-NLS-1$

    /**
     * Serialization version.
     */
    private static final long serialVersionUID = 6786545268664346471L;

    /**
     * Constructs {@code ExpiredLicenseException} object.
     */
    public ExpiredLicenseException()
    {
        // Uses the "licExpired" key as the message key.
        this( MESSAGE_KEY );
    }

    /**
     * Constructs {@code ExpiredLicenseException} object.
     *
     * @param messageKey
     *            usually the localized message key, but could be also just a new
     *            message string.
     */
    public ExpiredLicenseException( final String messageKey )
    {
        super( messageKey );
    }

    /**
     * Constructs {@code ExpiredLicenseException} object.
     *
     * @param messageKey
     *            usually the localized message key, but could be also just a new
     *            message string.
     * @param cause
     *            cause of this exception.
     */
    public ExpiredLicenseException( final String messageKey,
                                    final Throwable cause )
    {
        super( messageKey, cause );
    }

    /**
     * Constructs {@code ExpiredLicenseException} object.
     *
     * @param cause
     *            cause of this exception.
     */
    public ExpiredLicenseException( final Throwable cause )
    {
        // Same default key as the no-argument constructor, with the cause kept.
        this( MESSAGE_KEY, cause );
    }
}
