package org.dradenex.coloring.book.util;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * EGL set-up of a GLSurfaceView: a GLES 2 context that shares its objects with sharedContext.
 */
public class EglSetup {
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    /** Context the next created context shares textures and programs with; EGL_NO_CONTEXT for none. */
    public static EGLContext sharedContext = EGL10.EGL_NO_CONTEXT;

    /**
     * RGBA 8888 when translucent, else RGB 565, with the given depth and stencil sizes.
     */
    public static void configure(GLSurfaceView view, boolean translucent, int depth, int stencil) {
        view.setEGLContextClientVersion(2);
        view.setEGLContextFactory(new GLSurfaceView.EGLContextFactory() {
            @Override
            public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
                int[] attribs = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
                EGLContext context = egl.eglCreateContext(display, config, sharedContext, attribs);
                if (sharedContext == EGL10.EGL_NO_CONTEXT) {
                    sharedContext = context;
                }
                return context;
            }

            @Override
            public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
                if (context == sharedContext) {
                    sharedContext = EGL10.EGL_NO_CONTEXT;
                }
                egl.eglDestroyContext(display, context);
            }
        });
        if (translucent) {
            view.setEGLConfigChooser(8, 8, 8, 8, depth, stencil);
        } else {
            view.setEGLConfigChooser(5, 6, 5, 0, depth, stencil);
        }
    }
}
