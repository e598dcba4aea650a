/*
 * Picks an EGL framebuffer configuration close to the requested channel sizes. The constructor
 * combines the caller's minimums with built-in floors and stores the renderable type. chooseConfig
 * first asks EGL how many configs match, then fetches them. It skips any config whose depth or
 * stencil is below the request and keeps the one with the smallest total red, green, blue and
 * alpha difference. The attributes of the chosen config are then copied into the actual fields.
 * Every attribute read goes through getConfigAttrib and the one shared single-element attribValues
 * array.
 */
package com.zalridex.opengl;

import android.opengl.EGL14;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public final class EglConfigChooser {

    /**
     * These act as floors: the constructor takes the larger of each and the caller's minimum, so
     * color channels are never requested below 4 bits.
     */
    private int redSize = 4;
    private int greenSize = 4;
    private int blueSize = 4;
    private int alphaSize = 0;
    private int depthSize = 0;
    private int stencilSize = 0;
    private int renderableType = RenderableType.ES_1_1;

    /**
     * These stay at -1 or 0 until chooseConfig finds a config.
     */
    private int actualRed = -1;
    private int actualGreen = -1;
    private int actualBlue = -1;
    private int actualAlpha = -1;
    private int actualDepth = -1;
    private int actualStencil = -1;
    int actualRenderableType = -1;
    private int actualSurfaceType = 0;
    private int actualMaxPbufferWidth = 0;
    private int actualMaxPbufferHeight = 0;

    private final int[] attribValues;

    public EglConfigChooser(int minRed, int minGreen, int minBlue, int minAlpha, int minDepth, int renderableType) {
        this.redSize = Math.max(minRed, this.redSize);
        this.greenSize = Math.max(minGreen, this.greenSize);
        this.blueSize = Math.max(minBlue, this.blueSize);
        this.alphaSize = Math.max(minAlpha, this.alphaSize);
        this.depthSize = Math.max(minDepth, this.depthSize);
        // Stencil has no parameter, so it stays 0 and never filters anything out.
        this.stencilSize = Math.max(0, this.stencilSize);
        this.renderableType = renderableType;
        attribValues = new int[1];
    }

    private int getConfigAttrib(int attribute, EGL10 egl, EGLDisplay eglDisplay, EGLConfig eglConfig) {
        // A failed query reads as 0, so for depth or stencil the config is treated as lacking that
        // buffer.
        if (egl.eglGetConfigAttrib(eglDisplay, eglConfig, attribute, attribValues)) { return attribValues[0]; }
        return 0;
    }

    /**
     * Plain int constants. values() returns a copy, so callers cannot change VALUES.
     */
    public static final class RenderableType {

        public static final int ES_1_1 = 2;
        public static final int ES_2_0 = 3;
        public static final int Unspecified = 1;
        private static final int[] VALUES = { Unspecified, ES_1_1, ES_2_0 };

        public static int[] values() { return VALUES.clone(); }

        protected RenderableType() { }

    }

    public final EGLConfig chooseConfig(EGL10 egl, EGLDisplay eglDisplay) {
        // Only ES_2_0 selects the ES2 bit; ES_1_1, Unspecified and any other value request the ES
        // 1.x bit.
        final int attribSurfaceType = (RenderableType.ES_2_0 == renderableType) ? EGL14.EGL_OPENGL_ES2_BIT : EGL14.EGL_OPENGL_ES_BIT;
        EGLConfig match = null;

        // Seven attribute/value pairs plus the EGL_NONE terminator make 15 entries.
        int[] configAttribs = new int[15];
        configAttribs[0] = EGL14.EGL_RED_SIZE;
        configAttribs[1] = redSize;
        configAttribs[2] = EGL14.EGL_GREEN_SIZE;
        configAttribs[3] = greenSize;
        configAttribs[4] = EGL14.EGL_BLUE_SIZE;
        configAttribs[5] = blueSize;
        configAttribs[6] = EGL14.EGL_ALPHA_SIZE;
        configAttribs[7] = alphaSize;
        configAttribs[8] = EGL14.EGL_DEPTH_SIZE;
        configAttribs[9] = depthSize;
        configAttribs[10] = EGL14.EGL_STENCIL_SIZE;
        configAttribs[11] = stencilSize;
        configAttribs[12] = EGL14.EGL_RENDERABLE_TYPE;
        configAttribs[13] = attribSurfaceType;
        configAttribs[14] = EGL14.EGL_NONE;

        final int[] numConfigArray = new int[1];
        // Passing a null array asks only for the number of matching configs, written into
        // numConfigArray.
        egl.eglChooseConfig(eglDisplay, configAttribs, null, 0, numConfigArray);

        int numConfigs = numConfigArray[0];
        if (numConfigs > 0) {
            final EGLConfig[] eglConfigs = new EGLConfig[numConfigs];
            // The second call fills the array using the count from the first.
            egl.eglChooseConfig(eglDisplay, configAttribs, eglConfigs, numConfigArray[0], numConfigArray);
            int bestDistance = Integer.MAX_VALUE;

            final int configChooserLength = eglConfigs.length;
            for (int index = 0; index < configChooserLength; index++) {
                EGLConfig eglConfig = eglConfigs[index];
                int depthConfig = getConfigAttrib(EGL14.EGL_DEPTH_SIZE, egl, eglDisplay, eglConfig);
                int stencilConfig = getConfigAttrib(EGL14.EGL_STENCIL_SIZE, egl, eglDisplay, eglConfig);
                if (depthConfig < depthSize || stencilConfig < stencilSize) { continue; }

                int redConfig = getConfigAttrib(EGL14.EGL_RED_SIZE, egl, eglDisplay, eglConfig);
                int greenConfig = getConfigAttrib(EGL14.EGL_GREEN_SIZE, egl, eglDisplay, eglConfig);
                int blueConfig = getConfigAttrib(EGL14.EGL_BLUE_SIZE, egl, eglDisplay, eglConfig);
                int alphaConfig = getConfigAttrib(EGL14.EGL_ALPHA_SIZE, egl, eglDisplay, eglConfig);

                // For example, a request of 4/4/4/0 against a 5/6/5/0 config scores 1+2+1+0=4,
                // while 8/8/8/8 scores 4+4+4+8=20, so the 565 config wins. The strict comparison
                // keeps the earliest config when scores tie.
                int distance = Math.abs(redConfig - redSize) + Math.abs(greenConfig - greenSize) + Math.abs(blueConfig - blueSize) + (Math.abs(alphaConfig - alphaSize));
                if (distance < bestDistance) {
                    bestDistance = distance;
                    match = eglConfig;
                }
            }

            // These record what the chosen config actually provides, which can differ from the
            // request.
            actualRed = getConfigAttrib(EGL14.EGL_RED_SIZE, egl, eglDisplay, match);
            actualGreen = getConfigAttrib(EGL14.EGL_GREEN_SIZE, egl, eglDisplay, match);
            actualBlue = getConfigAttrib(EGL14.EGL_BLUE_SIZE, egl, eglDisplay, match);
            actualAlpha = getConfigAttrib(EGL14.EGL_ALPHA_SIZE, egl, eglDisplay, match);
            actualDepth = getConfigAttrib(EGL14.EGL_DEPTH_SIZE, egl, eglDisplay, match);
            actualStencil = getConfigAttrib(EGL14.EGL_STENCIL_SIZE, egl, eglDisplay, match);
            actualRenderableType = getConfigAttrib(EGL14.EGL_RENDERABLE_TYPE, egl, eglDisplay, match);
            actualSurfaceType = getConfigAttrib(EGL14.EGL_SURFACE_TYPE, egl, eglDisplay, match);
            actualMaxPbufferWidth = getConfigAttrib(EGL14.EGL_MAX_PBUFFER_WIDTH, egl, eglDisplay, match);
            actualMaxPbufferHeight = getConfigAttrib(EGL14.EGL_MAX_PBUFFER_HEIGHT, egl, eglDisplay, match);
        }

        // Null when EGL reports no matching config.
        return match;
    }

}
