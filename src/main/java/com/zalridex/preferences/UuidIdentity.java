/*
 * Supplies every VersionedPreferences hook with a pass-through, so the base class's read and write
 * paths receive keys and values unchanged. Storage setup always reports success.
 */
package com.zalridex.preferences;

import android.content.Context;

import java.util.UUID;

/**
 * Pass-through store: keys and values are written exactly as given, with no encryption, under
 * PLAIN_UUID.
 */
public final class UuidIdentity extends VersionedPreferences {

    /**
     * Public, so other code can compare a store's getStoreUuid result against it.
     */
    public static final UUID PLAIN_UUID = PreferencesFactory.StoreIdentity.plainUuid;


    @Override protected final UUID getStoreUuid() { return PLAIN_UUID; }

    @Override protected final boolean initializeStorage(Context context, String prefsFileName) {
        return true; // No initialization required.
    }

    @Override protected final String toStorageKey(String key) { return key; }

    @Override protected final String fromStorageKey(String key) { return key; }

    @Override protected final String encryptValue(String value) { return value; }

    @Override protected final String decryptValue(String value) { return value; }


    /**
     * Protected on a final class, so only code in this package can create instances.
     */
    protected UuidIdentity(Context appContext, String prefsFileName) { super(appContext, prefsFileName); }

}
