/*
 * Concrete subclass of BaseDaydreamService that declares no members of its own.
 */
package com.zalridex.service.daydream;

import com.zalridex.wallpaper.BaseDaydreamService;

public class DaydreamService extends BaseDaydreamService {

}
