/*
 * Offers the behavior of STGWallpaperLicense, unchanged, under this activity package.
 */
package com.zalridex.activity.license;

import com.zalridex.wallpaper.STGWallpaperLicense;

public class LicenseRefresh extends STGWallpaperLicense
{
}
