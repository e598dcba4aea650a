/*
 * Shows a settings screen loaded from the dream_prefs XML resource. If a wallpaper-settings key
 * resource is non-empty and names a preference on that screen, that preference is given the
 * wallpaper settings intent, so tapping it launches that intent.
 */
package com.zalridex.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.TextUtils;

import com.zalridex.R;
import com.zalridex.wallpaper.WallpaperIntents;

import java.util.List;

public class DreamSettings extends PreferenceActivity {
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onBuildHeaders(List<Header> target) {
        super.onBuildHeaders(target);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must run before findPreference, since the lookup below searches only preferences already
        // added.
        addPreferencesFromResource(R.xml.dream_prefs);
        
        String wallpaperSettingsKey = TextUtil.getResourceString(this, R.string.dream_wallpaper_settings_key);
        
        if (!TextUtils.isEmpty(wallpaperSettingsKey)) {
            Preference wallpaperSettingsPref = findPreference(wallpaperSettingsKey);
            
            // Null when the XML has no preference with this key; the intent is then simply not
            // attached.
            if (wallpaperSettingsPref != null) {
                wallpaperSettingsPref.setIntent(WallpaperIntents.wallpaperSettingsIntent(this));
            }
        }
    }
}
