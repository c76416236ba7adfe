/*
 * Wraps android.util.Log at each level and puts "ww--" in front of every message. isLogEnable is a
 * compile-time constant, so setting it to false turns off all output.
 */
package com.sydelix.androidpn.client;

import android.util.Log;

public class MLog {

	public static final boolean isLogEnable = true;
	
	public static void v(String tag, String msg){
		if (isLogEnable){
			Log.v(tag,"ww--"+msg);
		}
	}
	
	public static void d(String tag, String msg){
		if (isLogEnable){
			Log.d(tag,"ww--"+msg);
		}
	}

	public static void i(String tag, String msg){
		if (isLogEnable){
			Log.i(tag,"ww--"+msg);
		}
	}
	
	public static void w(String tag, String msg){
		if (isLogEnable){
			Log.w(tag,"ww--"+msg);
		}
	}
	
	public static void e(String tag, String msg){
		if (isLogEnable){
			Log.e(tag,"ww--"+msg);
		}
	}
}
