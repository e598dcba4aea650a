package com.zalridex.opengl;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

//-----------------------------------------------------------------------------
// Name: GlCameraController
// Desc: Forwards camera settings and touch gestures to the GL renderer.
//-----------------------------------------------------------------------------

    
public final class GlCameraController {
    //-------------------------------------------------------------------------
    // Members
    //-------------------------------------------------------------------------

    int surfaceFormat = 0;
    /**
     * Scroll zoom is scaled by three times this width. While it is zero or negative, scrolling
     * leaves zoom unchanged.
     */
    int surfaceWidth = 0;
    int surfaceHeight = 0;
    /**
     * Kept within 0..1 by onScroll. It is pushed to the renderer on every scroll and on every
     * applySettings.
     */
    float zoom = 0.5f;

    
    /**
     * Renderer receiving the settings and gesture input
     */
    CameraRenderer renderer = null;

    
    /**
     * Gesture detection for touch controls
     */
    final GestureDetector gestureDetector;

    
    /**
     * Controller state
     */
    private boolean active = false;

    
    /**
     * Configuration settings
     */
    public static final class CameraSettings {
        public int cameraAnimMode = CameraRenderer.CameraAnimMode.CAMERA_ANIM_MANUAL;
        public int autoPanSpeed = CameraRenderer.AutoPanSpeed.AUTOPAN_SPEED_MEDIUM;
        public CameraRenderer.PowerMode powerMode = CameraRenderer.PowerMode.POWERMANAGE_BALANCED;
        public int reloadInterval = CameraRenderer.ReloadInterval.RELOAD_INTERVAL_DEFAULT;
        public boolean interactive = false;
        public boolean smoothing = false;

        public CameraSettings() {}
        public CameraSettings(CameraSettings from) {
            this.cameraAnimMode = from.cameraAnimMode;
            this.autoPanSpeed = from.autoPanSpeed;
            this.powerMode = from.powerMode;
            this.reloadInterval = from.reloadInterval;
            this.interactive = from.interactive;
            this.smoothing = from.smoothing;
        }
    }
    /**
     * Defaults apply until setSettings supplies a copy.
     */
    CameraSettings settings = new CameraSettings();


    //-------------------------------------------------------------------------
    /**
     * Construction
     * 
     * @param context - application context
     */
    //-------------------------------------------------------------------------

    final Context           context;    //!< Application context
    final String            sceneFile;
    final String            settingsFile;
    final boolean           allowPanning;
    final long              simulationStart;
    
    
    /**
     * The GestureDetector is built here, so construct this controller on a thread that has a
     * Looper.
     */
    public GlCameraController(
        Context context,
        String sceneFile,
        String settingsFile,
        boolean allowPanning,
        long simulationStart) {

        this.context = context;
        this.sceneFile = sceneFile;
        this.settingsFile = settingsFile;
        this.allowPanning = allowPanning;
        this.simulationStart = simulationStart;
        this.gestureDetector = new GestureDetector(context, new GestureListener());
    }

    
    //-------------------------------------------------------------------------
    /**
     * Event handlers
     */
    //-------------------------------------------------------------------------
    
    
    final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public final boolean onDown(MotionEvent e) {
            if (renderer != null) {
                renderer.onTouchDown(e.getX(), e.getY(), e.getEventTime());
            }
            // Returning true reports the down as consumed. A caller that returns the detector's
            // result then keeps receiving the rest of the gesture.
            return true;
        }
        
        @Override
        public final boolean onScroll(
            MotionEvent e1,
            MotionEvent e2,
            float distanceX,
            float distanceY) {
            
            // Compute delta
            float delta = surfaceWidth * 3.0f;
            if (delta > 0) {
                // distanceX is the previous x minus the current x, so dragging left raises zoom.
                // With surfaceWidth 400, delta is 1200, and a 600 px drag changes zoom by 0.5 before
                // clamping.
                zoom += distanceX / delta;
                zoom = Math.max(zoom, 0.0f);
                zoom = Math.min(zoom, 1.0f);
            }
            
            // Apply zoom to renderer
            if (renderer != null) {
                // Sent even when clamping left zoom unchanged.
                renderer.setZoom(zoom);
            }

            return true;
        }
    }
    
    
    //-------------------------------------------------------------------------
    /**
     * Apply the current settings to the renderer
     */
    //-------------------------------------------------------------------------

    
    final void applySettings() {
        // Without a renderer nothing is sent. The stored settings and zoom are applied later, when
        // this is called again.
        if (renderer != null) {
            renderer.setCameraAnimMode(settings.cameraAnimMode);
            renderer.setAutoPanSpeed(settings.autoPanSpeed);
            renderer.setPowerMode(settings.powerMode);
            // Written under the renderer's monitor, the same lock taken around addRequest.
            synchronized (renderer) {
                renderer.smoothing = settings.smoothing;
            }

            // The renderer expects a zero-based reload interval
            synchronized (renderer) {
                // A setting of 1 is sent as 0. A setting of 0 would be sent as -1.
                renderer.addRequest(new CameraRenderer.Request(
                    CameraRenderer.Request.Type.REQUEST_SET_RELOAD_INTERVAL,
                    new int[] { settings.reloadInterval - 1 }));
            }
            
            // Propagate zoom
            renderer.setZoom(zoom);

            // Propagate active state
            renderer.setActive(active);
        }
    }
    
    
    //-------------------------------------------------------------------------
    /**
     * @brief Public GlCameraController interface
     */
    //-------------------------------------------------------------------------

    
    //-------------------------------------------------------------------------
    /**
     * Set settings
     * 
     * @param theSettings
     */
    //-------------------------------------------------------------------------
    
    public final void setSettings(CameraSettings theSettings) {
        // Copy settings
        if (theSettings != null) {
            // Copied so later edits to the caller's object have no effect until setSettings is
            // called again. Null keeps the previous settings.
            settings = new CameraSettings(theSettings);
            applySettings();
        }
    }
    
    
    //-------------------------------------------------------------------------
    /**
     * Enable/disable screen
     * 
     * @param enable - whether to enable screen
     */
    //-------------------------------------------------------------------------
    
    public final boolean setActive(boolean enable) {
        // The renderer is told the state either way. The result only reports whether it differed.
        boolean bChanged = active != enable;
        active = enable;

        // Propagate active state
        if (renderer != null) {
            renderer.setActive(active);
        }

        return bChanged;
    }
}
