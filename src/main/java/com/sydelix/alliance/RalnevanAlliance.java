/*
 * Launches an external flow with startActivityForResult from an intent URI string. Before that, it
 * initialises the shared resource helper and stores the user agent and cookie domain in public
 * static fields for other code to read. Parse or launch failures are logged and shown as a short
 * toast. The toast text is looked up in the resource helper by the exception's name.
 * doTaskBeforeLogin reports success to the listener when both arguments are non-null.
 */
package com.sydelix.alliance;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

import com.sydelix.androidpn.client.MLog;
import com.sydelix.alliance.utils.RalnevanResource;

import java.net.URISyntaxException;

public class RalnevanAlliance {
	private static final String TAG = "RalnevanAlliance";
	public static String COOKIE_DOMAIN;
	public static String USER_AGENT;

	/**
	 * The request code used for the launch, so the result can be matched in onActivityResult.
	 */
	public static final int ALLIANCE_REQUEST_CODE = 1;
	public static final int ALLIANCE_COIN_HIST_REFRESH_CODE = 9;
	private static RalnevanAlliance mAllianceBase = null;
	
	private RalnevanAlliance() {
		MLog.w(TAG, "RalnevanAlliance_TC_Common v1.0");
	}
	
	public static RalnevanAlliance getInstance() {
		if (mAllianceBase == null) {
			mAllianceBase = new RalnevanAlliance();
		}
		return mAllianceBase;
	}
	
	public void execute(Activity activity, String intent, String userAgent, String cookieDomain){
		try {
			// This runs first because both catch blocks read their toast text from the resource
			// helper.
			RalnevanResource.getInstance().initialize(activity);
			USER_AGENT = userAgent;
			COOKIE_DOMAIN = cookieDomain;
			Intent parsedIntent = Intent.parseUri(intent, 0);
			if (parsedIntent != null) {
				MLog.d(TAG, "mintent=" + parsedIntent);
				activity.startActivityForResult(parsedIntent, ALLIANCE_REQUEST_CODE);
			}
		} catch (URISyntaxException e) {
			MLog.e(TAG, e.toString());
			showToast(activity, RalnevanResource.getInstance().getString("URISyntaxException"));
		} catch (ActivityNotFoundException e) {
			MLog.e(TAG, e.toString());
			showToast(activity, RalnevanResource.getInstance().getString("ActivityNotFoundException"));
		}
	}

    public void doTaskBeforeLogin(Activity activity, RalnevanAllianceLoginListener loginListener){
        if(activity == null){
            MLog.e(TAG, "activity is null!");
            return;
        }
        if (loginListener == null) {
            MLog.e(TAG, "listener is null!");
            return;
        }
        loginListener.finishLogin(true);
    }

	public void showToast(Activity activity, String msg) {
		Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
	}

}
