package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL;

/**
 * Test stand-in for the platform's EGL binding, whose native part the JVM lacks: EGLContext
 * creates one when first touched (DrawingView reads EGL10.EGL_NO_CONTEXT). Nothing draws here, so
 * nothing calls it.
 */
public class EGLImpl implements EGL {
}
