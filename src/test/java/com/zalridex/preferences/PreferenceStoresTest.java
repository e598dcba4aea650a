package com.zalridex.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PreferenceStoresTest
{
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aStoreOpensByItsRecordedType()
    {
        assertFalse(PreferencesFactory.getPreferences(context, "plain") instanceof VersionedPreferences);
        PreferencesFactory.getPreferencesByUuid(UuidIdentity.DEVICE_UUID, context, "plain");
        assertTrue(PreferencesFactory.getPreferences(context, "plain") instanceof UuidIdentity);
        PreferencesFactory.createSecurePreferences(context, "secure");
        assertTrue(PreferencesFactory.getPreferences(context, "secure") instanceof SecurePreferences);
    }

    @Test
    public void aPlainStoresValuesMoveIntoASecureStoreEncrypted()
    {
        final SharedPreferences plain = PreferencesFactory.getPreferencesByUuid(UuidIdentity.DEVICE_UUID, context, "moving");
        plain.edit().putString("name", "Noel").putInt("count", 4).putBoolean("lit", true).commit();

        final SharedPreferences secure = PreferencesFactory.createSecurePreferences(context, "moving");
        assertEquals("Noel", secure.getString("name", null));
        assertEquals(4, secure.getInt("count", 0));
        assertTrue(secure.getBoolean("lit", false));

        final String raw = context.getSharedPreferences("moving", Context.MODE_PRIVATE).getAll().toString();
        assertFalse(raw, raw.contains("Noel"));
        assertFalse(raw, raw.contains("name"));
        assertTrue(PreferencesFactory.getPreferences(context, "moving") instanceof SecurePreferences);
    }
}
