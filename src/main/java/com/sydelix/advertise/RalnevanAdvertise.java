/*
 * Reads a JSON configuration string and starts install tracking for up to four ad networks. Each
 * recognised key is first read into a local variable. After parsing, every doX helper runs and
 * skips itself when its value is missing or empty. One lazily created instance is shared. doClear
 * and doResume only forward to the Facebook utility singleton.
 */
package com.sydelix.advertise;

import android.content.Context;

import com.sydelix.advertise.facebook.RalnevanFacebookUtility;
import com.sydelix.advertise.line.RalnevanLineUtility;
import com.sydelix.advertise.metaps.RalnevanMetapsUtility;
import com.sydelix.advertise.optimad.OptiMadTrackingCode;
import com.sydelix.advertise.optimad.OptiMadTrackingCodeListener;
import com.sydelix.androidpn.client.MLog;

import org.json.JSONException;
import org.json.JSONObject;

public class RalnevanAdvertise {
	
	private static RalnevanAdvertise mAdvertiseBase = null;
	
	private RalnevanAdvertise(){
	}
	
	
	/**
	 * The instance is created on the first call and then reused for every later call.
	 */
	public static RalnevanAdvertise getInstance(){
		if(mAdvertiseBase == null){
			mAdvertiseBase = new RalnevanAdvertise();
		}
		return mAdvertiseBase;
	}
	
	
	public void execute(Context context, String advertiseString){
		// Empty input and the literal text "null", in any letter case, are both treated as having
		// no configuration.
		if(context == null || advertiseString == null 
				|| advertiseString.equals("") || advertiseString.equalsIgnoreCase("null")){
			return;
		}
		
		String facebookID = null;
		String optiMadID = null;
		JSONObject metapsObject = null;
		String hasLine = null;
		
		// Keys are read in order: facebook, madhouse, metaps, line. If a JSONException is thrown
		// partway, the keys read before it keep their values and those networks still run. For
		// example, a valid facebook and madhouse value with a non-object metaps still sends
		// Facebook and OptiMad, but skips metaps and line.
		try {
			JSONObject jsonObject = new JSONObject(advertiseString);
			if(jsonObject.has("facebook")){
				facebookID = jsonObject.getString("facebook");
			}
			if(jsonObject.has("madhouse")){
				optiMadID = jsonObject.getString("madhouse");
			}
			if(jsonObject.has("metaps")){
				metapsObject = jsonObject.getJSONObject("metaps");
			}
			if(jsonObject.has("line")){
				// doLine fires only when this value is exactly "true". getString also turns a JSON
				// boolean true into that text.
				hasLine = jsonObject.getString("line");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			MLog.w("RalnevanAdvertise", "Something wrong with ralnevan advertise string = " + advertiseString);
		}
		
		doFacebook(context, facebookID);
		doOptiMad(context, optiMadID);
		doMetaps(context, metapsObject);
		doLine(context, hasLine);
	}
	
	public void doClear(){
		RalnevanFacebookUtility.getInstance().clear();
	}
	
	private void doOptiMad(Context context, String optiMadID){
		if(context != null && optiMadID != null && !optiMadID.equals("")){
			OptiMadTrackingCode trackingCode = OptiMadTrackingCode.getInstance();
			RalnevanOptiMadListener optiMadListener = new RalnevanOptiMadListener();
			// A new listener is attached before each startTracking call, so status is logged for
			// the latest start.
			trackingCode.setTrackingListener(optiMadListener);
			trackingCode.startTracking(context, optiMadID);
		}
	}
	
	private void doFacebook(Context context, String facebookID){
		if(context != null && facebookID != null && !facebookID.equals("")){
			RalnevanFacebookUtility.getInstance().setAppId(facebookID);
			RalnevanFacebookUtility.getInstance().publishInstallAsync(context);
		}
	}
	
	private void doMetaps(Context context, JSONObject metapsObject){
		if(context != null && metapsObject != null){
			RalnevanMetapsUtility.getInstance().setAppObject(metapsObject);
			RalnevanMetapsUtility.getInstance().sendMetapsAction(context);
		}
	}
	
	private void doLine(Context context, String hasLine){
		if(context != null && hasLine != null && hasLine.equals("true")){
			RalnevanLineUtility.getInstance().sendLineAction(context);
		}
	}
	
	public void doResume(Context context){
		RalnevanFacebookUtility.getInstance().publishInstallAsync(context);
	}
	
	/**
	 * Only logs the status code it is given and changes nothing else.
	 */
	class RalnevanOptiMadListener implements OptiMadTrackingCodeListener{

		@Override
		public void onTrackingStatus(int statusCode) {
			MLog.w("RalnevanAdvertise", "opti is set! status code is " + statusCode);
		}
		
	}
		
}
