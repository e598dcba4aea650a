/*
 * Chooses a SharedPreferences implementation for a named store from the UUID recorded under
 * 'meta.uuid' in that store's '-types' file. getPreferences reads that UUID through StoreIdentity,
 * and getPreferencesByUuid maps it to a plain or secure store. When no UUID is recorded, or the
 * value isn't recognised, it opens the raw platform file instead. openPreferences builds every
 * platform file name shown here from a base name plus a variant suffix.
 */
package com.zalridex.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import java.util.UUID;

public final class PreferencesFactory {
    /**
     * UUID constants that tag a store's type. emptyUuid is what readStoreUuid reports when no UUID
     * has been recorded.
     */
    protected static final class StoreIdentity {
        public static final UUID emptyUuid = new UUID(0, 0);

        public static final UUID plainUuid = new UUID(-2808233459518062292L, -8621132263833891606L);
        public static final UUID secureUuid = new UUID(-2866522152007874578L, -5509727842120298701L);

        public static UUID readStoreUuid(final Context context, final String preferencesName) {
            final SharedPreferences p = PreferencesFactory.openPreferences(context, preferencesName, "-types");

            // A missing key yields emptyUuid's text. A stored string that isn't a UUID makes
            // UUID.fromString throw IllegalArgumentException.
            final String u = p.getString("meta.uuid", emptyUuid.toString());
            return UUID.fromString(u);
        }
    }

    public static SharedPreferences getActivityPreferences(final Activity a) {
        // Each activity class gets its own store, named by its class name relative to the package.
        final String name = a.getLocalClassName();
        return PreferencesFactory.getPreferences(a, name);
    }

    public static SharedPreferences getDefaultPreferences(final Context c) {
        final String name = c.getPackageName() + "_preferences";
        return PreferencesFactory.getPreferences(c, name);
    }

    static SharedPreferences openPreferences(final Context context, final String preferencesName, final String variant) {
        assert (!TextUtils.isEmpty(preferencesName));

        // MODE_MULTI_PROCESS is passed only from API 11 on. Earlier versions open with mode 0.
        if (Build.VERSION.SDK_INT >= 11) {
            return context.getSharedPreferences(preferencesName + variant, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        }

        return context.getSharedPreferences(preferencesName + variant, 0);
    }

    public static SharedPreferences getPreferencesByUuid(final UUID uuid, final Context c, final String preferencesName) {
        // Only a recorded UUID that matches one of the two known ones selects a wrapper. compareTo
        // returning 0 means the UUIDs are equal.
        if (uuid.compareTo(StoreIdentity.emptyUuid) != 0) {
            if (uuid.compareTo(UuidIdentity.PLAIN_UUID) == 0) {
                return createPlainPreferences(c, preferencesName);
            }

            if (uuid.compareTo(SecurePreferences.secureUuid) == 0) {
                return createSecurePreferences(c, preferencesName);
            }
        }

        // unset or unknown store type: open it as is
        return openPreferences(c, preferencesName, "");
    }

    public static SecurePreferences createSecurePreferences(final Context c, final String preferencesName) {
        return new SecurePreferences(c, preferencesName);
    }

    public static SharedPreferences getPreferences(final Context c, final String preferencesName) {
        final UUID uuid = StoreIdentity.readStoreUuid(c, preferencesName);
        return PreferencesFactory.getPreferencesByUuid(uuid, c, preferencesName);
    }

    private static UuidIdentity createPlainPreferences(final Context c, final String preferencesName) {
        return new UuidIdentity(c, preferencesName);
    }
}
