// Stand-in for the app's wrapper around the Metaps ad network, whose SDK nothing here provides. It
// keeps the app object and "sends" the action by logging it and remembering that it was sent.
package com.sydelix.advertise.metaps;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class RalnevanMetapsUtility {
    private static final String TAG = "RalnevanMetapsUtility";

    private static RalnevanMetapsUtility instance = null;

    private JSONObject appObject = null;
    private boolean actionSent = false;

    private RalnevanMetapsUtility() {
    }

    public static RalnevanMetapsUtility getInstance() {
        if (instance == null) {
            instance = new RalnevanMetapsUtility();
        }
        return instance;
    }

    public void setAppObject(JSONObject appObject) {
        this.appObject = appObject;
    }

    public void sendMetapsAction(Context context) {
        if (appObject == null) {
            Log.w(TAG, "no Metaps app object; action not sent");
            return;
        }
        actionSent = true;
        Log.i(TAG, "Metaps action sent: " + appObject);
    }
}
