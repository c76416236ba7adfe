// Stand-in for the platform SDK's app analytics: configures tracking and opens and closes the
// tracking session. Nothing is sent anywhere; it only keeps its state and logs.
package jp.obtarel.platform;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PlatformTrackingReceiver {
    private static final String TAG = "PlatformTracking";

    private static boolean configured = false;
    private static boolean sessionStarted = false;

    public static void configure(Context context) {
        configured = true;
        Log.i(TAG, "configured");
    }

    public static void startSession(Context context, Intent intent) {
        sessionStarted = true;
        Log.i(TAG, "session started" + (configured ? "" : " (not configured)"));
    }

    public static void stopSession(Context context) {
        if (sessionStarted) {
            sessionStarted = false;
            Log.i(TAG, "session stopped");
        }
    }
}
