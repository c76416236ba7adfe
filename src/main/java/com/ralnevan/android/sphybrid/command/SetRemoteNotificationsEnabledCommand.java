/*
 * Gives the page a function that turns remote notifications on or off through PlatformProxy and
 * reports the outcome to the callback the page stored under cbid. The flag travels in the url as
 * the text true or false, and JSCallback delivers the answer.
 */
package com.ralnevan.android.sphybrid.command;

import com.ralnevan.android.sphybrid.WGFError;
import com.ralnevan.android.sphybrid.utils.Log;

import java.util.Map;

import jp.obtarel.dot.Dot;
import jp.obtarel.platform.PlatformError;
import jp.obtarel.platform.PlatformProxy;
import jp.obtarel.platform.PlatformSuccessCallback;

public class SetRemoteNotificationsEnabledCommand implements Command {
    private static String TAG = "SetRemoteNotificationsEnabledCommand";
    public static int ERROR_CODE_SET_REMOTE_NOTIFICATIONS_ENABLED_FAILED = 10005;

    @Override
    public String getName() {
        return "/set_remote_notifications_enabled";
    }

    @Override
    public String getJSInterface() {
        // !!enabled turns any page value into a boolean, so the url always carries "enabled=true"
        // or "enabled=false".
        String js = "window.sphybrid.setRemoteNotificationsEnabled = function(enabled, callback){" +
                "  var callbackId = window.sphybrid.callbackRegistry.length;" +
                "  window.sphybrid.callbackRegistry[callbackId] = callback;" +
                "  location.href=\"sphybrid://" + this.getName() + "#enabled=\" + !!enabled + \"&cbid=\" + callbackId;" +
                "};";
        return js;
    }

    // Answers callback(null, enabled) with the value set, or callback(error, null).
    @Override
    public void execute(final Dot activity, Map<String, String> params) {
        final String callbackId = params.get("cbid");
        // Boolean.parseBoolean accepts only "true", in any case; a missing or other value turns
        // notifications off.
        final boolean enabled = Boolean.parseBoolean(params.get("enabled"));
        PlatformProxy.setRemoteNotificationsEnabled(enabled, new PlatformSuccessCallback() {
            @Override
            public void onSuccess() {
                // Sends back the value that was asked for, not a value read back from the
                // platform.
                JSCallback.invoke(activity, callbackId, null, String.valueOf(enabled));
            }

            @Override
            public void onError(PlatformError error) {
                Log.w(TAG, "setRemoteNotificationsEnabled error: " + error.getDescription());
                JSCallback.invoke(activity, callbackId,
                        new WGFError(ERROR_CODE_SET_REMOTE_NOTIFICATIONS_ENABLED_FAILED, error.getDescription()), "null");
            }
        });
    }
}
