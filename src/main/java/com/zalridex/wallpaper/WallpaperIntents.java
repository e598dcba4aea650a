package com.zalridex.wallpaper;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.zalridex.ResourceIds;
import com.zalridex.util.TextUtil;

/**
 * Intents of the wallpaper's screens and of the system screens it opens.
 */
public final class WallpaperIntents
{
    /** The developer's page on the market. */
    static final String MORE_APPS_URL = "market://search?q=pub:Zalridex";

    /** Whether this app's live wallpaper is the current wallpaper. */
    public static boolean isLiveWallpaperSet(final Context context)
    {
        final WallpaperInfo info = WallpaperManager.getInstance(context).getWallpaperInfo();
        final ComponentName own = ComponentName.unflattenFromString(TextUtil.getResourceString(context, ResourceIds.StringRes.Component_Service_Wallpaper));
        return info != null && info.getComponent().equals(own);
    }

    /** The system screen that sets the live wallpaper named by a flattened component. */
    public static Intent resolveComponent(final Context context, final String component)
    {
        final Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, ComponentName.unflattenFromString(component));
        return intent;
    }

    /** Starts an activity; false when there is none to start or nothing takes the intent. */
    public static boolean tryStart(final Context context, final Intent intent)
    {
        if (context == null || intent == null) return false;
        try
        {
            context.startActivity(intent);
            return true;
        }
        catch (final Exception e)
        {
            return false;
        }
    }

    /** The wallpaper's settings screen. */
    public static Intent wallpaperSettingsIntent(final Context context)
    {
        final String settings = TextUtil.getResourceString(context, ResourceIds.StringRes.Component_Activity_Settings);
        return TextUtils.isEmpty(settings) ? null : new Intent().setComponent(ComponentName.unflattenFromString(settings));
    }

    public static Intent marketIntent(final Uri uri)
    {
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    public static Uri moreAppsUri()
    {
        return Uri.parse(MORE_APPS_URL);
    }
}
