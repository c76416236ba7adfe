/*
 * Holds app-wide settings that are read once from Android resources looked up by name, and builds
 * game-server URLs from them. init must run first: it fills the path map, the footer flag, the
 * custom button URLs and the list of boot modes, and clears any chosen mode. setBootMode then
 * picks one mode by name. The URL builders, getGameServer, isRalnevanSandbox and getCDNRoot all
 * read that chosen mode and throw IllegalStateException until one is set. All state is static, so
 * the whole process shares one configuration.
 */
package com.ralnevan.android.sphybrid;

import android.app.Activity;
import android.content.res.Resources;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

//アプリ個別設定
public class AppConfig {

	/**
	 * Private constructor: every member is static, so no instance is ever made.
	 */
	private AppConfig(){}

	/**
	 * One selectable server setup, built by init from the same index of the parallel resource
	 * arrays.
	 */
	public static class BootMode {
		public String name;
		public String server;
		public String cdnRoot;
		public boolean isSandbox;
	}
	
	private static BootMode bootModes[];
	/**
	 * The mode chosen by setBootMode; null means none is chosen, and the getters that need a
	 * server reject that.
	 */
	private static BootMode bootMode;
	private static Map<ConfigKey, String> sConfigMap;
	private static String[] customButtonURLs;
	private static boolean footerVisible;
	
	/**
	 * Resources are resolved by name with getIdentifier; a missing one gives id 0, so getString or
	 * getStringArray throws NotFoundException, which is caught below.
	 */
	static public void init(Activity activity) {
		try {
			Resources res = activity.getResources();
			String packageName = activity.getPackageName();
			
			sConfigMap = new HashMap<ConfigKey, String>();
			sConfigMap.put(ConfigKey.AUTHORIZE_API_PATH, res.getString(res.getIdentifier("authorizeAPIPath", "string", packageName)));
			sConfigMap.put(ConfigKey.SESSION_API_PATH, res.getString(res.getIdentifier("sessionAPIPath", "string", packageName)));
			sConfigMap.put(ConfigKey.LOGOUT_API_PATH, res.getString(res.getIdentifier("logoutAPIPath", "string", packageName)));
			sConfigMap.put(ConfigKey.START_PAGE_PATH, res.getString(res.getIdentifier("startPagePath", "string", packageName)));
			sConfigMap.put(ConfigKey.WEB_LOGIN_PAGE_PATH, res.getString(res.getIdentifier("webLoginPagePath", "string", packageName)));

			footerVisible = res.getBoolean(res.getIdentifier("footerVisible", "bool", packageName));
			customButtonURLs = res.getStringArray(res.getIdentifier("customButtonURLs", "array", packageName));
			
			// The arrays are parallel: entry i of names, servers and sandbox flags describes one
			// mode, so servers and flags need at least as many entries as names.
			String[] bootModeNames = res.getStringArray(res.getIdentifier("bootModes", "array", packageName));
			String[] bootModeServers = res.getStringArray(res.getIdentifier("bootModeGameServers", "array", packageName));
			String[] bootModeIsRalnevanSandbox = res.getStringArray(res.getIdentifier("bootModeIsRalnevanSandbox", "array", packageName));
			String[] bootModeCDNRoot;
			int bootModeCDNRootIdentifier = res.getIdentifier("bootModeCDNRoot", "array", packageName);
			// The CDN root array is optional: getIdentifier returns 0 when it is absent, and the
			// empty array then gives every mode an empty cdnRoot.
			if (bootModeCDNRootIdentifier == 0)
				bootModeCDNRoot = new String[0];
			else
				bootModeCDNRoot = res.getStringArray(bootModeCDNRootIdentifier);

				
			bootModes = new BootMode[bootModeNames.length];
			for (int i = 0; i < bootModeNames.length; i++) {
				BootMode bmode = new BootMode();
				bmode.name = bootModeNames[i];
				bmode.server = bootModeServers[i];
				// A shorter CDN array is allowed; for example, 3 names and 1 CDN entry give modes
				// 1 and 2 an empty string.
				bmode.cdnRoot = (i < bootModeCDNRoot.length)? bootModeCDNRoot[i] : "";
				// Only the exact text "true" marks a sandbox mode; "TRUE" or "1" count as false.
				bmode.isSandbox = bootModeIsRalnevanSandbox[i].equals("true");
				bootModes[i] = bmode;
			}
			// Running init again forgets the earlier choice, so setBootMode must be called again.
			bootMode = null;
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
			// On a missing resource, the activity is finished instead of running with an
			// incomplete configuration.
			activity.finish();
		}
	}

	public static BootMode[] getBootModes() {
		return bootModes;
	}
	
	/**
	 * Linear search by exact name. On no match, bootMode stays null and the method throws, so a
	 * bad name also clears a previously chosen mode.
	 */
	public static void setBootMode(String modeName) {
		Log.i("AppConfig", "_____________ BOOT MODE: " + modeName + " _____________");
		bootMode = null;
		for (BootMode bmode: bootModes) {
			if (modeName.equals(bmode.name)) {
				bootMode = bmode;
				break;
			}
		}
		if (bootMode == null) throw new IllegalArgumentException("bootMode: " + modeName + " is unknown mode.");
	}

	/**
	 * Returns null when no mode is chosen, instead of throwing like the other getters.
	 */
	public static String getBootMode() {
		return bootMode != null ? bootMode.name : null;
	}
	
	public enum ConfigKey {
		AUTHORIZE_API_PATH, SESSION_API_PATH, LOGOUT_API_PATH, START_PAGE_PATH, WEB_LOGIN_PAGE_PATH;
	}
	
	public static String makeGameServerURL(String pathWithoutSlash) {
		return "https://" + getGameServer() + "/" + pathWithoutSlash;
	}
	
	public static String getWebLoginURL() {
		return makeGameServerURL(sConfigMap.get(ConfigKey.WEB_LOGIN_PAGE_PATH));
	}

	public static String getStartPageURL() {
		return makeGameServerURL(sConfigMap.get(ConfigKey.START_PAGE_PATH));
	}

	public static String getGameServer() {
		if (bootMode == null) throw new IllegalStateException("bootMode is not set yet.");
		return bootMode.server;
	}

	/**
	 * The server value may carry a path, so the domain is everything before the first slash:
	 * "host/app" gives "host", and a value with no slash is returned whole.
	 */
	public static String getGameServerDomain() {
		String server = getGameServer();
		int pos = server.indexOf("/"); 
		if (pos == -1) return server;
		return server.substring(0, pos);
	}

	public static String getRequestTokenURL() {
		return makeGameServerURL(sConfigMap.get(ConfigKey.AUTHORIZE_API_PATH));
	}
	
	public static String getCreateSessionURL() {
		return makeGameServerURL(sConfigMap.get(ConfigKey.SESSION_API_PATH));
	}

	public static String getLogoutURL() {
		return makeGameServerURL(sConfigMap.get(ConfigKey.LOGOUT_API_PATH));
	}
	
	/**
	 * Indexes the resource array directly; an index past its end throws
	 * ArrayIndexOutOfBoundsException, a subclass of the declared exception.
	 */
	public static String getCustomButtonURL(int i) throws IndexOutOfBoundsException {
		return customButtonURLs[i];
	}
	
	public static boolean isFooterVisible() {
		return footerVisible;
	}
	
	public static boolean isRalnevanSandbox() {
		if (bootMode == null) throw new IllegalStateException("Boot mode is not set yet.");
		return bootMode.isSandbox;
	}

	public static String getCDNRoot() {
		if (bootMode == null) throw new IllegalStateException("Boot mode is not set yet.");
		return bootMode.cdnRoot;		
	}
}
