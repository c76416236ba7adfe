/*
 * Persists cookies of the game server domain whose names start with "persistent_", writing them
 * both to a JSON file and to SharedPreferences, and later restores them into the WebView cookie
 * store. The static context must be set before saving or loading. Cookies are read by parsing
 * CookieManager's header string for the domain and written back through setCookie.
 * syncCookiesWithWebview separately copies every cookie from an Apache CookieStore into the
 * WebView.
 */
package jp.obtarel.dot;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.ralnevan.android.sphybrid.AppConfig;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import org.apache.http.client.CookieStore;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PersistentCookie {
    /**
     * Must be assigned before any save or load call, because they all dereference it.
     */
    public static Context context;
    
    /**
     * A name/value pair parsed from CookieManager's cookie string.
     */
    public static class Cookie {
        public String key;
        public String value;
    }    

    public static void saveCookies() {
        saveCookiesToFile();
        saveCookiesToSharedPreferences();
    }

    private static void saveCookiesToSharedPreferences() {
        SharedPreferences pref = context.getSharedPreferences(
                "cookies", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Clearing first drops keys for cookies that no longer exist.
        editor.clear();
        for (Cookie cookie : PersistentCookie.cookiesInOurDomain()) {
            if (cookie.key.startsWith("persistent_")) {
                editor.putString(cookie.key, cookie.value);
            }
        }
        editor.commit();
    }

    private static void saveCookiesToFile() {
        JSONObject keyValues = new JSONObject();
        for (Cookie cookie : PersistentCookie.cookiesInOurDomain()) {
            if (cookie.key.startsWith("persistent_")) {
                try {
                    keyValues.put(cookie.key, cookie.value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            // MODE_PRIVATE replaces the whole file on each save.
            OutputStreamWriter writer = new OutputStreamWriter(
                    context.openFileOutput("cookies.json", Context.MODE_PRIVATE),
                    "UTF-8"
            );
            writer.write(keyValues.toString());
            writer.flush();
            writer.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void loadCookies() {
        // The file is loaded first, so for a key stored in both places the SharedPreferences value
        // is set last and wins.
        loadCookiesFromFile();
        loadCookiesFromSharedPreferences();
    }

    private static void loadCookiesFromSharedPreferences() {
        SharedPreferences pref = context.getSharedPreferences(
                "cookies", Context.MODE_PRIVATE);
        Map<String, ?> keyValues = pref.getAll();
        for (Map.Entry<String, ?> kv : keyValues.entrySet()) {
            // The cast holds because saveCookiesToSharedPreferences writes only strings.
            setCookie(kv.getKey(), (String)kv.getValue());
        }
    }

    private static void loadCookiesFromFile() {
        try {
            try {
                FileInputStream stream = context.openFileInput("cookies.json");
                // The "\\A" delimiter makes the scanner return the whole stream as one token. An
                // empty file has no token, so nothing is loaded.
                Scanner scanner = new Scanner(stream, "UTF-8").useDelimiter("\\A");
                try {
                    if (scanner.hasNext()) {
                        String keyValuesString = scanner.next();
                        // The file must hold a JSON object, since the parsed value is cast to
                        // JSONObject.
                        JSONObject cookies = (JSONObject) new JSONTokener(keyValuesString).nextValue();
                        Iterator<String> it = cookies.keys();
                        while (it.hasNext()) {
                            String key = it.next();
                            String value = cookies.getString(key);
                            setCookie(key, value);
                        }
                    }
                } finally {
                    // Closing the scanner closes the file stream.
                    scanner.close();
                }
            } catch (FileNotFoundException e) {
                // file doesn't exist yet, ignore
            }
        } catch (JSONException e) {
            // Malformed JSON is only logged. Cookies already set before the error stay set.
            e.printStackTrace();
        }
    }

    public static String getValueInOurDomain(String name) {
        // Returns the first cookie whose name matches exactly, or null if there is none.
        for (Cookie cookie : cookiesInOurDomain()) {
            if (cookie.key.equals(name)) {
                return cookie.value;
            }
        }
        return null;
    }

    public static void deleteCookies() {
        CookieManager.getInstance().removeAllCookie();
    }

    public static Collection<Cookie> cookiesInOurDomain() {
    	ArrayList<Cookie> cookies = new ArrayList<Cookie>();
        // CookieManager returns a string such as "a=1; b=2" for the domain, or null when there are
        // no cookies.
        String cookiesString = CookieManager.getInstance().getCookie(AppConfig.getGameServerDomain());
        if (cookiesString != null) {
        	String[] keyValueSets = cookiesString.split(";");
        	for (String cookieString : keyValueSets) {
                // A limit of 2 keeps any '=' inside the value. "persistent_id=ab=c" gives key
                // persistent_id and value "ab=c", while a part with no '=' gets an empty value.
                String[] keyValue = cookieString.trim().split("=", 2);
                Cookie cookie = new Cookie();
                cookie.key = keyValue[0];
                cookie.value = "";
                if (1 < keyValue.length) {
                    cookie.value = keyValue[1];
                }
                cookies.add(cookie);
            }
        }
		return cookies;
    }

    public static void setCookie(String key, String value) {
        // With key persistent_x, value 5 and domain d, this produces "persistent_x=5; path=/;
        // domain=d".
        String cookieString = String.format(Locale.US,
                "%s=%s; path=/; domain=%s", key, value,
                AppConfig.getGameServerDomain());
        
        CookieManager.getInstance().setCookie(AppConfig.getGameServerDomain(), cookieString);
    }
	
	public static void syncCookiesWithWebview(CookieStore cookieStore) {
		List<org.apache.http.cookie.Cookie> cookies = cookieStore.getCookies();
    	if(!cookies.isEmpty()){
    		for(int i=0; i<cookies.size(); i++){
    			org.apache.http.cookie.Cookie cookie = cookies.get(i);
    			// Builds a Set-Cookie style string. Path and expiry are appended only when
    			// present, and the expiry uses Date.toGMTString format.
    			String cookieString = cookie.getName() + "=" + cookie.getValue() + "; domain=" + cookie.getDomain();
    			String path = cookie.getPath();
    			if (path != null) {
    				cookieString = cookieString + "; path=" + path;
    			}
    			Date expiryDate = cookie.getExpiryDate();
    			if (expiryDate != null) {
    				cookieString = cookieString + "; expires="+ expiryDate.toGMTString();
    			}
    			Log.v("PersistentCookie", "cookie: " + cookie.getName() + "; domain=" + cookie.getDomain());
    			CookieManager.getInstance().setCookie(cookie.getDomain(), cookieString); 
    		}
	        // Sync runs only when at least one cookie was copied.
	        CookieSyncManager.getInstance().sync();
    	}
		
	}
}
