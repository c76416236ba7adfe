/*
 * Created on the first getInstance call and shared after that. publishInstallAsync does nothing
 * until setAppId has run.
 */
package com.sydelix.advertise.facebook;

import android.content.Context;

import com.facebook.AppEventsLogger;

// Keeps the Facebook app id and publishes the install through the Facebook SDK.
public class RalnevanFacebookUtility {

	private static RalnevanFacebookUtility mFacebookUtility = null;

	private String appId = null;

	private RalnevanFacebookUtility() {
	}

	public static RalnevanFacebookUtility getInstance() {
		if (mFacebookUtility == null) {
			mFacebookUtility = new RalnevanFacebookUtility();
		}
		return mFacebookUtility;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void clear() {
		// After clear, publishInstallAsync does nothing until setAppId is called again.
		appId = null;
	}

	// Does nothing until an app id is set.
	public void publishInstallAsync(Context context) {
		// An empty id counts as unset, and so does a null context.
		if (context != null && appId != null && !appId.equals("")) {
			AppEventsLogger.activateApp(context, appId);
		}
	}
}
