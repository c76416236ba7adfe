/*
 * A shared instance, created when first needed, that turns string resource names into text once
 * initialize has given it a context.
 */
package com.sydelix.alliance.utils;

import android.app.Activity;
import android.content.Context;

// Looks up the alliance's messages among the app's string resources.
public class RalnevanResource {

	private static RalnevanResource mResource = null;

	private Context context = null;

	private RalnevanResource() {
	}

	public static RalnevanResource getInstance() {
		if (mResource == null) {
			mResource = new RalnevanResource();
		}
		return mResource;
	}

	public void initialize(Activity activity) {
		// Holds the application context, which outlives the activity passed in.
		context = activity.getApplicationContext();
	}

	// The string resource named key; the key itself when there is none.
	public String getString(String key) {
		if (context == null || key == null) {
			return key;
		}

		int id = context.getResources().getIdentifier(key, "string", context.getPackageName());

		// getIdentifier returns 0 for an unknown name, so "missing_key" comes back as
		// "missing_key".
		if (id == 0) {
			return key;
		}
		return context.getResources().getString(id);
	}
}
