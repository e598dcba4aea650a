package com.zalridex.opengl;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native scene renderer, which is not rebuilt here. It keeps what its callers
 * hand it (surface, size, state, settings, touches and requests) and draws nothing.
 */
public final class CameraRenderer
{
    public static final class CameraAnimMode
    {
        public static final int CAMERA_ANIM_MANUAL = 1;
        public static final int CAMERA_ANIM_AUTO = 2;
        private static final int[] VALUES = { CAMERA_ANIM_MANUAL, CAMERA_ANIM_AUTO };

        public static int[] values() { return VALUES.clone(); }
    }

    public static final class AutoPanSpeed
    {
        public static final int AUTOPAN_SPEED_SLOW = 1;
        public static final int AUTOPAN_SPEED_MEDIUM = 2;
        public static final int AUTOPAN_SPEED_FAST = 3;
        private static final int[] VALUES = { AUTOPAN_SPEED_SLOW, AUTOPAN_SPEED_MEDIUM, AUTOPAN_SPEED_FAST };

        public static int[] values() { return VALUES.clone(); }
    }

    public static final class ReloadInterval
    {
        public static final int RELOAD_INTERVAL_DEFAULT = 1;
        public static final int RELOAD_INTERVAL_HOURLY = 2;
        public static final int RELOAD_INTERVAL_DAILY = 3;
        private static final int[] VALUES = { RELOAD_INTERVAL_DEFAULT, RELOAD_INTERVAL_HOURLY, RELOAD_INTERVAL_DAILY };

        public static int[] values() { return VALUES.clone(); }
    }

    public enum PowerMode
    {
        POWERMANAGE_PERFORMANCE,
        POWERMANAGE_BALANCED,
        POWERMANAGE_SAVER
    }

    public static final class Request
    {
        public enum Type
        {
            REQUEST_SET_RELOAD_INTERVAL
        }

        public final Type type;
        public final int[] args;

        public Request(final Type type, final int[] args)
        {
            this.type = type;
            this.args = args;
        }
    }

    public final Context context;
    public final String sceneFile;
    public final String settingsFile;
    public final boolean allowPanning;
    public final long simulationStart;

    /** The view hands a SurfaceTexture; the wallpaper engine hands its SurfaceHolder. */
    public Object surface = null;
    public int surfaceFormat = 0;
    public int surfaceWidth = 0;
    public int surfaceHeight = 0;
    public boolean active = false;
    public boolean released = false;
    public float zoom = 0.5f;
    public int cameraAnimMode = 0;
    public int autoPanSpeed = 0;
    public PowerMode powerMode = null;
    public boolean smoothing = false;
    public final List<Request> requests = new ArrayList<Request>();
    public final List<float[]> touches = new ArrayList<float[]>();

    private CameraRenderer(final Context context, final String sceneFile, final String settingsFile, final boolean allowPanning, final long simulationStart)
    {
        this.context = context;
        this.sceneFile = sceneFile;
        this.settingsFile = settingsFile;
        this.allowPanning = allowPanning;
        this.simulationStart = simulationStart;
    }

    public static CameraRenderer create(final Context context, final String sceneFile, final String settingsFile, final boolean allowPanning, final long simulationStart)
    {
        return new CameraRenderer(context, sceneFile, settingsFile, allowPanning, simulationStart);
    }

    public void release()
    {
        active = false;
        released = true;
        surface = null;
    }

    public void setSurface(final Object surface, final int format, final int width, final int height)
    {
        this.surface = surface;
        this.surfaceFormat = format;
        this.surfaceWidth = width;
        this.surfaceHeight = height;
    }

    public void setActive(final boolean active)
    {
        this.active = active;
    }

    public void setZoom(final float zoom)
    {
        this.zoom = zoom;
    }

    public void onTouchDown(final float x, final float y, final long time)
    {
        touches.add(new float[] { x, y, time });
    }

    public void setCameraAnimMode(final int mode)
    {
        this.cameraAnimMode = mode;
    }

    public void setAutoPanSpeed(final int speed)
    {
        this.autoPanSpeed = speed;
    }

    public void setPowerMode(final PowerMode mode)
    {
        this.powerMode = mode;
    }

    public void addRequest(final Request request)
    {
        requests.add(request);
    }
}
