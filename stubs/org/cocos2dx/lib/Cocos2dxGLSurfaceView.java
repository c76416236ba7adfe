// Stand-in for Cocos2d-x's Cocos2dxGLSurfaceView, the engine's GL view. The engine (the native
// libgame) is not here, so no renderer is set on the GLSurfaceView and no GL thread runs: events
// queued for the GL thread run on the main thread instead, and pause/resume touch no GL thread.
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

/**
 * Touch events are consumed here but never forwarded, whereas Cocos2d-x queues them to its
 * renderer on the GL thread.
 */
public class Cocos2dxGLSurfaceView extends GLSurfaceView {
    private Cocos2dxRenderer renderer = null;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
    }

    // Kept only: GLSurfaceView.setRenderer would start a GL thread.
    public void setCocos2dxRenderer(Cocos2dxRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public void queueEvent(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    // The engine takes every touch on its view.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
