/*
 * Starts the LINE tracker for the given context and sends an install event through a lazily
 * created singleton. Any exception from the SDK is logged and swallowed, so the caller always
 * continues.
 */
package com.sydelix.advertise.line;

import android.content.Context;

import com.sydelix.androidpn.client.MLog;

import jp.naver.line.freecoin.sdk.LineTracker;

public class RalnevanLineUtility {

	private static RalnevanLineUtility mLineUtility = null;

	private RalnevanLineUtility() {
	}

	public static RalnevanLineUtility getInstance() {
		if (mLineUtility == null) {
			mLineUtility = new RalnevanLineUtility();
		}
		return mLineUtility;
	}
	
	public void sendLineAction(Context context) {
		if (context != null) {
			try {
				// The tracker must be started before getInstance is used to send the event.
				LineTracker.startTracker(context);
				LineTracker.getInstance().sendInstallEvent();
				MLog.w("RalnevanMetapsUtility", "Line is set!");
			} catch (Exception e) {
				MLog.i("RalnevanMetapsUtility", "@@Line " + e.toString());
				e.printStackTrace();
			}
		}
	}
}
