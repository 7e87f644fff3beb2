/*
 * Checks a license key string against license data. The key is joined from its chunks and
 * Base64-decoded into signature bytes, the data is Java-serialized, and a SHA1withDSA signature
 * set up from a certificate in a keystore beside this class verifies one against the other.
 * Decoded bytes and the Signature are created on first use and cached per instance. The static
 * helpers can load either a private key for signing or a public key for verifying, so the same
 * code serves both directions.
 */
package com.garmedor;

import com.norvabex.ClassUtil;
import com.norvabex.StringUtil;
import com.norvabex.io.StreamUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import net.iharder.Base64;

public class LicenseKeyVerifier
{
	/**
	 * Loads a JKS keystore found as a resource named after the loader class's simple name plus
	 * ".keystore", and returns the private key under the alias when sign is true, otherwise the
	 * public key of the alias's certificate. Checked failures are wrapped in LicenseException.
	 */
	private static Key createKey(final Class ksLoader, final char[] ksPwd, final String keyAlias, final char[] keyPwd, final boolean sign) throws LicenseException
	{
		KeyStore keyStore;
		try
		{
			keyStore = KeyStore.getInstance("JKS");
		}
		catch (final KeyStoreException ex)
		{
			throw new LicenseException(ex);
		}
		
		final InputStream
			isKeyStore = ksLoader.getResourceAsStream(ClassUtil.getSimpleName(ksLoader) + ".keystore");
		if (isKeyStore == null)
			throw new LicenseException("Couldn't load .keystore as stream.");
		
		// One variable collects any of the load failures so that a single throw wraps them.
		Exception exception = null;
		try
		{
			keyStore.load(isKeyStore, ksPwd);
		}
		catch (final CertificateException ex)
		{
			exception = ex;
		}
		catch (final IOException ex)
		{
			exception = ex;
		}
		catch (final NoSuchAlgorithmException ex)
		{
			exception = ex;
		}
		
		if (exception != null)
			throw new LicenseException(exception);
		
		Key key = null;
		try
		{
			if (sign)
				key = keyStore.getKey(keyAlias, keyPwd);
			else
				key = keyStore.getCertificate(keyAlias).getPublicKey();
		}
		catch (final KeyStoreException ex)
		{
			exception = ex;
		}
		catch (final NoSuchAlgorithmException ex)
		{
			exception = ex;
		}
		catch (final UnrecoverableKeyException ex)
		{
			exception = ex;
		}
		if (exception != null)
			throw new LicenseException(exception);
		
		// Rejects a key of the wrong kind, such as the null getKey returns for an unknown alias,
		// so the casts in createSignature can't fail.
		if ((sign && !(key instanceof PrivateKey)) ||
			(!sign && !(key instanceof PublicKey)))
		{
			throw new LicenseException();
		}
		
		return key;
	}
	
	/**
	 * Returns a Signature already initialised for signing or verifying, so callers only feed data
	 * with update and then call sign or verify.
	 */
	public static Signature createSignature(final Class ksLoader, final char[] ksPwd, final String keyAlias, final char[] keyPwd, final boolean sign) throws LicenseException
	{
		Signature signature;
		try
		{
			signature = Signature.getInstance(ALGORITHM);
		}
		catch (final NoSuchAlgorithmException ex)
		{
			throw new LicenseException(ex);
		}
		
		final Key key = createKey(ksLoader, ksPwd, keyAlias, keyPwd, sign);
		
		try
		{
			if (sign)
				signature.initSign((PrivateKey)key);
			else
				signature.initVerify((PublicKey)key);
		}
		catch (final InvalidKeyException ex)
		{
			throw new LicenseException(ex);
		}
		
		return signature;
	}
	
	/**
	 * Serializes the license data with standard Java object serialization; the signature covers
	 * exactly these bytes, so any change to the data's serialized form changes what a key verifies
	 * against.
	 */
	public static byte[] getBytes(final Object licData) throws LicenseException
	{
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
			final ObjectOutputStream oos = new ObjectOutputStream(baos);
			try
			{
				oos.writeObject(licData);
			}
			finally
			{
				// Closing flushes the object stream into the byte buffer before toByteArray reads
				// it.
				StreamUtil.closeSilently(oos);
			}
		}
		catch (final IOException ex)
		{
			throw new LicenseException(ex);
		}
		
		return baos.toByteArray();
	}
	
	// Joins the fixed-length chunks, skipping the delimiter character after each one
	private static String unbreakFromChunks(final String input)
	{
		final int inputLength = input.length();
		int inputIx = 0, newInputIx;
		final StringBuffer output = new StringBuffer();
		while (inputIx < inputLength)
		{
			// Takes up to 8 characters, then skips one; e.g. "ABCDEFGH-IJ" yields "ABCDEFGH",
			// jumps to index 9, then appends "IJ", giving "ABCDEFGHIJ". Whatever character sits
			// after each chunk is dropped by position.
			newInputIx = Math.min(inputIx + LicenseKeyVerifier.LICENSE_KEY_CHUNK_LENGTH, inputLength);
			output.append(input.substring(inputIx, newInputIx));
			inputIx = newInputIx + 1;
		}
		
		return output.toString();
	}
	
	public LicenseKeyVerifier(final String licenseKey)
	{
		// Rejects a null or empty key up front; decoding waits until verify.
		if (StringUtil.isEmpty(licenseKey))
			throw new IllegalArgumentException("licenseKey");
		
		this.licenseKey = licenseKey;
	}
	
	private byte[] getLicenseKeyBytes() throws LicenseException
	{
		// Decodes once and caches the bytes; after a decode failure the cache stays null, so a
		// later call tries again.
		if (licKeyBytes == null)
		{
			try
			{
				licKeyBytes = Base64.decode(unbreakFromChunks(licenseKey));
			} catch (java.io.IOException e)
			{
				// The key is not Base64 text: the same invalid key as one that fails verification.
				throw new LicenseException(e);
			}
		}
		
		return licKeyBytes;
	}
	
	private Signature getSignature() throws LicenseException
	{
		// Built on first use for verifying, from the keystore beside this class; the key password
		// is never used on this path because only the certificate is read.
		if (signature == null)
		{
			signature = createSignature(
				LicenseKeyVerifier.class, KEY_STORE_PASSWORD, KEY_ALIAS, KEY_PASSWORD,
				false);
		}
		
		return signature;
	}
	
	/**
	 * Returns true only when the decoded key bytes are a valid signature over the serialized
	 * license data; a null decode returns false, while undecodable keys and signature errors raise
	 * LicenseException.
	 */
	public boolean verify(final ShareItLicenseContent licData) throws LicenseException
	{
		final byte[] licKeyBytes = getLicenseKeyBytes();
		if (licKeyBytes == null)
			return false;
		final Signature signature = getSignature();
		final byte[] licDataBytes = getBytes(licData);
		
		try
		{
			signature.update(licDataBytes);
			// verify resets the cached Signature to its verify-ready state, so a later call can
			// reuse it.
			return signature.verify(licKeyBytes);
		}
		catch (final SignatureException ex)
		{
			throw new LicenseException(ex);
		}
	}
	
	private final String licenseKey;
	private byte[] licKeyBytes;
	private Signature signature;
	
	/**
	 * Has to match the algorithm used when the key was signed through createSignature with sign
	 * set.
	 */
	private static final String ALGORITHM = "SHA1withDSA";
	
	private static final String KEY_ALIAS = "PublicGarmeDorCertificate";
	private static final char[] KEY_PASSWORD = null;
	private static final char[] KEY_STORE_PASSWORD = "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray();
	/**
	 * Character shown between chunks; unbreakFromChunks skips by position, not by this value.
	 */
	public static final char LICENSE_KEY_CHUNK_DELIMITER = '-';
	/**
	 * Characters per chunk of a license key, used by unbreakFromChunks.
	 */
	public static final int LICENSE_KEY_CHUNK_LENGTH = 8;
}
