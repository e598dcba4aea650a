/*
 * Shows the configured scene as a non-interactive full-screen daydream, and closes at once when no
 * configuration is available.
 */
package com.zalridex.wallpaper;

import android.service.dreams.DreamService;

import com.zalridex.application.Config;
import com.zalridex.application.MainApp;
import com.zalridex.opengl.OpenGLTextureView;

/**
 * The daydream: the wallpaper's scene shown full screen in an OpenGLTextureView.
 */
public class BaseDaydreamService extends DreamService
{
    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        final Config.Params.Interface params = MainApp.GetConfigParams(this);
        // Without config params there is no scene to name, so the dream finishes before any
        // content view is set.
        if (params == null)
        {
            finish();
            return;
        }

        setFullscreen(true);
        setInteractive(false);
        setContentView(new OpenGLTextureView(this, params.GetFileName_Scene(this), params.GetFileName_Settings(this),
                false, false, false, -1, 0));
    }
}
