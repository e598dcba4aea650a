/*
 * Offers WallpaperIntroActivity unchanged as an activity class in this package.
 */
package com.zalridex.activity.main;

import com.zalridex.wallpaper.WallpaperIntroActivity;

public class DefaultLauncher extends WallpaperIntroActivity
{
}
