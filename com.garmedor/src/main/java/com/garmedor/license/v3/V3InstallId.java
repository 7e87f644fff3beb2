package com.garmedor.license.v3;

import java.util.UUID;
import java.util.function.Supplier;

/**
 * The GarmeDor 3 install id: the existing device id where there is one, otherwise a random UUID,
 * minted once and kept in the gate store.
 */
public final class V3InstallId {

    /**
     * The id handed out by this process and the store it was made for, so concurrent callers and a
     * failed store write never lead to a second id.
     */
    private static String made;
    /**
     * Compared by identity, so an id made for one store instance is never reused for another.
     */
    private static V3GateStore madeFor;

    private V3InstallId() {
    }

    /** The install id, adopting the existing device id or minting a UUID on the very first call. */
    public static String getOrCreate() {
        // Production path: the device id comes from V3Licensing.
        return getOrCreate(V3Licensing::existingDeviceId);
    }

    /**
     * The adoption core, with the device id supplied so its branches are testable. The supplier runs
     * INSIDE the lock, so only one caller reads the device id at a time.
     */
    static String getOrCreate(final Supplier<String> deviceId) {
        // The store instance is part of the key: a test that points V3Grace at a fresh store must not
        // inherit another store's id.
        final V3GateStore store = V3Grace.store();
        final String id;
        synchronized (V3InstallId.class) {
            final String kept = store.installId();
            // An empty kept id means none has been recorded yet.
            if (!kept.isEmpty()) {
                return kept; // a recorded id is final
            }
            // This process already made an id for this store; it is returned even if the earlier
            // store write failed, so no second id is minted.
            if (madeFor == store) {
                return made;
            }
            final String device = deviceId.get();
            // A null or empty device id falls back to a fresh random UUID.
            id = (device == null || device.isEmpty()) ? UUID.randomUUID().toString() : device;
            made = id; // this id serves this process whether or not the write below survives
            madeFor = store;
        }
        // The write happens outside the lock; if it throws, made still holds the id for later
        // calls.
        store.setInstallId(id);
        return id;
    }

    /** The kept install id WITHOUT minting one — null if none has been kept yet. */
    public static String existing() {
        // Never mints; an empty store value becomes null.
        final String kept = V3Grace.store().installId();
        return kept.isEmpty() ? null : kept;
    }
}
