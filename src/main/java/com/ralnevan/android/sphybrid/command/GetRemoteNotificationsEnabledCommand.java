/*
 * Gives the page a function that asks the platform whether remote notifications are on, and
 * answers through the page's callback registry. The page stores its callback at the next registry
 * index and goes to a sphybrid url that carries that index as cbid. execute reads cbid back, and
 * once PlatformProxy answers, JSCallback calls the stored callback.
 */
package com.ralnevan.android.sphybrid.command;

import com.ralnevan.android.sphybrid.WGFError;
import com.ralnevan.android.sphybrid.utils.Log;

import java.util.Map;

import jp.obtarel.dot.Dot;
import jp.obtarel.platform.PlatformError;
import jp.obtarel.platform.PlatformProxy;
import jp.obtarel.platform.PlatformSuccessCallback;

public class GetRemoteNotificationsEnabledCommand implements Command {
    private static String TAG = "GetRemoteNotificationsEnabledCommand";
    public static int ERROR_CODE_GET_REMOTE_NOTIFICATIONS_ENABLED_FAILED = 10004;

    @Override
    public String getName() {
        return "/get_remote_notifications_enabled";
    }

    @Override
    public String getJSInterface() {
        // The registry must already exist with a length, because the new id is that length: with
        // three callbacks stored, the next one gets id 3.
        String js = "window.sphybrid.getRemoteNotificationsEnabled = function(callback){" +
                "  var callbackId = window.sphybrid.callbackRegistry.length;" +
                "  window.sphybrid.callbackRegistry[callbackId] = callback;" +
                "  location.href=\"sphybrid://" + this.getName() + "#cbid=\" + callbackId;" +
                "};";
        return js;
    }

    // Answers callback(null, enabled), or callback(error, null).
    @Override
    public void execute(final Dot activity, Map<String, String> params) {
        final String callbackId = params.get("cbid");
        PlatformProxy.getRemoteNotificationsEnabled(new PlatformSuccessCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onSuccess(boolean enabled) {
                // The result goes in as a JavaScript literal, so the page gets the boolean true or
                // false, not a string.
                JSCallback.invoke(activity, callbackId, null, String.valueOf(enabled));
            }

            @Override
            public void onError(PlatformError error) {
                Log.w(TAG, "getRemoteNotificationsEnabled error: " + error.getDescription());
                JSCallback.invoke(activity, callbackId,
                        new WGFError(ERROR_CODE_GET_REMOTE_NOTIFICATIONS_ENABLED_FAILED, error.getDescription()), "null");
            }
        });
    }
}
