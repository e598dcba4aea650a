/*
 * Shows a camera scene in a TextureView by tying a GlCameraController and its CameraRenderer to
 * the view's surface texture and visibility. Both full constructors gather a scene file, a
 * settings file and options, from arguments or XML attributes, and pass them to initialize.
 * initialize builds the controller, applies CameraSettings, seeds the visibility flags and
 * registers the view as its own surface listener. A renderer is created when the surface appears
 * and receives the surface on each size change. It is released when the surface is destroyed, or
 * when the view becomes GONE if shutdownWhenGone is set. Window focus, view visibility and alpha
 * each set one flag, and the controller runs only while none is set.
 */
package com.zalridex.opengl;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

import com.zalridex.ResourceIds;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class OpenGLTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    /**
     * Null when initialization failed. Every method checks for null first and then does nothing.
     */
    protected GlCameraController controller = null;
    private final VisibilityFlags visibilityFlags = new VisibilityFlags();
    /**
     * Set only from XML. When true, becoming GONE releases the renderer just as surface
     * destruction does.
     */
    private boolean shutdownWhenGone = false;
    private final String sceneFile;
    private final boolean initialized;
    private void updateViewVisibility(int visibility) {
        if (visibilityFlags == null) { return; }
        visibilityFlags.hidden = visibility != View.VISIBLE;
        updateVisibility();
    }

    private void updateWindowFocus(boolean focused) {
        if (visibilityFlags == null) { return; }
        visibilityFlags.unfocused = !focused;
        updateVisibility();
    }

    /**
     * Only the renderer is released. The controller stays, so a later onSurfaceTextureAvailable
     * builds a fresh renderer. Returns false only when there is no controller.
     */
    private boolean shutdown() {
        if (controller == null) { return false; }
        if (controller.renderer != null) {
            controller.renderer.release();
            controller.renderer = null;
        }
        return true;
    }

    private boolean initialize(Context context, String sceneFile, String settingsFile, boolean enableInput, boolean interactive, boolean enableOverlay, long simulationStart, int reloadInterval) {
        if (initialized) { return true; }
        // A missing context or file name leaves controller null, and every later method returns
        // early.
        if (context == null || TextUtils.isEmpty(sceneFile) || TextUtils.isEmpty(settingsFile)) {
            controller = null;
            return false;
        }

        controller = new GlCameraController(context, sceneFile, settingsFile, enableInput, simulationStart);
        GlCameraController.CameraSettings config = new GlCameraController.CameraSettings();
        config.interactive = interactive;
        config.smoothing = enableOverlay;
        // reloadInterval must be a valid ReloadInterval ordinal. Any other value throws out of the
        // constructor.
        config.reloadInterval = CameraRenderer.ReloadInterval.values()[reloadInterval];
        setConfiguration(config);
        // The flags are reset to all false and then synced with the view's real focus, visibility
        // and alpha.
        visibilityFlags.copyFrom(VisibilityFlags.DEFAULT);
        syncVisibilityState();
        // The listener is registered last, after the controller and its settings exist.
        setSurfaceTextureListener(this);
        return true;
    }

    private void updateVisibility() {
        if (controller == null) { return; }
        if (visibilityFlags == null) { return; }
        // For example, a focused, VISIBLE view with alpha above 0 is active; losing any one of the
        // three deactivates it.
        controller.setActive(!visibilityFlags.unfocused && !visibilityFlags.hidden && !visibilityFlags.transparent);
    }

    private void updateAlpha(int alpha) {
        if (visibilityFlags == null) { return; }
        visibilityFlags.transparent = (alpha <= 0);
        updateVisibility();
    }

    private void syncVisibilityState() {
        updateWindowFocus(hasWindowFocus());
        updateViewVisibility(getVisibility());
        // Alpha is scaled from 0..1 to 0..255 and truncated. Only a result of 0 counts as
        // transparent, so 0.003f gives 0 and 0.5f gives 127.
        updateAlpha((int)(getAlpha() * 255.0f));
    }


    public OpenGLTextureView(Context context, String sceneFile, String settingsFile, boolean enableInput, boolean interactive, boolean enableOverlay, long simulationStart, int reloadInterval) {
        super(context);
        this.sceneFile = sceneFile;
        initialized = initialize(context, sceneFile, settingsFile, enableInput, interactive, enableOverlay, simulationStart, reloadInterval);
    }

    public OpenGLTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Missing attributes fall back to the defaults below: simulation start -1 and reload
        // interval 0, the first ordinal.
        final TypedArray attributes = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.OpenGLTextureView, defStyle, 0);
        try {
            String sceneFileName = attributes.getString(ResourceIds.Styleable.OpenGLTextureView_file_scene);
            String settingsFileName = attributes.getString(ResourceIds.Styleable.OpenGLTextureView_file_settings);
            boolean enableInput = attributes.getBoolean(ResourceIds.Styleable.OpenGLTextureView_config_allow_panning, true);
            boolean interactive = attributes.getBoolean(ResourceIds.Styleable.OpenGLTextureView_config_interactive, false);
            boolean enableOverlay = attributes.getBoolean(ResourceIds.Styleable.OpenGLTextureView_config_vignette, false);
            long simulationStart = attributes.getInteger(ResourceIds.Styleable.OpenGLTextureView_config_simulation_start, -1);
            int reloadInterval = attributes.getInt(ResourceIds.Styleable.OpenGLTextureView_config_reload_interval, 0);
            shutdownWhenGone = attributes.getBoolean(ResourceIds.Styleable.OpenGLTextureView_shutdown_when_gone, false);
            sceneFile = sceneFileName;
            initialized = initialize(context, sceneFile, settingsFileName, enableInput, interactive, enableOverlay, simulationStart, reloadInterval);
        }
        finally { attributes.recycle(); }
    }

    public OpenGLTextureView(Context context, AttributeSet attrs) { this(context, attrs, 0); }

    public final void setConfiguration(GlCameraController.CameraSettings configuration) {
        if (controller == null) { return; }
        controller.setSettings(configuration);
    }


    @Override protected boolean onSetAlpha(int alpha) {
        updateAlpha(alpha);
        // Alpha is tracked here before the view's own handling decides the return value.
        return super.onSetAlpha(alpha);
    }

    @Override public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        boolean started;
        if (controller == null) {
            started = false;
        } else {
            // A renderer is built only when absent, so a repeated callback keeps the current one,
            // and one released by shutdown is replaced.
            if (controller.renderer == null) {
                controller.renderer = CameraRenderer.create(controller.context, controller.sceneFile, controller.settingsFile, controller.allowPanning, controller.simulationStart);
            }
            started = true;
        }
        if (!started) { return; }
        // Reuses the size-change path to hand the new surface and its dimensions to the renderer.
        onSurfaceTextureSizeChanged(surface, width, height);
    }

    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        shutdown();
        // Returning true lets the TextureView release the surface texture once the renderer is
        // gone.
        return true;
    }

    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (controller == null) { return; }
        if (controller.renderer != null) {
            controller.surfaceFormat = -1;
            controller.surfaceWidth = width;
            controller.surfaceHeight = height;
            controller.renderer.setSurface(surface, controller.surfaceFormat, controller.surfaceWidth, controller.surfaceHeight);
            // Settings are applied after setSurface so they act on the current surface.
            controller.applySettings();
        }
    }

    @Override public void onSurfaceTextureUpdated(SurfaceTexture surface) { }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Gestures are handled only when settings.interactive is set. Events not consumed go to the
        // default handling.
        if (controller != null) { if (controller.settings.interactive && controller.gestureDetector.onTouchEvent(event)) {  return true; } }
        return super.onTouchEvent(event);
    }

    @Override protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateViewVisibility(visibility);
        // Only GONE releases the renderer; INVISIBLE just deactivates it through the hidden flag.
        if (shutdownWhenGone) { if (visibility == View.GONE) { shutdown(); } }
    }

    @Override public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        updateWindowFocus(hasWindowFocus);
    }


    /**
     * Each flag records one reason to pause rendering, and rendering runs only while all three are
     * false.
     */
    static final class VisibilityFlags {

        public boolean unfocused = false;
        public boolean hidden = false;
        public boolean transparent = false;

        private VisibilityFlags() { }

        public final void copyFrom(VisibilityFlags source) {
            this.unfocused = source.unfocused;
            this.hidden = source.hidden;
            this.transparent = source.transparent;
        }

        /**
         * A shared all-false instance used only as a source for copyFrom.
         */
        static final VisibilityFlags DEFAULT = new VisibilityFlags();

    }

}
