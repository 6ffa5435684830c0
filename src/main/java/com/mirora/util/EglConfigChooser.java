/*
 * Asks EGL whether the default display has a frame-buffer config that matches the requested
 * channel sizes. The check is stricter than eglChooseConfig, which only treats the sizes as
 * minimums.
 */
package com.mirora.util;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class EglConfigChooser {
    /**
     * The first eglChooseConfig call passes a null array to get only the number of matches, and
     * the second fills an array of that size. Each returned config is then read back: red, green,
     * blue and alpha must equal the request exactly, while depth and stencil need only be at least
     * as large. The first config that passes returns true.
     */
    public static boolean hasMatchingConfig(int redSize, int greenSize, int blueSize, int alphaSize, int depthSize, int stencilSize) {
        EGL10 egl = (EGL10) EGLContext.getEGL();
        // EGL_NONE ends the attribute list of key-value pairs; eglChooseConfig reads pairs until
        // it reaches it.
        int EGL_NONE = 0x3038;
        int[] config_attribs = {
                EGL10.EGL_RED_SIZE, redSize,
                EGL10.EGL_GREEN_SIZE, greenSize,
                EGL10.EGL_BLUE_SIZE, blueSize,
                EGL10.EGL_ALPHA_SIZE, alphaSize,
                EGL10.EGL_DEPTH_SIZE, depthSize,
                EGL10.EGL_STENCIL_SIZE, stencilSize,
    			EGL_NONE
        };
        int[] major_minor=new int[2];
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        egl.eglInitialize(display, major_minor);
        int[] num_config = new int[1];
        egl.eglChooseConfig(display, config_attribs, null, 0, num_config);
        int configSize = num_config[0];
        // With no candidate configs there is nothing to check, and this also avoids allocating an
        // empty config array.
        if (configSize <= 0) {
            return false;
        }
        EGLConfig configs[] = new EGLConfig[configSize];
        egl.eglChooseConfig(display, config_attribs, configs, configSize, num_config);
        int[] value = new int[1];
        for (int i = 0; i < configSize; i++) {
            if (configs[i] != null) {
                egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_RED_SIZE, value);
                // eglChooseConfig can return configs with more bits than requested, so an inexact
                // color channel size is skipped here.
                if (value[0] != redSize) {
                    continue;
                }
                egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_GREEN_SIZE, value);
                if (value[0] != greenSize) {
                    continue;
                }
                egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_BLUE_SIZE, value);
                if (value[0] != blueSize) {
                    continue;
                }
                egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_ALPHA_SIZE, value);
                if (value[0] != alphaSize) {
                    continue;
                }
                egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_DEPTH_SIZE, value);
                if (value[0] < depthSize) {
                    continue;
                }
                egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_STENCIL_SIZE, value);
                if (value[0] >= stencilSize) {
                	return true;
                }
            }
        }
        return false;
    }
}
