/*
 * Creates a logged-in game session in two asynchronous steps. createSession posts the caller's
 * params to the request-token URL, reads oauth_token from the JSON reply and asks PlatformProxy to
 * authorize it. When a verifier comes back, sendVerifier posts the verifier and token to the
 * session URL; if the reply says success true, it syncs the session cookie store with the web view
 * and reports success. HTTP failures, non-JSON bodies, platform errors and a false success flag
 * are all reported through onComplete.onError as a WGFError. A boot mode must be set in AppConfig
 * before either URL is read.
 */
package com.ralnevan.android.sphybrid;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ralnevan.android.sphybrid.utils.Log;

import java.io.IOException;
import java.net.ConnectException;
import java.util.HashMap;
import java.util.Map;

import jp.obtarel.dot.Dot;
import jp.obtarel.dot.PersistentCookie;
import jp.obtarel.platform.PlatformError;
import jp.obtarel.platform.PlatformProxy;
import jp.obtarel.platform.PlatformSuccessCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginSessionHandler {
	// リクエスト・トークン認証コントローラ
	private Dot activity;

	private AsyncHttpClient client;
	
	private static String TAG = "LoginSessionHandler";

	public LoginSessionHandler(Dot activity) {
		super();
		this.activity = activity;

		// All requests go through this one client, which the activity builds with basic auth.
		client = activity.createAsyncHttpClientWithBasicAuth();
	}

	public void cancelRequests() {
		// Passing true lets requests that are already running be interrupted.
		client.cancelRequests(activity, true);
	}

	public static enum ConnectionState {
		NONE, AUTHORIZING, SENDING_VERIFIER
	}

	public interface OnCreateSessionComplete {
		public void onSuccess();

		public void onError(WGFError error);
	}

	public void createSession(final Map<String, String> params,
			final OnCreateSessionComplete onComplete) {
		Log.v(TAG, "begin authorizeToken");

		RequestParams postBody;
		// A null map sends an empty form body instead of failing.
		if (params != null) {
			postBody = new RequestParams(params);
		} else {
			postBody = new RequestParams();
		}
		Log.v(TAG, "Postbody" + postBody.toString());

		// getRequestTokenURL throws IllegalStateException before any request is sent if no boot
		// mode is set.
		client.post(AppConfig.getRequestTokenURL(), postBody,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String rsp) {
						Log.d(TAG, "request token success");

						try {
							JSONObject obj = new JSONObject(rsp);
							// optString yields an empty string when oauth_token is absent, so such
							// a reply still goes on to authorizeToken.
							final String token = obj.optString("oauth_token");

							PlatformProxy.authorizeToken(token,
									new PlatformSuccessCallback() {

										@Override
										public void onError(
												PlatformError error) {
											Log.e(TAG, "authorizeToken Error:"
													+ error.toString());
											onComplete.onError(new WGFError(
													error));
										}

										@Override
										public void onSuccess() {
											// ignore
										}

										@Override
										public void onSuccess(String verifier) {
											Log.i(TAG,
													"authorizeToken Success:"
															+ verifier);
											// The token from the first reply is sent back together
											// with the verifier.
											sendVerifier(verifier, token,
													onComplete);
										}
									});
						} catch (JSONException e) {
							// Only an unparseable body reaches here, and it is reported with code
							// 500.
							onComplete.onError(new WGFError(500,
									"server returns unexpected non-JSON result"));
						}
					}

					@Override
					public void onFailure(Throwable err, String content) {
						String message;
						// ConnectException is a subclass of IOException, so it must be tested
						// first to get its own message.
						if (err instanceof ConnectException) {
							message = "game server is unavailable temporary";
						} else if (err instanceof IOException) {
							message = "network connection is unavailable";
						} else {
							message = "unknown error occured";
						}
						onComplete.onError(new WGFError(500, message));
					}
				});
	}

	private void sendVerifier(String verifier, String token,
			final OnCreateSessionComplete onComplete) {
		Log.v(TAG, "begin createSession");

		Map<String, String> params = new HashMap<String, String>();
		params.put("verifier", verifier);
		params.put("oauth_token", token);

		RequestParams postBody = new RequestParams();
		// HashMap order is unspecified, so the two fields may appear in either order in the body.
		for (String key : params.keySet()) {
			postBody.put(key, params.get(key));
		}
		
		Log.v(TAG, "Postbody" + postBody.toString());

		client.post(AppConfig.getCreateSessionURL(), postBody,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String content) {
						
						// Hidden on any successful HTTP reply, whether or not the session was
						// created.
						PlatformProxy.hideDynamicBar();

						try {
							JSONObject obj = new JSONObject(content);
							// A missing or non-boolean success field counts as false.
							boolean success = obj.optBoolean("success");

							if (success) {
								// The sync runs before onSuccess, so callers can rely on it having
								// run.
								PersistentCookie.syncCookiesWithWebview(activity.getSessionCookieStore());
								onComplete.onSuccess();
							} else {
								onComplete.onError(new WGFError(500,
										"failed to get access token"));
							}
						} catch (JSONException e) {
							// body is not JSON
							onComplete
									.onError(new WGFError(500,
											"server returns unexpected non-JSON result"));
						}
					}

					@Override
					public void onFailure(Throwable err, String content) {
						String message;
						// Same mapping as the token step: connection refused, any other I/O
						// failure, then anything else.
						if (err instanceof ConnectException) {
							message = "game server is unavailable temporary";
						} else if (err instanceof IOException) {
							message = "network connection is unavailable";
						} else {
							message = "unknown error occured";
						}
						onComplete.onError(new WGFError(500, message));
					}
				});
	}
}
