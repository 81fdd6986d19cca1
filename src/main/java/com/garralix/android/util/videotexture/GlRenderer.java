package com.garralix.android.util.videotexture;

import android.media.MediaPlayer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.util.Log;

import com.garralix.android.util.ErrorLogger;

/**
 * Runs an OpenGL ES 2.0 render loop on its own thread, drawing into a window surface (a Surface,
 * SurfaceTexture or SurfaceHolder). Subclasses set up and free their GL objects in initGl and
 * releaseGl, and draw in drawFrame, which returns true when it drew a new frame to show.
 */
public abstract class GlRenderer implements Runnable {
    private static final String TAG = "GlRenderer";
    /**
     * Wait between polls when no new frame was drawn; longer while the player is paused.
     */
    private static final long IDLE_WAIT_MS = 5;
    private static final long PAUSED_WAIT_MS = 30;

    protected int width;
    protected int height;

    private final Object surface;
    private volatile boolean running;
    private Thread renderThread;
    private MediaPlayer player;

    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    public GlRenderer(Object surface, int width, int height) {
        this.surface = surface;
        this.width = width;
        this.height = height;
    }

    /**
     * Draws one frame; returns true when a new frame was drawn and should be shown.
     */
    protected abstract boolean drawFrame();

    /**
     * Called on the render thread once the GL context is current.
     */
    protected abstract void initGl();

    /**
     * Called on the render thread before the GL context goes away.
     */
    protected abstract void releaseGl();

    /**
     * The player whose frames are drawn; while it is paused the loop polls less often.
     */
    public void setPlayer(MediaPlayer player) {
        this.player = player;
    }

    /**
     * Starts the render thread. Does nothing while it already runs.
     */
    protected void startRendering() {
        if (renderThread != null) {
            return;
        }
        running = true;
        renderThread = new Thread(this, TAG);
        renderThread.start();
    }

    /**
     * Stops the render loop; the thread frees the GL objects and the EGL context on its way out.
     */
    public void release() {
        running = false;
        Thread thread = renderThread;
        renderThread = null;
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void run() {
        try {
            if (!initEgl()) {
                return;
            }
            initGl();
            while (running) {
                boolean drawn = drawFrame();
                if (drawn) {
                    EGL14.eglSwapBuffers(eglDisplay, eglSurface);
                } else {
                    Thread.sleep(isPlayerPaused() ? PAUSED_WAIT_MS : IDLE_WAIT_MS);
                }
            }
            releaseGl();
        } catch (InterruptedException e) {
            releaseGl();
        } catch (Exception e) {
            ErrorLogger.log(e);
        } finally {
            releaseEgl();
        }
    }

    private boolean isPlayerPaused() {
        try {
            return player != null && !player.isPlaying();
        } catch (IllegalStateException e) {
            return true;
        }
    }

    private boolean initEgl() {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (eglDisplay == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            Log.e(TAG, "eglInitialize failed");
            return false;
        }
        int[] attribs = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(eglDisplay, attribs, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] == 0) {
            Log.e(TAG, "eglChooseConfig failed");
            return false;
        }
        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
        int[] surfaceAttribs = {EGL14.EGL_NONE};
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], surface, surfaceAttribs, 0);
        if (eglContext == EGL14.EGL_NO_CONTEXT || eglSurface == EGL14.EGL_NO_SURFACE) {
            Log.e(TAG, "egl context or surface failed");
            return false;
        }
        return EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
    }

    private void releaseEgl() {
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (eglSurface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(eglDisplay, eglSurface);
            }
            if (eglContext != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroyContext(eglDisplay, eglContext);
            }
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(eglDisplay);
        }
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
    }
}
