/*
 * A Cocos2dx GL surface set up with an alpha-capable EGL config and a translucent surface placed
 * above other windows, with a switch that lets the host keep touches from reaching the game.
 */
package jp.obtarel.dot;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.MotionEvent;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

// The game's GL view, drawn with an alpha channel on top of the web view so the page shows through
// where the game draws nothing.
public class TranslucentGLSurfaceView extends Cocos2dxGLSurfaceView {

    private boolean isEnableTouchEvent = true;

    public TranslucentGLSurfaceView(Context context) {
        super(context);

        // RGBA8888 with a 16-bit depth buffer. This only stores the chooser, so it must come
        // before the renderer is set.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        setZOrderOnTop(true);
    }

    // While disabled, touches do not reach the game.
    public void setIsEnableTouchEvent(boolean isEnable) {
        isEnableTouchEvent = isEnable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnableTouchEvent) {
            // Returning false reports the touch as unhandled, so the game never sees it while the
            // flag is off.
            return false;
        }

        return super.onTouchEvent(event);
    }
}
