/*
 * Builds the dream preference screen from an XML resource in handleRestore. It then links one
 * entry, whose key comes from a string resource, to the intent that WallpaperIntents builds, so
 * tapping that entry opens it. Header building is left entirely to the superclass.
 */
package com.zalridex.util;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.TextUtils;

import com.zalridex.ResourceIds;
import com.zalridex.activity.DelegatingPreferenceActivity;
import com.zalridex.wallpaper.WallpaperIntents;

import java.util.List;

public class DreamPreferenceActivity extends DelegatingPreferenceActivity {
    
    //-------------------------------------------------------------------------
    /**
     * Loads the dream preferences and links the wallpaper settings entry
     */
    //-------------------------------------------------------------------------

    @Override
    public final boolean handleRestore(Bundle savedInstanceState) {
        // This must run before findPreference, because the lookup only sees preferences that have
        // already been added to the screen.
        addPreferencesFromResource(ResourceIds.Xml.dream_prefs);

        // Set up wallpaper prefs intent
        final String kKey_DreamWallpaperSettings = TextUtil.getResourceString(this, ResourceIds.StringRes.dream_wallpaper_settings_key);
        // If the key resource resolves to an empty string, the lookup is skipped and no entry gets
        // an intent.
        if (!TextUtils.isEmpty(kKey_DreamWallpaperSettings)) {
            Preference p_DreamWallpaperSettings = findPreference(kKey_DreamWallpaperSettings);
            // If no preference in the loaded XML has this key, nothing is linked, and the method
            // still returns true.
            if (p_DreamWallpaperSettings != null)
                p_DreamWallpaperSettings.setIntent(WallpaperIntents.wallpaperSettingsIntent(this));
        }
        return true;
    }
    
    
    //-------------------------------------------------------------------------
    /**
     * Preference headers (API 11+)
     */
    //-------------------------------------------------------------------------
    
    
    @Override
    @TargetApi(11)
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        // This adds nothing of its own, so the headers are whatever the superclass places in
        // target.
        super.onBuildHeaders(target);
    }
    
}
