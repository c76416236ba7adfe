// Stand-in for Cocos2d-x's Cocos2dxHelper, the Java side of the engine (the engine itself is the
// native libgame, which is not rebuilt here). It keeps the listener and the engine's
// paused/running state; there is no sound engine to pause or reload.
package org.cocos2dx.lib;

import android.content.Context;

/**
 * end() only drops the saved context and listener, whereas Cocos2d-x's end() also stops background
 * music and sound effects.
 */
public class Cocos2dxHelper {
    private static Context context = null;
    private static Cocos2dxHelperListener listener = null;
    private static boolean paused = false;

    public static interface Cocos2dxHelperListener {
        void showDialog(String title, String message);

        void showEditTextDialog(String title, String content, int inputMode, int inputFlag,
                                int returnType, int maxLength);

        void runOnGLThread(Runnable runnable);
    }

    public static void init(Context context, Cocos2dxHelperListener listener) {
        Cocos2dxHelper.context = context;
        Cocos2dxHelper.listener = listener;
        paused = false;
    }

    public static void onPause() {
        paused = true;
    }

    public static void onResume() {
        paused = false;
    }

    // Sound effects live in the native engine; the stand-in has none to reload.
    public static void reloadEffects() {
    }

    public static void end() {
        context = null;
        listener = null;
    }
}
