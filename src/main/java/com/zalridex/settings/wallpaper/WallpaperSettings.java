package com.zalridex.settings.wallpaper;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.text.TextUtils;

import com.zalridex.wallpaper.STGWallpaperSettings;

public class WallpaperSettings extends STGWallpaperSettings {
    
    //-------------------------------------------------------------------------
    // Profile configuration functors
    //-------------------------------------------------------------------------
    
    
    public final class PreferenceReader {
        final SharedPreferences prefs;
        
        PreferenceReader(SharedPreferences prefs) {
            this.prefs = prefs;
        }
        
        
        //-------------------------------------------------------------------------
        /**
         * Retrieve a non-empty value from a preference store
         * 
         * @param key
         * 
         * @return The stored value, or null if missing or empty
         */
        //-------------------------------------------------------------------------
        
        public final Object getValue(String key) {
            if (TextUtils.isEmpty(key))
                return null;
            
            // If key doesn't exist, return null
            if (!prefs.contains(key))
                return null;
            
            // The stored value may be of any preference type. Anything whose text is empty is
            // treated as missing.
            Object value = prefs.getAll().get(key);
            if (value == null || TextUtils.isEmpty(value.toString()))
                return null;
            return value;
        }
        
        
        //-------------------------------------------------------------------------
        /**
         * Return whether key matches any of the given values. If none matches,
         * the corresponding preference is set to the first value it accepts.
         * 
         * @param key - key being checked
         * @param values - values to check
         * 
         * @return True if key matches a value or a value was applied
         */
        //-------------------------------------------------------------------------
        
        public final <T> boolean matchesAny(String key, T[] values) {
            // Check if any of the values are equal
            for (T value : values) {
                // Text comparison only, so a stored Boolean true matches the candidate "true".
                if (valueEquals(key, value)) {
                    return true;
                }
            }
            
            // Otherwise, find a corresponding preference and set it to one of the given
            // values
            for (T value : values) {
                // Reached only when no candidate matches. The first candidate the preference
                // widget accepts is written, so order sets priority. An empty array returns false.
                if (applyToPreference(key, value)) {
                    return true;
                }
            }
            
            return false;
        }
        
        private boolean valueEquals(String key, Object value) {
            // If value doesn't exist, return false
            Object prefValue = getValue(key);
            if (prefValue == null)
                return false;
            
            // Return whether value equals preference value
            String strPrefValue = prefValue.toString();
            // A null candidate throws here.
            String strValue = value.toString();
            return TextUtils.equals(strPrefValue, strValue);
        }
        
        private boolean applyToPreference(String key, Object value) {
            // Ensure we have a key
            if (TextUtils.isEmpty(key))
                return false;
            
            // Retrieve preference
            Preference pref = findPreferenceByKey(key);
            if (pref == null)
                return false;
            
            // Set value
            String strValue = value.toString();
            if (TextUtils.isEmpty(strValue)) {
                return false;
            }
            else if (pref instanceof CheckBoxPreference) {
                CheckBoxPreference p = (CheckBoxPreference)pref;
                // Any text other than "true", ignoring case, unchecks the box.
                boolean b = Boolean.parseBoolean(strValue);
                p.setChecked(b);
                return true;
            }
            else if (pref instanceof ListPreference) {
                ListPreference p = (ListPreference)pref;
                int index = p.findIndexOfValue(strValue);
                // A value outside the list's entry values is rejected, and the next candidate is
                // tried.
                if (index < 0)
                    return false;
                
                p.setValueIndex(index);
                return true;
            }
            else if (pref instanceof EditTextPreference) {
                EditTextPreference p = (EditTextPreference)pref;
                p.setText(strValue);
                return true;
            }
            
            // Other preference types accept no value.
            return false;
        }
        
    }

    
    /**
     * Hook for subclasses. It is called only for a non-empty key whose stored value has non-empty
     * text, and does nothing by default.
     */
    public void applyPreference(PreferenceReader reader, String key, Object value) {
    }
    
    @Override
    public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // A null store skips the hook but still reaches the base handler.
        if (prefs == null) {
            super.onSharedPreferenceChanged(prefs, key);
            return;
        }
        
        // Exceptions from the hook are discarded. The finally block calls the base handler on
        // every path, including the early returns.
        try {
            // If we have no key or no value, skip
            if (TextUtils.isEmpty(key))
                return;
            PreferenceReader reader = new PreferenceReader(prefs);
            Object value = reader.getValue(key);
            if (value == null)
                return;
            
            applyPreference(reader, key, value);
        }
        catch (Exception e) {
        }
        finally {
            super.onSharedPreferenceChanged(prefs, key);
        }
    }
}
