/*
 * Checks a license key by treating it as a Base64 DSA signature over the Java-serialized license
 * content, verified with a certificate's public key from a JKS keystore loaded from the class's
 * resources. The key text loses its chunk separators and is decoded once and cached, and the
 * verifying Signature is also built once per instance and reused. The static createSignature can
 * instead build a signing Signature from a private key, and getBytes gives the serialized bytes
 * that the signature must cover.
 */
package com.garmedor;

import com.norvabex.ClassHelper;
import com.norvabex.StringHelper;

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

/**
 * Verifies license keys with a public certificate from the bundled keystore.
 */
public class ShareItLicenseKeyVerifier {

  /**
   * This password is read only when a private key is requested; getVerifier asks for a public key,
   * so it is not used there.
   */
  private static final char[] keyPassword = null;
  private static final char[] keyStorePassword =
      "<KEYSTORE_PASSWORD>".toCharArray();
  public static final char LICENSE_KEY_CHUNK_DELIMITER = '-';
  public static final int LICENSE_KEY_CHUNK_LENGTH = 8;

  /**
   * Reads the keystore from a resource named after owner's simple class name plus ".keystore",
   * resolved against owner's class. A missing resource, or any load or lookup failure, becomes a
   * ProductRegistrationException that wraps the cause.
   */
  private static Key loadKey(Class<?> owner, char[] storePassword,
      String keyAlias, char[] pwdAlias, boolean loadPrivateKey)
      throws ProductRegistrationException {
    KeyStore keyStore;
    try {
      keyStore = KeyStore.getInstance("JKS");
    } catch (KeyStoreException e) {
      throw new ProductRegistrationException(e);
    }
    InputStream is =
        owner.getResourceAsStream(ClassHelper.getSimpleName(owner)
            + ".keystore");
    if (is == null)
      throw new ProductRegistrationException();
    boolean ok = false;
    Exception ex = null;
    try {
      keyStore.load(is, storePassword);
      ok = true;
    } catch (CertificateException e) {
      ex = e;
    } catch (IOException e) {
      ex = e;
    } catch (NoSuchAlgorithmException e) {
      ex = e;
    }
    if (!ok)
      throw new ProductRegistrationException(ex);
    ok = false;
    ex = null;
    Key key = null;
    try {
      if (loadPrivateKey)
        key = keyStore.getKey(keyAlias, pwdAlias);
      else
        key = keyStore.getCertificate(keyAlias).getPublicKey();
      ok = true;
    } catch (KeyStoreException e) {
      ex = e;
    } catch (NoSuchAlgorithmException e) {
      ex = e;
    } catch (UnrecoverableKeyException e) {
      ex = e;
    }
    if (!ok)
      throw new ProductRegistrationException(ex);
    // Also rejects a null key, because null fails both instanceof tests, and a key of the wrong
    // kind, so the casts in createSignature hold.
    if (loadPrivateKey && !(key instanceof PrivateKey) || !loadPrivateKey
        && !(key instanceof PublicKey))
      throw new ProductRegistrationException();
    return key;
  }

  public static Signature createSignature(Class<?> owner, char[] storePassword,
      String keyAlias, char[] pwdAlias, boolean loadPrivateKey)
      throws ProductRegistrationException {
    Signature result;
    try {
      result = Signature.getInstance("SHA1withDSA");
    } catch (NoSuchAlgorithmException e) {
      throw new ProductRegistrationException(e);
    }
    Key key = loadKey(owner, storePassword, keyAlias, pwdAlias, loadPrivateKey);
    try {
      if (loadPrivateKey)
        result.initSign((PrivateKey) key);
      else
        result.initVerify((PublicKey) key);
    } catch (InvalidKeyException e) {
      throw new ProductRegistrationException(e);
    }
    return result;
  }

  public static byte[] getBytes(Object object)
      throws ProductRegistrationException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      ObjectOutputStream oos = new ObjectOutputStream(baos);
      try {
        oos.writeObject(object);
      } finally {
        // Closing before toByteArray flushes the stream's buffered bytes into baos; reading baos
        // any earlier could give incomplete data. An object that is not serializable fails here as
        // an IOException.
        oos.close();
      }
    } catch (IOException e) {
      throw new ProductRegistrationException(e);
    }
    return baos.toByteArray();
  }

  // Joins the chunks, skipping the delimiter after each one.
  private static String normalize(String licenseKey) {
    // Example: "ABCDEFGH-IJKL" has length 13; i=0 appends "ABCDEFGH", i=9 appends "IJKL", and i=14
    // ends the loop, giving "ABCDEFGHIJKL".
    int len = licenseKey.length();
    StringBuffer result = new StringBuffer();
    int end;
    for (int i = 0; i < len; i = end + 1) {
      end = Math.min(i + LICENSE_KEY_CHUNK_LENGTH, len);
      result.append(licenseKey.substring(i, end));
    }
    return result.toString();
  }

  private final String licenseKey;
  private byte[] keyBytes;
  private Signature verifier;

  public ShareItLicenseKeyVerifier(String licenseKey) {
    if (StringHelper.isEmpty(licenseKey))
      throw new IllegalArgumentException("licenseKey");
    this.licenseKey = licenseKey;
  }

  private byte[] decodeLicenseKey() {
    // A null decode result is not cached, so the next call decodes again.
    if (keyBytes == null)
      keyBytes = Base64.decode(normalize(licenseKey));
    return keyBytes;
  }

  private Signature getVerifier() throws ProductRegistrationException {
    if (verifier == null)
      verifier =
          createSignature(ShareItLicenseKeyVerifier.class, keyStorePassword,
              "PublicGarmeDorCertificate", keyPassword, false);
    return verifier;
  }

  public boolean verify(ShareItLicenseContent content)
      throws ProductRegistrationException {
    byte[] signature = decodeLicenseKey();
    // Returning here, before getVerifier, means a null decode result never opens the keystore.
    if (signature == null)
      return false;
    Signature verifier = getVerifier();
    byte[] contentBytes = getBytes(content);
    try {
      // Signature.verify resets the object to its state after initVerify, so later calls can reuse
      // the cached verifier.
      verifier.update(contentBytes);
      return verifier.verify(signature);
    } catch (SignatureException e) {
      throw new ProductRegistrationException(e);
    }
  }
}
