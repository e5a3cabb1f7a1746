package com.google.android.gles_jni;

import javax.microedition.khronos.opengles.GL;

/**
 * Test stand-in for the platform's GL binding (see EGLImpl): EGL10.EGL_NO_CONTEXT makes one.
 */
public class GLImpl implements GL {
}
