/*
 * Caches the device's display metrics and a status bar height derived from screen density, so
 * other code can read the screen size without holding an Activity. init must run before any
 * getter, because the getters read the static metrics object that init fills in.
 * convertRectsToScreenSize maps each named rect through the rect's own conversion and returns the
 * results in a new map.
 */
package com.ralnevan.android.sphybrid.utils;

import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;

import com.ralnevan.android.sphybrid.widgets.WGFViewRect;

import java.util.HashMap;
import java.util.Iterator;

public class ScreenUtils {
	
	private static DisplayMetrics sDisplayMetrics;
	
	private static final int LOW_DPI_STATUS_BAR_HEIGHT = 19;
	private static final int MEDIUM_DPI_STATUS_BAR_HEIGHT = 25;
	private static final int HIGH_DPI_STATUS_BAR_HEIGHT = 38;
	private static final int XHIGH_DPI_STATUS_BAR_HEIGHT = 50;
	
	private static int statusBarHeight;
	
	// Fixed metrics for some known models; all others are queried from the display.
	private static DisplayMetrics getDisplayMetricsByModel(Activity activity) {
		// Filled either from the fixed values below or from the live display. Fields left unset
		// keep their defaults.
		DisplayMetrics dm = new DisplayMetrics();
		String model = Build.MODEL;
		// indexOf is a substring test, so any model string that contains the code matches. The
		// branches are checked in order.
		if (model.indexOf("GT-I9100") != -1) {
			dm.densityDpi = 240;
			dm.widthPixels = 480;
			dm.heightPixels = 800;
		} else if (model.indexOf("Nexus 7") != -1) {
			dm.densityDpi = 213;
			dm.widthPixels = 800;
			dm.heightPixels = 1205;
		} else if (model.indexOf("GT-N7000") != -1) {
			dm.densityDpi = 320;
			dm.widthPixels = 800;
			dm.heightPixels = 1280;
		}  else if (model.indexOf("GT-N7100") != -1) {
			dm.densityDpi = 320;
			dm.widthPixels = 720;
			dm.heightPixels = 1280;
		} else {
			// Any other model gets its metrics from the real default display. The call writes into
			// dm in place.
			activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		}
		return dm;
	}

	public static void init(Activity activity) {
		sDisplayMetrics = getDisplayMetricsByModel(activity);
		// Density alone picks the height. For example, GT-I9100 (240, high) gives 38 and GT-N7000
		// (320, xhigh) gives 50. Nexus 7 (213) matches no case, so it falls to the default of 25.
		switch(sDisplayMetrics.densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
			statusBarHeight = LOW_DPI_STATUS_BAR_HEIGHT;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			statusBarHeight = MEDIUM_DPI_STATUS_BAR_HEIGHT;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			statusBarHeight = HIGH_DPI_STATUS_BAR_HEIGHT;
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			statusBarHeight = XHIGH_DPI_STATUS_BAR_HEIGHT;
			break;
		default:
			statusBarHeight = MEDIUM_DPI_STATUS_BAR_HEIGHT;
			break;
		}
	}
	
	public static int getScreenWidth() {
		return sDisplayMetrics.widthPixels;
	}
	
	public static int getScreenHeight() {
		return sDisplayMetrics.heightPixels;
	}

	public static int getStatusBarHeight() {
		return statusBarHeight;
	}
	
    public static HashMap<String, WGFViewRect> convertRectsToScreenSize(HashMap<String, WGFViewRect> rects) {
    	HashMap<String, WGFViewRect> newRects = new HashMap<String, WGFViewRect>();
        // The input map is left untouched. The result has the same keys, and an empty input gives
        // an empty map. Every value must be non-null, because convertWVGAtoScreenSize is called on
        // it directly.
        Iterator<String> it = rects.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            WGFViewRect convertedRect = rects.get(key).convertWVGAtoScreenSize();
            newRects.put(key, convertedRect);
        }
        return newRects;
    }

}
