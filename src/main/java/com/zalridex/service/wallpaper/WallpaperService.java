/*
 * Concrete subclass of BaseWallpaperService that declares no members of its own.
 */
package com.zalridex.service.wallpaper;

import com.zalridex.wallpaper.BaseWallpaperService;

public class WallpaperService extends BaseWallpaperService {

}
