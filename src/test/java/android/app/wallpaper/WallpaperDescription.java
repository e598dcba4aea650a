package android.app.wallpaper;

/**
 * An Android 16 class that Robolectric 4.18.1's wallpaper shadow names in one of its methods. The
 * Android 15 jar lacks it, so the shadow could not load; this empty class stands in so that
 * WallpaperManager works under Robolectric. Nothing uses it.
 */
public final class WallpaperDescription
{
}
