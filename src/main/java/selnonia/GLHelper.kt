/*
 * Blanks a Surface by making a temporary EGL display, context and window surface, clearing once
 * and presenting the frame. All of these are unbound and released again before the call returns.
 */
package selnonia

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.GLES20
import android.util.Log
import android.view.Surface

object GLHelper {
    /**
     * Clears the surface that the player drew on to black, through a short-lived EGL context.
     * Where the host has no GL, it logs and leaves the surface as it is.
     */
    fun clearSurface(surface: Surface) {
        try {
            val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
            val version = IntArray(2)
            // eglInitialize writes the major and minor EGL versions into version[0] and
            // version[1]. A false return ends the call before any config is chosen.
            if (display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, version, 0, version, 1)) {
                Log.w("GLHelper", "No EGL display: the surface is not cleared")
                return
            }
            // Asks for an 8-bit RGB config that can render OpenGL ES 2, the client version the
            // context below requests.
            val attributes = intArrayOf(EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE)
            val configs = arrayOfNulls<EGLConfig>(1)
            val count = IntArray(1)
            EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0)
            val context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0)
            val eglSurface = EGL14.eglCreateWindowSurface(display, configs[0], surface, intArrayOf(EGL14.EGL_NONE), 0)
            // The context must be current on this thread before the GLES20 calls can reach the
            // window surface.
            EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context)
            GLES20.glClearColor(0f, 0f, 0f, 1f)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
            // The cleared frame reaches the screen only once the buffers are swapped.
            EGL14.eglSwapBuffers(display, eglSurface)
            // Unbound first, because EGL defers destroying a surface or context while it is
            // current on a thread.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
            EGL14.eglDestroySurface(display, eglSurface)
            EGL14.eglDestroyContext(display, context)
            // Terminating releases what is left on the display; any later use must call
            // eglInitialize again.
            EGL14.eglTerminate(display)
        } catch (e: Throwable) {
            Log.w("GLHelper", "No GL on this host: the surface is not cleared", e)
        }
    }
}
