// Stand-in for LINE's free-coin tracker SDK: it records the install event and logs it; nothing is
// sent to LINE.
package jp.naver.line.freecoin.sdk;

import android.content.Context;
import android.util.Log;

public class LineTracker {
    private static final String TAG = "LineTracker";

    private static LineTracker instance = null;

    private final Context context;
    private boolean installEventSent = false;

    private LineTracker(Context context) {
        this.context = context;
    }

    public static void startTracker(Context context) {
        if (instance == null) {
            instance = new LineTracker(context.getApplicationContext());
        }
    }

    public static LineTracker getInstance() {
        if (instance == null) {
            throw new IllegalStateException("LineTracker.startTracker has not been called");
        }
        return instance;
    }

    public void sendInstallEvent() {
        installEventSent = true;
        Log.i(TAG, "install event sent for " + context.getPackageName());
    }
}
