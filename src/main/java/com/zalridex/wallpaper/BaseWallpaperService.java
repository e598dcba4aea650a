/*
 * Provides the live wallpaper service, whose engines each own at most one CameraRenderer. The
 * renderer is built when the surface appears and released when the surface goes. Surface size,
 * visibility, touch-downs and horizontal offsets are forwarded only while a renderer exists, so
 * every callback tolerates a null one, for instance when no config is available. onCreate runs
 * migratePreferences on the default preferences, and subclasses can override that method.
 */
package com.zalridex.wallpaper;

import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.zalridex.application.Config;
import com.zalridex.application.MainApp;
import com.zalridex.opengl.CameraRenderer;
import com.zalridex.preferences.PreferencesFactory;

/**
 * The live wallpaper: each engine drives a renderer for the configured scene.
 */
public class BaseWallpaperService extends android.service.wallpaper.WallpaperService
{
    /**
     * Moves preferences kept under older keys to the current ones. Runs on create with the store
     * the settings screen writes; does nothing here.
     */
    public void migratePreferences(final SharedPreferences preferences)
    {
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        migratePreferences(PreferencesFactory.getDefaultPreferences(this));
    }

    @Override
    public Engine onCreateEngine()
    {
        return new RendererEngine();
    }

    public class RendererEngine extends Engine
    {
        /**
         * Null until a surface is created with config params present, and null again after the
         * surface is destroyed.
         */
        CameraRenderer renderer = null;

        @Override
        public void onSurfaceCreated(final SurfaceHolder holder)
        {
            super.onSurfaceCreated(holder);
            final Config.Params.Interface params = MainApp.GetConfigParams(BaseWallpaperService.this);
            // The null check keeps a second onSurfaceCreated from building another renderer over a
            // live one.
            if (params != null && renderer == null)
            {
                renderer = CameraRenderer.create(BaseWallpaperService.this, params.GetFileName_Scene(BaseWallpaperService.this),
                        params.GetFileName_Settings(BaseWallpaperService.this), true, -1);
            }
        }

        @Override
        public void onSurfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height)
        {
            super.onSurfaceChanged(holder, format, width, height);
            if (renderer != null) renderer.setSurface(holder, format, width, height);
        }

        @Override
        public void onVisibilityChanged(final boolean visible)
        {
            super.onVisibilityChanged(visible);
            if (renderer != null) renderer.setActive(visible);
        }

        @Override
        public void onTouchEvent(final MotionEvent event)
        {
            super.onTouchEvent(event);
            // Only the first finger going down is passed on; moves, lifts and further pointers are
            // ignored.
            if (renderer != null && event.getActionMasked() == MotionEvent.ACTION_DOWN)
            {
                renderer.onTouchDown(event.getX(), event.getY(), event.getEventTime());
            }
        }

        @Override
        public void onOffsetsChanged(final float xOffset, final float yOffset, final float xOffsetStep, final float yOffsetStep, final int xPixelOffset, final int yPixelOffset)
        {
            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
            // Only the horizontal page offset is passed on, as the renderer's zoom; the vertical,
            // step and pixel offsets are dropped.
            if (renderer != null) renderer.setZoom(xOffset);
        }

        @Override
        public void onSurfaceDestroyed(final SurfaceHolder holder)
        {
            // The renderer is released before super, and clearing the field lets a later
            // onSurfaceCreated build a fresh one.
            if (renderer != null)
            {
                renderer.release();
                renderer = null;
            }
            super.onSurfaceDestroyed(holder);
        }
    }
}
