/*
 * Checks PreferencesFactory. A store opened by name comes back as the type it was created with. A
 * plain store's values carry into a secure store of the same name and are not readable as plain
 * text in the underlying file. A commit made on a background thread reaches a registered listener
 * once the main looper has run.
 */
package com.zalridex.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreferenceStoresTest
{
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aStoreOpensByItsRecordedType()
    {
        // No type has been recorded for "plain" yet, so it does not open as a
        // VersionedPreferences.
        assertFalse(PreferencesFactory.getPreferences(context, "plain") instanceof VersionedPreferences);
        // Creating the store by PLAIN_UUID records its type, so the next plain open returns a
        // UuidIdentity.
        PreferencesFactory.getPreferencesByUuid(UuidIdentity.PLAIN_UUID, context, "plain");
        assertTrue(PreferencesFactory.getPreferences(context, "plain") instanceof UuidIdentity);
        PreferencesFactory.createSecurePreferences(context, "secure");
        assertTrue(PreferencesFactory.getPreferences(context, "secure") instanceof SecurePreferences);
    }

    @Test
    public void aPlainStoresValuesMoveIntoASecureStoreEncrypted()
    {
        final SharedPreferences plain = PreferencesFactory.getPreferencesByUuid(UuidIdentity.PLAIN_UUID, context, "moving");
        // commit() is synchronous, so the values are stored before the secure store takes them
        // over.
        plain.edit().putString("name", "Noel").putInt("count", 4).putBoolean("lit", true).commit();

        final SharedPreferences secure = PreferencesFactory.createSecurePreferences(context, "moving");
        assertEquals("Noel", secure.getString("name", null));
        assertEquals(4, secure.getInt("count", 0));
        assertTrue(secure.getBoolean("lit", false));

        // Reads the same name through the platform directly: neither the key nor the value may
        // appear in the raw map's text.
        final String raw = context.getSharedPreferences("moving", Context.MODE_PRIVATE).getAll().toString();
        assertFalse(raw, raw.contains("Noel"));
        assertFalse(raw, raw.contains("name"));
        assertTrue(PreferencesFactory.getPreferences(context, "moving") instanceof SecurePreferences);

        // Non-ASCII text survives encryption and decryption unchanged.
        secure.edit().putString("name", "Crème brûlée, Noël").commit();
        assertEquals("Crème brûlée, Noël", secure.getString("name", null));
    }

    @Test
    public void aChangeCommittedOffTheMainThreadReachesTheListener() throws Exception
    {
        final SharedPreferences secure = PreferencesFactory.createSecurePreferences(context, "owned");
        final List<String> heard = new ArrayList<>();
        final SharedPreferences.OnSharedPreferenceChangeListener listener = (preferences, key) -> heard.add(key);
        secure.registerOnSharedPreferenceChangeListener(listener);

        // The commit runs on its own thread; join waits for it, then idle() runs whatever was
        // posted to the main looper, where the key is expected to be heard once.
        final Thread worker = new Thread(() -> secure.edit().putBoolean("offer_toy_train", true).commit());
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("offer_toy_train"), heard);
    }
}
