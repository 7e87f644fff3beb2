package com.garmedor;

import com.norvabex.ClassUtil;
import com.norvabex.StringUtil;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Base64;

public class AddonVerifier {

    /**
     * Creates the signature object to verify the license/addon key.
     *
     * @param ksClass Class to use as base name for the keystore file.
     * @param ksPwd Keystore passwod
     * @param keyAlias Alias of the key/certificate in the keysotre
     * @param keyPwd Key/certificate passwod
     * @param sign <code>true</code> to create a instance for signing,
     * <code>false</code> to prepare for signature verifying
     * @return Signature object ready do use
     * @throws AddonException Any problem with JCA
     */
    public static Signature createSignature(Class<?> ksClass, char[] ksPwd, String keyAlias, char[] keyPwd, boolean sign) throws AddonException {
        Signature signature = newUninitializedSignature();
        Key key = loadCryptoKey(ksClass, ksPwd, keyAlias, keyPwd, sign);
        try {
            if (sign) {
                signature.initSign((PrivateKey) key);
            } else {
                signature.initVerify((PublicKey) key);
            }
        } catch (InvalidKeyException ex) {
            throw new AddonException(ex);
        }
        return signature;
    }

    /**
     * Tries the JCA DSA provider order before the default
     * {@code Signature.getInstance(SIGNATURE_ALGORITHM)}.
     */
    static Signature newUninitializedSignature() throws AddonException {
        Provider p = dsaJcaProvider();
        try {
            if (p != null) {
                try {
                    Signature s = Signature.getInstance(SIGNATURE_ALGORITHM, p);
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("JCA Signature: " + SIGNATURE_ALGORITHM + " " + s.getProvider().getName());
                    }
                    return s;
                } catch (NoSuchAlgorithmException ignored) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(SIGNATURE_ALGORITHM + " not in provider " + p.getName(), ignored);
                    }
                }
            }
            Signature s = Signature.getInstance(SIGNATURE_ALGORITHM);
            if (LOG.isDebugEnabled()) {
                LOG.debug("JCA Signature: " + SIGNATURE_ALGORITHM + " " + s.getProvider().getName());
            }
            return s;
        } catch (NoSuchAlgorithmException ex) {
            throw new AddonException(ex);
        }
    }

    private static Provider dsaJcaProvider() {
        Provider p = Security.getProvider("Sun");
        if (p == null) {
            p = Security.getProvider("SUN");
        }
        if (p == null) {
            p = Security.getProvider("BC");
        }
        return p;
    }

    private static Key loadCryptoKey(Class<?> ksClass, char[] ksPwd, String keyAlias, char[] keyPwd, boolean sign) throws AddonException {
        KeyStore keyStore;
        try {
            keyStore = KeyStore.getInstance(KEY_STORE_TYPE);
        } catch (KeyStoreException ex) {
            throw new AddonException(ex);
        }
        InputStream isKeyStore = ksClass.getResourceAsStream(ClassUtil.getSimpleName(ksClass) + ".keystore");
        if (isKeyStore == null) {
            throw new AddonException("Couldn't load .keystore as stream.");
        }
        Key key;
        try {
            keyStore.load(isKeyStore, ksPwd);
            key = null;
        } catch (Exception ex) {
            throw new AddonException(ex);
        }
        try {
            if (sign) {
                key = keyStore.getKey(keyAlias, keyPwd);
            } else {
                key = keyStore.getCertificate(keyAlias).getPublicKey();
            }
        } catch (Exception ex) {
            throw new AddonException(ex);
        }
        if ((sign && !(key instanceof PrivateKey)) || (!sign && !(key instanceof PublicKey))) {
            throw new AddonException();
        }
        return key;
    }

    /**
     * Removes non-base64 characters (dashes and the like) from the license payload.
     */
    static String removeChunkSeparators(String input) {
        StringBuilder output = new StringBuilder(input.length());
        for (int ix = 0; ix < input.length(); ix++) {
            char c = input.charAt(ix);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') //
                || c == '+' || c == '/' || c == '=') {
                output.append(c);
            }
        }
        return output.toString();
    }

    public AddonVerifier(String strAddon) {
        if (StringUtil.isEmpty(strAddon)) {
            throw new IllegalArgumentException("licenseKey");
        }
        this.strAddon = removeChunkSeparators(strAddon).trim();
    }

    private byte[] getLicenseKeyBytes() {
        if (byteAddon == null) {
            try {
                byteAddon = Base64.getDecoder().decode(strAddon.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
            } catch (IllegalArgumentException e) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Base64 decode failed: " + e.getMessage());
                }
                return null;
            }
        }
        return byteAddon;
    }

    /**
     * Verifies the key's signature over the addon's payload.
     * @param addon The addon whose bytes were signed.
     * @return <code>false</code> also when the key isn't valid Base64.
     * @see #SIGNATURE_ALGORITHM
     */
    public boolean verify(Addon addon) throws AddonException {
        byte[] licKeyBytes = getLicenseKeyBytes();
        if (licKeyBytes == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("License verification: no signature bytes (Base64 parse)");
            }
            return false;
        }

        Signature sig = createSignature(AddonVerifier.class, KEY_STORE_PWD, KEY_ALIAS, KEY_PWD, false);
        byte[] licDataBytes = addon.toBytes();
        if (LOG.isDebugEnabled()) {
            LOG.debug("License verify: payload=" + new String(licDataBytes, java.nio.charset.StandardCharsets.UTF_8)
                    + " (UTF-8 len=" + licDataBytes.length + ")");
        }
        try {
            sig.update(licDataBytes);
            boolean ok = sig.verify(licKeyBytes);
            if (LOG.isDebugEnabled()) {
                LOG.debug("License verify: signature=" + ok);
            }
            return ok;
        } catch (SignatureException ex) {
            throw new AddonException(ex);
        }
    }

    /**
     * Decoded signature bytes, built lazily from the Base64 input.
     */
    private byte[] byteAddon;

    /**
     * License key with non-Base64 characters removed.
     */
    private final String strAddon;

    /**
     * JCA algorithm for the public-key verification of the license payload signature.
     */
    public static final String SIGNATURE_ALGORITHM = "SHA1withDSA";

    public static final String KEY_STORE_TYPE = "JKS";

    /**
     * Alias of the certificate in the keystore.
     */
    private static final String KEY_ALIAS = "PublicGarmeDorCertificate";

    /**
     * The keypassword for the keystore.
     */
    private static final char[] KEY_PWD = null;

    /**
     * The keystore password.
     */
    private static final char[] KEY_STORE_PWD = "087ee368-372e-11dc-8314-0800200c9a66".toCharArray();


    /**
     * Separates the chunks of the addon key.
     */
    public static final char CHUNK_SEPARATOR = '-';

    public static final int CHUNK_MAX_LENGTH = 8;

    private static final Logger LOG = LoggerFactory.getLogger(AddonVerifier.class);

}
