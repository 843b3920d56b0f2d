/*
 * Provides an abstract TextureView that renders OpenGL ES 2.0 content on its own thread;
 * subclasses supply prepareGL, drawGLContent and cleanUp, which are all called on that thread.
 * When the surface becomes available, a RenderThread is started and a Choreographer frame callback
 * is posted. Each vsync calls reDraw, which interrupts the render thread out of its sleep so it
 * draws and swaps a frame. Stopping sets isFinished and interrupts the thread, so the loop ends
 * and the thread tears down EGL; onSurfaceTextureDestroyed also joins it before the surface is
 * released. onPause and onResume only remove or re-post the frame callback.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Choreographer;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.gardafen.members.sdk.MainActivity;

import java.lang.ref.WeakReference;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

public abstract class GLTextureView extends
    TextureView implements TextureView.SurfaceTextureListener, Choreographer.FrameCallback {
  @Override
  public void doFrame(long frameTimeNanos) {
    // Returning without reposting ends the callback chain once the render thread has been stopped
    // or destroyed.
    if (renderThread == null)
      return;
    // The handler is created at the start of run(), so a non-null handler shows the thread has
    // started before it is woken.
    if (renderThread.getHandler() != null) {
      reDraw();
    }
    // Reposting keeps one redraw request per display frame while rendering runs.
    Choreographer.getInstance().postFrameCallback(this);
  }

  /**
   * Only the vsync callbacks stop; the render thread stays alive and asleep until reDraw or a stop
   * wakes it.
   */
  public void onPause() {
    if (renderThread != null) {
      Choreographer.getInstance().removeFrameCallback(this);
    }
  }

  public void onResume() {
    if (renderThread != null) {
      Choreographer.getInstance().postFrameCallback(this);
    }
  }

  public GLTextureView(Context context) {
    super(context);
    // Non-opaque, so areas the GL content leaves transparent show the views behind it.
    this.setOpaque(false);
    this.density = getResources().getDisplayMetrics().density;
    setSurfaceTextureListener(this);
  }

  @Override
  public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
    // The size is stored and the thread started before the first frame callback is posted, so
    // redraw requests only begin after the thread exists.
    startRenderThread(surface, width, height);
    Choreographer.getInstance().postFrameCallback(this);
  }

  @Override
  public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
  }

  @Override
  public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
    // Blocks until the render thread exits before the surface goes away. Returning true tells
    // TextureView to release the SurfaceTexture itself.
    if (renderThread != null && !renderThread.isFinished) {
      renderThread.finish();
      renderThread.interrupt();
      try {
        // Joining lets finishGL destroy the EGL surface and context before TextureView releases
        // the SurfaceTexture. If this waiting thread is interrupted, the wait is simply abandoned.
        renderThread.join();
      } catch (InterruptedException e) {
      }
      renderThread = null;
    }
    return true;
  }

  @Override
  public void onSurfaceTextureUpdated(SurfaceTexture surface) {
  }

  /**
   * Owns the EGL display, config, context and window surface; all of them are created and used
   * only on this thread.
   */
  private class RenderThread extends Thread {
    private final SurfaceTexture mSurface;
    private EGL10 mEgl;
    private EGLDisplay mEglDisplay;
    private EGLConfig mEglConfig;
    private EGLSurface mEglSurface;
    private EGLContext mEglContext;
    private GL mGL;

    // handler bound to this thread's looper
    private volatile RenderHandler mHandler;

    GLTextureView glView;

    /**
     * Set by finish(), by a failed buffer swap or make-current, or by EGL and GL error checks; the
     * run loop tests it after each frame.
     */
    boolean isFinished;

    Surface externalSurface;
    SurfaceTexture externalSurfaceTexture;

    private void shutdown() {
      Looper.myLooper().quit();
    }

    RenderThread(GLTextureView glView, SurfaceTexture surface) {
      mSurface = surface;
      this.glView = glView;
    }

    public RenderHandler getHandler() {
      return mHandler;
    }

    /**
     * Order matters here: EGL must be current before prepareGL runs, and finishGL runs on this
     * same thread after the loop, so teardown happens where the context is current.
     */
    @Override
    public void run() {
      Looper.prepare();

      mHandler = new RenderHandler(this);
      initGL();
      releaseSurface();

      glView.prepareGL();

      while (!isFinished) {
        drawFrame();
      }

      finishGL();
    }

    private void drawFrame() {
      checkCurrent();

      glView.drawGLContent();

      // A failed swap, such as when the window surface is gone, ends the loop.
      if (!mEgl.eglSwapBuffers(mEglDisplay, mEglSurface)) {
        isFinished = true;
      }
      checkEglError();
      if (isFinished) {
        return;
      }

      // wait until interrupted by reDraw() or stopRenderThread()
      try {
        // An interrupt that arrives while drawing leaves the thread's interrupt flag set, so this
        // sleep throws at once and the next frame is drawn without waiting.
        Thread.sleep(Long.MAX_VALUE);
      } catch (InterruptedException e) {
      }
    }

    /**
     * Can be called more than once, because both references are nulled after release; run calls it
     * right after initGL, and finishGL calls it again.
     */
    public void releaseSurface() {
      if (externalSurface != null) {
        externalSurface.release();
      }
      if (externalSurfaceTexture != null) {
        externalSurfaceTexture.release();
      }
      externalSurface = null;
      externalSurfaceTexture = null;
    }

    private void checkEglError() {
      final int error = mEgl.eglGetError();
      if (error != EGL10.EGL_SUCCESS) {
        setError();
        isFinished = true;
      }
    }

    private void checkGlError(String op) {
      if (GLES20.glGetError() != GLES20.GL_NO_ERROR) {
        setError();
        isFinished = true;
      }

    }

    /**
     * View changes must run on the UI thread, so hiding the transition view, the logo and the
     * blocking background is posted there; the view's context is cast to MainActivity.
     */
    private void setError() {
      final MainActivity mainAct = (MainActivity) glView.getContext();
      mainAct.runOnUiThread(new Runnable() {
        public void run() {
          mainAct.removeTransitionView();
          mainAct.pinScreenGardafenLogo.setVisibility(View.GONE);
          mainAct.pinScreenBlockingBackground.setVisibility(View.GONE);
        }
      });
    }

    /**
     * Runs the subclass cleanUp while the context is still current. It then unbinds the context
     * before destroying the context and surface and terminating the display.
     */
    private void finishGL() {
      if (glView != null) {
        glView.cleanUp();
      }
      releaseSurface();

      mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
          EGL10.EGL_NO_CONTEXT);
      if (mEglContext != null) {
        mEgl.eglDestroyContext(mEglDisplay, mEglContext);
      }
      if (mEglSurface != null) {
        mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
      }
      if (mEglDisplay != null) {
        mEgl.eglTerminate(mEglDisplay);
      }

    }

    /**
     * EGL10 has no names for these EGL 1.4 values, so they are declared here for requesting an ES
     * 2.0 config and context.
     */
    private static final int EGL_OPENGL_ES2_BIT = 0x0004;
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    /**
     * Rebinds only when another context or draw surface is current; if rebinding fails, the loop
     * ends.
     */
    private void checkCurrent() {
      if (!mEglContext.equals(mEgl.eglGetCurrentContext())
          || !mEglSurface.equals(mEgl.eglGetCurrentSurface(EGL10.EGL_DRAW))) {
        if (!mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext)) {
          isFinished = true;
        }
      }
    }

    /**
     * A bad-native-window error during surface creation returns early without notifying the
     * activity. Other surface-creation or make-current failures call setError and set isFinished.
     */
    private void initGL() {
      mEgl = (EGL10) EGLContext.getEGL();
      this.mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
      if (mEglDisplay == EGL10.EGL_NO_DISPLAY) {
        isFinished = true;
      }

      int[] version = new int[2];
      if (!mEgl.eglInitialize(this.mEglDisplay, version)) {
        isFinished = true;
      }

      mEglConfig = chooseEglConfig();
      if (mEglConfig == null) {
        isFinished = true;
      }

      mEglContext = createContext(mEgl, mEglDisplay, mEglConfig);

      mEglSurface = mEgl.eglCreateWindowSurface(this.mEglDisplay, mEglConfig, mSurface, null);

      if (mEglSurface == null || mEglSurface == EGL10.EGL_NO_SURFACE) {
        int error = mEgl.eglGetError();
        if (error == EGL10.EGL_BAD_NATIVE_WINDOW) {
          return;
        }
        setError();
        isFinished = true;
      }
      if (!mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext)) {
        setError();
        isFinished = true;
      }
      this.mGL = mEglContext.getGL();
    }

    EGLContext createContext(EGL10 egl, EGLDisplay eglDisplay, EGLConfig eglConfig) {
      // Requests client version 2 so that GLES20 calls work on the new context, which shares with
      // no other context.
      int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};

      return egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
    }

    /**
     * Asks for at most one matching config, and returns null when the call fails or finds none.
     */
    private EGLConfig chooseEglConfig() {
      int[] configsCount = new int[1];
      EGLConfig[] configs = new EGLConfig[1];
      int[] configSpec = getConfig();
      return !mEgl.eglChooseConfig(mEglDisplay, configSpec, configs, 1, configsCount)
          || configsCount[0] <= 0 ? null : configs[0];
    }

    /**
     * Requests RGBA 8-8-8-8 with no depth or stencil buffer; the 8-bit alpha channel matches the
     * non-opaque view.
     */
    private int[] getConfig() {
      return new int[] {EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_RED_SIZE, 8,
          EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_ALPHA_SIZE, 8,
          EGL10.EGL_DEPTH_SIZE, 0, EGL10.EGL_STENCIL_SIZE, 0, EGL10.EGL_NONE};
    }

    void finish() {
      this.isFinished = true;
    }
  }

  abstract void drawGLContent();

  protected abstract void cleanUp();

  protected abstract void prepareGL();

  int width;
  int height;
  RenderThread renderThread;
  float density;

  /**
   * The size is recorded before start() so the render thread can read it when it begins.
   */
  private void startRenderThread(SurfaceTexture surface, int width, int height) {
    renderThread = new RenderThread(this, surface);

    if (renderThread != null) {
      this.width = width;
      this.height = height;
    }
    renderThread.start();
  }

  /**
   * Wakes the thread so its loop sees isFinished and runs finishGL, but does not wait for it.
   * Clearing the field also stops doFrame from reposting.
   */
  public void stopRenderThread() {
    if (renderThread != null) {
      renderThread.finish();
      renderThread.interrupt();
      renderThread = null;
    }
  }

  /**
   * Returns false when there is no render thread at all, so it reports true only for a thread that
   * is still referenced and has stopped itself or been told to stop.
   */
  public boolean isFinished() {
    return (renderThread != null && renderThread.isFinished);
  }

  /**
   * Interrupting wakes the thread from its sleep in drawFrame so it renders one more frame.
   */
  public void reDraw() {
    if (renderThread != null) {
      if (!renderThread.isFinished)
        renderThread.interrupt();
    }
  }

  /**
   * Created inside run() after Looper.prepare, so it is bound to the render thread's looper. The
   * weak reference means queued messages do not keep a finished thread reachable.
   */
  private class RenderHandler extends Handler {

    private static final int MSG_DO_FRAME = 1;
    private static final int MSG_SHUTDOWN = 2;

    // Weak reference to the render thread.
    private WeakReference<RenderThread> mWeakRenderThread;

    public RenderHandler(RenderThread thread) {
      mWeakRenderThread = new WeakReference<>(thread);
    }

    /**
     * Sends the "do frame" message.
     */
    public void sendDoFrame() {
      sendMessage(obtainMessage(MSG_DO_FRAME));
    }

    /**
     * Sends the "shutdown" message, which tells the render thread to halt.
     */
    public void sendShutdown() {
      sendMessage(obtainMessage(MSG_SHUTDOWN));
    }

    @Override
    public void handleMessage(Message msg) {
      int what = msg.what;

      // Messages that arrive after the thread has been collected are dropped.
      RenderThread renderThread = mWeakRenderThread.get();
      if (renderThread == null) {
        return;
      }

      switch (what) {
        case MSG_DO_FRAME:
          renderThread.drawFrame();
          break;
        case MSG_SHUTDOWN:
          // Quitting the looper ends message handling on the render thread.
          renderThread.shutdown();
          break;
        default:
          // any unknown messages will be ignored
          break;
      }
    }
  }
}
