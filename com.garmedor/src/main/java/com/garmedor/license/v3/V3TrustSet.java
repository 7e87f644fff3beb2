package com.garmedor.license.v3;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The bundled v3 verification keys: kid to Ed25519 {@link PublicKey}, read from
 * {@code v3-license-keys.properties} ({@code <kid>=<base64 raw 32-byte key>} per line).
 * A missing or unreadable key file yields an empty set.
 */
public final class V3TrustSet {
	static final String RESOURCE = "v3-license-keys.properties";

	private V3TrustSet() {
	}

	/** The bundled set, or an empty map when no key file ships or it can't be read. */
	public static Map<Integer, PublicKey> bundled() {
		// A missing resource gives null here rather than an exception; it is handled as "no keys".
		try (InputStream in = V3TrustSet.class.getResourceAsStream(RESOURCE)) {
			if (in == null) {
				return Collections.emptyMap();
			}
			Properties props = new Properties();
			props.load(in);
			Map<Integer, PublicKey> keys = new HashMap<>();
			for (String name : props.stringPropertyNames()) {
				String value = props.getProperty(name).trim();
				if (value.isEmpty()) {
					continue;
				}
				// A kid that isn't an integer or a value that isn't valid Base64 throws
				// IllegalArgumentException, which empties the whole set, not just that entry.
				keys.put(Integer.valueOf(name.trim()), fromRaw(Base64.getDecoder().decode(value)));
			}
			// The map is read-only, so callers cannot add keys to the trust set.
			return Collections.unmodifiableMap(keys);
		} catch (IOException | IllegalArgumentException | java.security.GeneralSecurityException ex) {
			return Collections.emptyMap();
		}
	}

	/** Wraps a raw 32-byte Ed25519 public key via its fixed X.509 SPKI prefix. */
	public static PublicKey fromRaw(byte[] raw) throws java.security.GeneralSecurityException {
		// Only the exact raw length fits after the fixed 12-byte prefix, giving a 44-byte SPKI
		// encoding.
		if (raw == null || raw.length != 32) {
			throw new java.security.GeneralSecurityException("an Ed25519 public key is 32 bytes");
		}
		byte[] spki = new byte[ED25519_SPKI_PREFIX.length + raw.length];
		System.arraycopy(ED25519_SPKI_PREFIX, 0, spki, 0, ED25519_SPKI_PREFIX.length);
		System.arraycopy(raw, 0, spki, ED25519_SPKI_PREFIX.length, raw.length);
		return java.security.KeyFactory.getInstance("Ed25519").generatePublic(
				new java.security.spec.X509EncodedKeySpec(spki));
	}

	/** SubjectPublicKeyInfo prefix for Ed25519 (OID 1.3.101.112). */
	private static final byte[] ED25519_SPKI_PREFIX = {
			0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00 };
}
