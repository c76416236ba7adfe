// Stand-in for the OptiMad ad network SDK's install tracking. Nothing is sent to OptiMad; it
// reports status 0 for a tracking id and 1 when the id is missing.
package com.sydelix.advertise.optimad;

import android.content.Context;
import android.util.Log;

public class OptiMadTrackingCode {
    private static final String TAG = "OptiMadTrackingCode";

    private static final int STATUS_OK = 0;
    private static final int STATUS_NO_TRACKING_ID = 1;

    private static OptiMadTrackingCode instance = null;

    private OptiMadTrackingCodeListener listener = null;

    private OptiMadTrackingCode() {
    }

    public static OptiMadTrackingCode getInstance() {
        if (instance == null) {
            instance = new OptiMadTrackingCode();
        }
        return instance;
    }

    public void setTrackingListener(OptiMadTrackingCodeListener listener) {
        this.listener = listener;
    }

    public void startTracking(Context context, String id) {
        int status = (id != null && id.length() > 0) ? STATUS_OK : STATUS_NO_TRACKING_ID;
        Log.i(TAG, "tracking " + id + ": status " + status);
        if (listener != null) {
            listener.onTrackingStatus(status);
        }
    }
}
