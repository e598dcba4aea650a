/*
 * Store variant that passes each key through AesCipher.encodeAsciiBase64 and each value through an
 * AesCipher, and tags the store with secureUuid. The cipher's IV and salt are kept in a separate
 * '<name>-sec' file and reused on later runs. The passphrase is built from the package name and
 * the device's ANDROID_ID.
 */
package com.zalridex.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

public final class SecurePreferences extends VersionedPreferences
{
    public static final UUID secureUuid = PreferencesFactory.StoreIdentity.secureUuid;

    /**
     * Assigned inside initializeStorage, which the superclass constructor calls. The field has no
     * initializer, so the subclass part of construction does not overwrite that assignment.
     */
    public AesCipher cipher;

    protected SecurePreferences(final Context context, final String preferencesName)
    {
        super(context, preferencesName);
    }

    @Override
    protected final String toStorageKey(final String key)
    {
        final String finalKey = AesCipher.encodeAsciiBase64(key);

        return finalKey;
    }

    @Override
    protected final UUID getStoreUuid()
    {
        return SecurePreferences.secureUuid;
    }

    @Override
    protected final boolean initializeStorage(final Context context, final String preferencesName)
    {
        final SharedPreferences metaPrefs = PreferencesFactory.openPreferences(context, preferencesName, "-sec");

        final String _initVecKey = AesCipher.encodeAsciiBase64("init-vec"), _initSaltKey = AesCipher.encodeAsciiBase64("init-salt");

        // Both are null on the store's first use.
        final String pastInitVec = metaPrefs.getString(_initVecKey, null),
        pastInitSalt = metaPrefs.getString(_initSaltKey, null);

        final String passphrase = context.getPackageName() + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        this.cipher = new AesCipher(passphrase, pastInitVec, pastInitSalt);

        // Writes back the IV and salt the cipher ended up with, so later instances pass the same
        // values in.
        final Editor e = metaPrefs.edit();
        e.putString(_initVecKey, AesCipher.encodeBase64(this.cipher.iv));
        e.putString(_initSaltKey, AesCipher.encodeBase64(this.cipher.salt));
        e.apply();

        // The result becomes upgradeNeeded in VersionedPreferences.
        return (null != this.cipher && this.cipher.initialized);
    }

    @Override
    protected final boolean isCompatibleUuid(final UUID uuid)
    {
        // When this store is the one being migrated from, its data is copied only into another
        // store with secureUuid.
        return (uuid.compareTo(SecurePreferences.secureUuid) == 0);
    }

    @Override
    protected final String fromStorageKey(final String finalKey)
    {
        final String originalKey = AesCipher.decodeAsciiBase64(finalKey);

        return originalKey;
    }

    @Override
    protected final String encryptValue(final String valueWithoutEnryption)
    {
        final String valueWithEncryption = this.cipher.encrypt(valueWithoutEnryption);

        return valueWithEncryption;
    }

    @Override
    protected final String decryptValue(final String valueWithEncryption)
    {
        final String valueWithoutEnryption = this.cipher.decrypt(valueWithEncryption);

        return valueWithoutEnryption;
    }
}
