/*
 * Tests the licence rules. A made-up key fails to yield an addon and resolves to the trial edition
 * with its capabilities. A local HTTP server that refuses requests drives the activation client,
 * the status client and the legacy status lookup, and each reports a refusal or an unknown result.
 * The second test changes a shared system property and restores it afterwards.
 */
package com.garmedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmedor.Addon.Edition;
import com.garmedor.internal.registration.LicenseStatusHttp;
import com.garmedor.license.v3.V3ActivationClient;
import com.garmedor.license.v3.V3StatusClient;
import com.sun.net.httpserver.HttpServer;

import java.net.URI;

import org.junit.jupiter.api.Test;

import stub.licence.LicenceServer;

/**
 * The licence rules as the code has them: with no key material shipped, a made-up key fails
 * verification and the edition falls back to the trial's capabilities; the licence server
 * stand-in refuses every request and the clients treat that as no licence.
 */
class LicenceTest {

    @Test
    void madeUpKeyIsRefusedAndTrialRules() {
        // The key string is only a shaped placeholder; addon() must throw AddonException for it,
        // and keyEdition() must give null.
        AddonInfo info = new AddonInfo("MC0CFQCk-Zm9vYmFy-YmF6cXV4-bm9wZQ==-AhQxMjM0");
        assertThrows(AddonException.class, info::addon);
        assertNull(info.keyEdition());

        // With no prior edition, a null key edition, both flags false and a closed gate, the
        // resolution falls to TRIAL, and its source is recorded as TRIAL.
        AddonInfo.Resolution gated = AddonInfo.resolveEdition(null, info.keyEdition(), false, false,
                AddonInfo.Gate.gated(false));
        assertEquals(Edition.TRIAL, gated.edition);
        assertEquals(AddonInfo.Source.TRIAL, gated.source);
        // THREE_WAY runs in the trial but not in FREE, and FOLDER_SYNC is not even offered in
        // FREE.
        assertTrue(Capability.THREE_WAY.isExecutableIn(gated.edition));
        assertFalse(Capability.THREE_WAY.isExecutableIn(Edition.FREE));
        assertFalse(Capability.FOLDER_SYNC.isOfferedIn(Edition.FREE));
    }

    @Test
    void standInRefusalIsHandled() throws Exception {
        // Port 0 lets the system choose a free port, so the base URL reads the real port back from
        // the server's address.
        HttpServer server = LicenceServer.start(0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The status URL is a JVM-wide system property, so its previous value is kept for the
        // finally block to restore.
        String old = System.getProperty(LicenseStatusHttp.STATUS_URL_PROPERTY);
        try {
            V3ActivationClient.Outcome redeem = new V3ActivationClient(URI.create(base + LicenceServer.REDEEM_PATH))
                    .redeem("ABCD-EFGH-IJKL", "user@example.org", "device", "linux", "3.0.9");
            // The refused redemption maps to INVALID_CODE and carries no credential.
            assertEquals(V3ActivationClient.Kind.INVALID_CODE, redeem.kind);
            assertNull(redeem.credential);

            V3StatusClient.Outcome status = new V3StatusClient(URI.create(base + LicenceServer.STATUS_PATH))
                    .check("Y3JlZA==", "device", "3.0.9");
            assertEquals(V3StatusClient.Verdict.UNKNOWN, status.verdict);

            // The legacy lookup takes its URL from the property, not from a constructor; a refusal
            // makes it return null.
            System.setProperty(LicenseStatusHttp.STATUS_URL_PROPERTY, base + LicenceServer.LEGACY_STATUS_PATH);
            assertNull(LicenseStatusHttp.fetchLicenseDisabledState("MC0CFQCk-Zm9vYmFy"));
        } finally {
            // A property that was unset before is cleared rather than set to null, because
            // setProperty rejects null values.
            if (old == null) {
                System.clearProperty(LicenseStatusHttp.STATUS_URL_PROPERTY);
            } else {
                System.setProperty(LicenseStatusHttp.STATUS_URL_PROPERTY, old);
            }
            server.stop(0);
        }
    }
}
