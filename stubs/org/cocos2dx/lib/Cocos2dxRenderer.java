// Stand-in for Cocos2d-x's Cocos2dxRenderer. The real renderer calls into the native engine
// (libgame, not rebuilt here) on the GL thread; this one draws nothing, and no GL thread runs it.
package org.cocos2dx.lib;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Cocos2dxRenderer implements GLSurfaceView.Renderer {
    // The game's engine build takes a flag here (upstream's constructor takes none); its meaning
    // lives in the native engine, so the stand-in only accepts it.
    public Cocos2dxRenderer(boolean flag) {
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
    }
}
