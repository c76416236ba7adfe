/*
 * Lets the page open a platform user profile. window.sphybrid.openUserProfile(value) navigates
 * with the value placed after #userId=. execute reads it back as the userId parameter and passes
 * it to PlatformProxy.openUserProfile.
 */
package com.ralnevan.android.sphybrid.command;

import com.ralnevan.android.sphybrid.utils.Log;

import java.util.Map;

import jp.obtarel.dot.Dot;
import jp.obtarel.platform.PlatformError;
import jp.obtarel.platform.PlatformProxy;
import jp.obtarel.platform.PlatformSuccessCallback;

public class OpenUserProfileCommand implements Command {
    private String TAG = "OpenUserProfileCommand";

    @Override
    public String getName() {
        return "/open_user_profile";
    }

    @Override
    public String getJSInterface() {
        String js = "window.sphybrid.openUserProfile = function(value){ location.href=\"sphybrid://" + this.getName() + "#userId=\" + value; };";
        return js;
    }

    @Override
    public void execute(Dot activity, Map<String, String> params) {
        // userId is null when the page left it out.
        String userid = params.get("userId");
        PlatformProxy.openUserProfile(activity, userid, new PlatformSuccessCallback() {

            @Override
            public void onError(PlatformError error) {
                // Errors and dismissal are only logged, and the page gets no result back.
                Log.i(TAG, "openUserProfile error: " + error.getDescription());
            }

            @Override
            public void onSuccess() {

            }

            @Override
            public void onDismiss() {
                Log.i(TAG, "openUserProfile dismissed");
            }
        });
    }
}
