package com.zalridex.preferences;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Implements SharedPreferences over two platform files. The base-name file keeps each value as a
 * string passed through encryptValue. The '-types' file keeps an int type code per storage key,
 * along with 'ver' and 'meta.uuid'. Subclasses supply the key mapping, the value transform, the
 * store UUID and one-time storage setup. The constructor reads the version and runs
 * initializeStorage; when that returns true it moves legacy data in, then records the version and
 * UUID. Reads return the caller's default whenever the recorded type differs from the requested
 * one, and wrapped listeners pass events on only while one of this store's editors is writing.
 */
public abstract class VersionedPreferences implements SharedPreferences
{
    /**
     * Pairs a data editor with a types editor, so each put stages a value and its type code under
     * the same storage key. Nothing persists until apply or commit.
     */
    final class VersionedEditor implements Editor
    {
        private final Editor dataEditor;

        private final Editor typesEditor;

        public VersionedEditor(final Editor data, final Editor types)
        {
            this.dataEditor = data;
            this.typesEditor = types;
        }

        /**
         * The type code is staged before the value. Both stay staged until commitChanges.
         */
        final private boolean putTypedValue(final String finalKey, final String value, final int type)
        {
            final String valueWithEncryption = encryptValue(value);

            typesEditor.putInt(finalKey, type);
            dataEditor.putString(finalKey, valueWithEncryption);

            return true;
        }

        final boolean putValue(final String key, final String value, final int type)
        {
            final String finalKey = toStorageKey(key);

            return putTypedValue(finalKey, value, type);
        }

        /**
         * Writes the types file before the data file. With commit, a failed types write returns
         * false before the data editor is touched. Any exception also yields false, and the
         * finally block still clears the notifying flag.
         */
        final boolean commitChanges(final boolean isApply, final boolean raisingNotifications)
        {
            try
            {
                // Set before writing so the listener wrappers pass on the change events these
                // writes raise.
                if (raisingNotifications) notifying = true;

                if (isApply)
                {
                    typesEditor.apply();
                }
                else if (!typesEditor.commit())
                {
                    return false;
                }

                if (isApply)
                {
                    dataEditor.apply();
                }
                else if(!dataEditor.commit())
                {
                    return false;
                }
            }
            catch(final Exception ex)
            {
                return false;
            }
            finally
            {
                // Off the main thread, Android posts the change events to the main thread, so the
                // flag is reset there, after them.
                if (raisingNotifications && Looper.myLooper() != Looper.getMainLooper())
                {
                    new Handler(Looper.getMainLooper()).post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            notifying = false;
                        }
                    });
                }
                else if (raisingNotifications) notifying = false;
            }
            return true;
        }

        @Override
        public final void apply()
        {
            commitChanges(true, true);
        }

        @Override
        public final Editor clear()
        {
            // Clears both files, so the 'ver' and 'meta.uuid' entries kept in the types file are
            // cleared as well.
            typesEditor.clear();
            dataEditor.clear();
            return this;
        }

        @Override
        public final boolean commit()
        {
            return commitChanges(false, true);
        }

        @Override
        public final Editor putBoolean(final String key, final boolean value)
        {
            // Values are stored in their toString form, and the getters parse them back with the
            // matching valueOf.
            return putValue(key, Boolean.toString(value), 1) ? this : null;
        }

        @Override
        public final Editor putFloat(final String key, final float value)
        {
            return putValue(key, Float.toString(value), 4) ? this : null;
        }

        @Override
        public final Editor putInt(final String key, final int value)
        {
            return putValue(key, Integer.toString(value), 2) ? this : null;
        }

        @Override
        public final Editor putLong(final String key, final long value)
        {
            return putValue(key, Long.toString(value), 3) ? this : null;
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public final Editor putStringSet(String key, Set<String> values)
        {
            return this;
        }

        @Override
        public final Editor putString(final String key, final String value)
        {
            return putValue(key, value, 5) ? this : null;
        }

        @Override
        public final Editor remove(final String key)
        {
            final String finalKey = toStorageKey(key);

            // Removes the type code along with the value, so no stale code outlives the entry.
            typesEditor.remove(finalKey);
            dataEditor.remove(finalKey);
            return this;
        }
    }

    /**
     * The version is stored as one int, major * 1000 + minor. For example, 2005 reads as major 2,
     * minor 5.
     */
    private int majorVersion = 0;

    private int minorVersion = 0;

    /**
     * Holds whatever initializeStorage returned. When it is true, the constructor has also run the
     * migration and the version write.
     */
    public final boolean upgradeNeeded;

    private final Context context;

    private final String prefsName;

    private final SharedPreferences dataPrefs;

    /**
     * Holds the per-key type codes plus the 'ver' and 'meta.uuid' entries, which share its key
     * space.
     */
    private final SharedPreferences typesPrefs;

    private final UUID storeUuid;

    // true while an editor of this store writes its changes; change events are only forwarded then
    boolean notifying = false;

    protected VersionedPreferences(final Context context, final String preferencesName)
    {
        assert (!TextUtils.isEmpty(preferencesName));

        // The abstract methods run here before any subclass field initializers. Overrides may
        // therefore use only static state or fields they assign themselves.
        this.storeUuid = getStoreUuid();
        assert (this.storeUuid.compareTo(PreferencesFactory.StoreIdentity.emptyUuid) != 0);

        this.context = context;
        this.prefsName = preferencesName;
        this.dataPrefs = PreferencesFactory.openPreferences(this.context, this.prefsName, "");
        this.typesPrefs = PreferencesFactory.openPreferences(this.context, this.prefsName, "-types");

        final int version = typesPrefs.getInt("ver", 0);
        majorVersion = (version / 1000);
        minorVersion = (version - majorVersion * 1000);

        // Subclass setup must finish before migration, because migration writes through
        // encryptValue.
        upgradeNeeded = initializeStorage(this.context, this.prefsName);

        if (upgradeNeeded)
        {
            // Runs before 'meta.uuid' is written, because it compares the recorded UUID with this
            // store's to tell whether the data is already in this format.
            migrateLegacyPreferences();

            if (1 != majorVersion)
            {
                majorVersion = 1;
            }

            if (0 != minorVersion)
            {
                minorVersion = 0;
            }

            // Always 1000 here, that is, version 1.0.
            final int newVersion = (majorVersion * 1000) + minorVersion;

            final Editor e = typesPrefs.edit();
            e.putInt("ver", newVersion);
            e.apply();

            final UUID uuid = this.storeUuid;

            if (null != uuid)
            {
                // Opens the same '-types' file as typesPrefs.
                final Editor d = PreferencesFactory.openPreferences(this.context, this.prefsName, "-types").edit();
                d.putString("meta.uuid", uuid.toString());
                d.apply();
            }
        }
    }

    /**
     * Type codes used in the '-types' file: 1 Boolean, 2 Integer, 3 Long, 4 Float, 5 String. 0
     * stands for null or any other class, such as a string set.
     */
    private static int typeCodeOf(final Object val)
    {
        if (null == val)
        {
            return 0;
        }
        if (val instanceof Boolean)
        {
            return 1;
        }
        if (val instanceof Integer)
        {
            return 2;
        }
        if (val instanceof Long)
        {
            return 3;
        }
        if (val instanceof Float)
        {
            return 4;
        }
        if (val instanceof String)
        {
            return 5;
        }
        return 0;
    }

    /**
     * Used by getAll. Fetches the decrypted text for the given type and parses it. Unparsable text
     * or an unknown type code gives null, and getAll then skips the entry.
     */
    private Object decodeValue(final String finalKey, final int type)
    {
        final String str = readDecodedValue(finalKey, null, type);
        if (null == str)
        {
            return null;
        }

        try
        {
            if (type == 1)
            {
                return Boolean.valueOf(str);
            }
            if (type == 2)
            {
                return Integer.valueOf(str);
            }
            if (type == 3)
            {
                return Long.valueOf(str);
            }
            if (type == 4)
            {
                return Float.valueOf(str);
            }
        }
        catch (final Exception e)
        {
            return null;
        }

        if (type == 5)
        {
            return str;
        }
        return null;
    }

    private String readValueWithDefault(final String key, final String defaultValue, final int type)
    {
        // Maps the caller's key to its storage form before the typed lookup.
        return readDecodedValue(toStorageKey(key), defaultValue, type);
    }

    /**
     * Returns the decrypted string only when the entry exists and its type agrees with the
     * request. Example: an entry with no recorded type whose raw value is a String, asked for as
     * an int, infers code 5 against 2, so the default comes back.
     */
    private String readDecodedValue(final String finalKey, final String defaultValue, final int type)
    {
        if (false == dataPrefs.contains(finalKey))
        {
            return defaultValue;
        }

        final Object value = dataPrefs.getAll().get(finalKey);
        if (null == value)
        {
            return defaultValue;
        }

        int t = getStoredType(finalKey);

        if (t != 0 && t != type)
        {
            return defaultValue;
        }

        // An entry with no recorded type, such as one written straight to the platform file, gets
        // the requested type recorded on its first successful read. That recorded type then fixes
        // the type for later reads.
        if (t == 0)
        {
            t = typeCodeOf(value);

            if (t != 0 && t != type)
            {
                return defaultValue;
            }

            final Editor e = typesPrefs.edit();
            e.putInt(finalKey, type);
            e.apply();
        }

        // Raw values with no recorded type also go through decryptValue.
        return decryptValue(value.toString());
    }

    /**
     * Moves data left in this store's files by another store type. The old store is opened through
     * the factory by its recorded UUID and emptied. Its entries are rewritten through this store's
     * editor when compatible and dropped otherwise. Returns true on every path.
     */
    private boolean migrateLegacyPreferences()
    {
        final UUID legacyStoreUuid = PreferencesFactory.StoreIdentity.readStoreUuid(context, prefsName);

        if (this.storeUuid.compareTo(legacyStoreUuid) == 0)
        {
            // the store already has this type
            return true;
        }
        // Opened by the recorded UUID, so an earlier secure store hands back decrypted values
        // under their original keys.
        final SharedPreferences legacy = PreferencesFactory.getPreferences(context, prefsName);
        boolean compatible = true;

        if (legacy instanceof VersionedPreferences)
        {
            final VersionedPreferences v = (VersionedPreferences) legacy;

            // Asks the old store whether it accepts this store's UUID. The base isCompatibleUuid
            // always does.
            compatible = (v.isCompatibleUuid(this.storeUuid));
        }
        final Map<String, ?> legacyData = legacy.getAll();
        if (null == legacyData || legacyData.isEmpty())
        {
            return true;
        }

        final Map<String, Object> validLegacyData = new HashMap<String, Object>(legacyData.size());
        for (final String k : legacyData.keySet())
        {
            if (TextUtils.isEmpty(k))
            {
                continue;
            }

            final Object v = legacyData.get(k);
            if (null == v)
            {
                continue;
            }

            validLegacyData.put(k, v);
        }

        if (validLegacyData.isEmpty())
        {
            return true;
        }

        // Cleared before rewriting, since the old and new stores can share the same base-name file
        // and the entries are already held in memory.
        final Editor e = legacy.edit();
        e.clear();
        e.apply();

        if (compatible)
        {
            final VersionedEditor ve = (VersionedEditor) this.edit();
            for (final String k : validLegacyData.keySet())
            {
                final Object v = legacyData.get(k);
                final int type = typeCodeOf(v);
                // Values whose class has no type code, such as string sets, are not copied.
                if (0 != type)
                {
                    final String str = v.toString();
                    ve.putValue(k, str, type);
                }
            }
            // Applied without raising notifications, so listeners see no events for migrated keys.
            ve.commitChanges(true, false);
        }

        return true;
    }

    /**
     * 0 means no type is recorded. readDecodedValue treats that as unknown rather than as a
     * mismatch.
     */
    private int getStoredType(final String finalKey)
    {
        if (false == typesPrefs.contains(finalKey))
        {
            return 0;
        }

        return typesPrefs.getInt(finalKey, 0);
    }

    protected abstract String toStorageKey(String key);

    protected abstract UUID getStoreUuid();

    protected abstract boolean initializeStorage(Context context, String preferencesName);

    /**
     * Base stores accept migration into any store type.
     */
    protected boolean isCompatibleUuid(final UUID uuid)
    {
        return true;
    }

    protected abstract String fromStorageKey(String finalKey);

    protected abstract String encryptValue(String valueWithoutEnryption);

    protected abstract String decryptValue(String valueWithEncryption);

    @Override
    public boolean contains(String key)
    {
        return dataPrefs.contains(toStorageKey(key));
    }

    @Override
    public Editor edit()
    {
        // Null from either platform editor makes edit return null.
        final Editor dataEdit = dataPrefs.edit();
        if (null == dataEdit)
        {
            return null;
        }

        final Editor typesEdit = typesPrefs.edit();
        if (null == typesEdit)
        {
            return null;
        }

        return new VersionedEditor(dataEdit, typesEdit);
    }

    @Override
    public Map<String, ?> getAll()
    {
        // Lists only data-file entries. Keys go back through fromStorageKey, and entries that fail
        // to decode are left out.
        final Map<String, ?> all = dataPrefs.getAll();
        if (null == all)
        {
            return null;
        }

        final Map<String, Object> result = new HashMap<String, Object>(all.size());

        for (final String k : all.keySet())
        {
            final Object rawValue = all.get(k);

            Object v = null;
            if (dataPrefs.contains(k))
            {
                int t = getStoredType(k);
                if (t != 0)
                {
                    v = decodeValue(k, t);
                }
                else
                {
                    t = typeCodeOf(rawValue);
                    if (t != 0)
                    {
                        v = decodeValue(k, t);
                    }
                }
            }
            if (null == v)
            {
                continue;
            }

            final String callerKey = fromStorageKey(k);

            result.put(callerKey, v);
        }

        return result;
    }

    @Override
    public boolean getBoolean(final String key, final boolean defValue)
    {
        // Boolean.valueOf yields false for any text other than 'true', ignoring case. The int,
        // long and float getters throw NumberFormatException on text that doesn't parse.
        return Boolean.valueOf(readValueWithDefault(key, Boolean.toString(defValue), 1)).booleanValue();
    }

    @Override
    public float getFloat(final String key, final float defValue)
    {
        return Float.valueOf(readValueWithDefault(key, Float.toString(defValue), 4)).floatValue();
    }

    @Override
    public int getInt(final String key, final int defValue)
    {
        return Integer.valueOf(readValueWithDefault(key, Integer.toString(defValue), 2)).intValue();
    }

    @Override
    public long getLong(final String key, final long defValue)
    {
        return Long.valueOf(readValueWithDefault(key, Long.toString(defValue), 3)).longValue();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public Set<String> getStringSet(String key, Set<String> defValues)
    {
        return defValues;
    }

    @Override
    public String getString(final String key, final String defValue)
    {
        return readValueWithDefault(key, defValue, 5);
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(final OnSharedPreferenceChangeListener listener)
    {
        if (null == listener)
        {
            return;
        }

        // The map lets unregister find the wrapper created for a listener, and keeps that wrapper
        // referenced while it is registered.
        final ChangeListenerWrapper wrapper = new ChangeListenerWrapper(this, listener);
        this.listeners.put(listener, wrapper);
        dataPrefs.registerOnSharedPreferenceChangeListener(wrapper);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(final OnSharedPreferenceChangeListener listener)
    {
        if (null == listener)
        {
            return;
        }

        final ChangeListenerWrapper wrapper = listeners.remove(listener);
        if (null != wrapper)
        {
            dataPrefs.unregisterOnSharedPreferenceChangeListener(wrapper);
        }
    }

    /**
     * Sits between the data file and a caller's listener. It drops events raised outside an editor
     * write, maps the storage key back, and reports the change with this store, not the raw file,
     * as the source.
     */
    static final class ChangeListenerWrapper implements OnSharedPreferenceChangeListener
    {
        private final VersionedPreferences owner;

        private final OnSharedPreferenceChangeListener listener;

        public ChangeListenerWrapper(final VersionedPreferences owner, final OnSharedPreferenceChangeListener listener)
        {
            this.owner = owner;
            this.listener = listener;
        }

        @Override
        public final void onSharedPreferenceChanged(final SharedPreferences prefs, final String key)
        {
            if (null == owner)
            {
                return;
            }

            if (false == owner.notifying)
            {
                return;
            }

            if (null == listener)
            {
                return;
            }

            final String finalKey = owner.fromStorageKey(key);

            // Keys that map back to an empty name are not passed on.
            if (TextUtils.isEmpty(finalKey))
            {
                return;
            }

            listener.onSharedPreferenceChanged(owner, finalKey);
        }
    }

    private final HashMap<OnSharedPreferenceChangeListener, ChangeListenerWrapper> listeners = new HashMap<OnSharedPreferenceChangeListener, ChangeListenerWrapper>();
}
