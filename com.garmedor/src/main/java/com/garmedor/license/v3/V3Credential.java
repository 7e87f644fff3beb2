package com.garmedor.license.v3;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;

/**
 * Verifies V3 license credentials: a Base64 encoded 24-byte payload followed
 * by a 64-byte Ed25519 signature over
 * {@code "norvabex.license.v" + payloadVersion + 0x00 + payload}, made with
 * the trusted key named by the key id byte.
 */
public final class V3Credential {

    public static final int PAYLOAD_LENGTH = 24;
    public static final int SIGNATURE_LENGTH = 64;
    public static final int CREDENTIAL_LENGTH = PAYLOAD_LENGTH + SIGNATURE_LENGTH;

    public static final int PAYLOAD_VERSION = 3;
    public static final int PRODUCT_GARMEDOR_CLASSIC = 6;

    /** The domain tag of payload version 3. */
    static final String DOMAIN_TAG = "norvabex.license.v3";

    /** Verification statuses. */
    public enum Status {
        VALID,
        MALFORMED,
        WRONG_PRODUCT,
        UNKNOWN_KEY,
        INVALID_SIGNATURE,
        UNSUPPORTED_ERA
    }

    /** Edition names by byte 3. */
    private static final String[] EDITIONS = {"Standard", "Pro", "Oro", "Free"};

    /** License type names by byte 4. */
    private static final String[] TYPES = {"Personal", "Commercial"};

    /** License target names by byte 5. */
    private static final String[] TARGETS = {"Individual", "Site", "Enterprise"};

    /** OS names by byte 6. */
    private static final String[] OSES = {"Mac", "Windows", "Linux", "All"};

    /** Claims decoded from a credential whose signature verified. */
    public static final class Claims {
        public final int payloadVersion;
        /** Id of the trusted key that verified the signature. */
        public final int keyId;
        public final String edition;
        public final String licenseType;
        public final String licenseTarget;
        public final String licenseOS;
        public final int activationLimit;
        public final long licenseId;
        public final long accountId;
        /** Issue date as an unsigned epoch day. */
        public final long issuedAtEpochDay;

        Claims(int payloadVersion, int keyId, String edition, String licenseType, String licenseTarget,
               String licenseOS, int activationLimit, long licenseId, long accountId, long issuedAtEpochDay) {
            this.payloadVersion = payloadVersion;
            this.keyId = keyId;
            this.edition = edition;
            this.licenseType = licenseType;
            this.licenseTarget = licenseTarget;
            this.licenseOS = licenseOS;
            this.activationLimit = activationLimit;
            this.licenseId = licenseId;
            this.accountId = accountId;
            this.issuedAtEpochDay = issuedAtEpochDay;
        }

        /** True when the credential's OS classification covers the running platform. */
        public boolean coversPlatform(String platformOs) {
            return "All".equals(licenseOS) || licenseOS.equals(platformOs);
        }
    }

    /** Outcome of {@link #verify}; {@link #claims} is non-null only when {@link #status} is {@link Status#VALID}. */
    public static final class Result {
        public final Status status;
        public final Claims claims;

        Result(Status status, Claims claims) {
            this.status = status;
            this.claims = claims;
        }

        public boolean isValid() {
            return status == Status.VALID;
        }
    }

    private V3Credential() {
    }

    public static Result verify(String token, Map<Integer, PublicKey> trustSet) {
        if (token == null) {
            return new Result(Status.MALFORMED, null);
        }
        byte[] bytes;
        try {
            // Only surrounding whitespace is tolerated; padding and alphabet errors make the
            // credential MALFORMED.
            bytes = Base64.getDecoder().decode(token.trim());
        } catch (IllegalArgumentException malformed) {
            return new Result(Status.MALFORMED, null);
        }
        return verify(bytes, trustSet);
    }

    public static Result verify(byte[] credential, Map<Integer, PublicKey> trustSet) {
        if (credential == null || credential.length != CREDENTIAL_LENGTH) {
            return new Result(Status.MALFORMED, null);
        }
        ByteBuffer bits = ByteBuffer.wrap(credential);
        // Every header byte is masked to 0..255, so the registry-index checks below only need an
        // upper bound.
        int version = bits.get(0) & 0xFF;
        int keyId = bits.get(1) & 0xFF;
        int product = bits.get(2) & 0xFF;
        int edition = bits.get(3) & 0xFF;
        int type = bits.get(4) & 0xFF;
        int target = bits.get(5) & 0xFF;
        int os = bits.get(6) & 0xFF;

        // Checked before the signature, so an out-of-range byte can never index past a registry
        // array when the claims are built.
        if (edition >= EDITIONS.length || type >= TYPES.length
                || target >= TARGETS.length || os >= OSES.length) {
            return new Result(Status.MALFORMED, null);
        }
        if (product != PRODUCT_GARMEDOR_CLASSIC) {
            return new Result(Status.WRONG_PRODUCT, null);
        }

        PublicKey key = trustSet.get(keyId);
        if (key == null) {
            return new Result(Status.UNKNOWN_KEY, null);
        }

        // The tag uses the version byte from the credential itself, so a signature made for
        // another version's tag cannot be replayed under version 3.
        String domain = "norvabex.license.v" + version;
        byte[] domainBytes = domain.getBytes(StandardCharsets.US_ASCII);
        // For version 3 the tag is 19 bytes, giving 19 + 1 + 24 = 44 signed bytes.
        byte[] signedMessage = new byte[domainBytes.length + 1 + PAYLOAD_LENGTH];
        System.arraycopy(domainBytes, 0, signedMessage, 0, domainBytes.length);
        // signedMessage[domainBytes.length] stays 0x00: the required separator
        System.arraycopy(credential, 0, signedMessage, domainBytes.length + 1, PAYLOAD_LENGTH);

        byte[] signature = new byte[SIGNATURE_LENGTH];
        System.arraycopy(credential, PAYLOAD_LENGTH, signature, 0, SIGNATURE_LENGTH);
        try {
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(key);
            verifier.update(signedMessage);
            if (!verifier.verify(signature)) {
                return new Result(Status.INVALID_SIGNATURE, null);
            }
        } catch (GeneralSecurityException | RuntimeException unverifiable) {
            return new Result(Status.INVALID_SIGNATURE, null);
        }

        // The payload version is checked only after the signature verified.
        if (version != PAYLOAD_VERSION) {
            return new Result(Status.UNSUPPORTED_ERA, null);
        }
        return new Result(Status.VALID, new Claims(
            version,
            keyId,
            EDITIONS[edition],
            TYPES[type],
            TARGETS[target],
            OSES[os],
            bits.get(7) & 0xFF,
            bits.getInt(8) & 0xFFFFFFFFL,
            bits.getInt(12) & 0xFFFFFFFFL,
            bits.getInt(16) & 0xFFFFFFFFL));
    }

    /** The running platform, named as in the OS registry. */
    public static String runningPlatform() {
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        // "mac" is tested before "win", so a name containing "darwin" maps to Mac and not Windows.
        if (name.contains("mac")) {
            return "Mac";
        }
        if (name.contains("win")) {
            return "Windows";
        }
        // Any other OS, or a missing property, is treated as Linux.
        return "Linux";
    }
}
