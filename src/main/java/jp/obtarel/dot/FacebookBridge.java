/*
 * Wraps the Facebook SDK Session so that a Dot activity can log in, open read or publish sessions,
 * run Graph requests and show a request dialog, with results passed back through small listener
 * interfaces. The working session lives in the static mSession, which all instances share.
 * sessionStatusCallback and mStateListener are static as well. initFacebookBridge must run before
 * openSessionForRead or openSessionForPublish, because those pass sessionStatusCallback to the
 * SDK. Token data is held in memory through SetterTokenCachingStrategy. Every request method
 * checks mSession first and does nothing, never calling its listener, when the session is missing
 * or not opened.
 */
package jp.obtarel.dot;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;

import com.facebook.AccessTokenSource;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.facebook.model.GraphPlace;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.sql.Date;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FacebookBridge {
	
	/**
	 * Key looked up in the saved-state bundle to name the SharedPreferences token cache used when
	 * a session is restored.
	 */
	private static final String TOKEN_CACHE_NAME_KEY = "TokenCacheName";	

	public int callbackId = 0;

	    /**
	     * These listeners hand SDK results to the caller unchanged. The list-based ones use raw
	     * List types.
	     */
	    public interface stateListener {
	    	void onSessionState(SessionState state);
	    }

	    public interface graphUserListener {
	    	void onCompletedGraphUser(GraphUser user, Response response);
	    }

	    public interface userListListener {
	    	void onCompletedGraphUserList(List users, Response response);
	    }

	    public interface requestListener {
	    	void onCompleted(Response response);
	    }

	    public interface placeListListener {
	    	void onCompletedPlacesList(List places, Response response);
	    }

	    public interface requestDialogListener {
	    	void onCompleted(String response);
	    }

	/**
	 * Created lazily per instance, so each bridge instance keeps its own token fields below.
	 */
	private TokenCachingStrategy tokenCache = null;
	
    /**
     * These four fields are written by the SDK through SetterTokenCachingStrategy.save and read
     * back by load.
     */
    private String accessToken = null;
    private long accessExpiresMillisecondsAfterEpoch = 0;
    private String[] pendingAuthorizationPermissions;
    private long lastAccessUpdateMillisecondsAfterEpoch = 0;

	// ** CACHING **
	private TokenCachingStrategy getTokenCache() {
		if (tokenCache == null) {
			tokenCache = new SetterTokenCachingStrategy();
		}
		return tokenCache;
	}

	private static String[] stringArray(List<String> list) {
		// A null list yields an empty array. Otherwise the elements are copied in order by index.
		String[] array = new String[list != null ? list.size() : 0];
		if (list != null) {
			for (int i=0; i<array.length; i++) {
				array[i] = list.get(i);
			}
		}
		return array;
	}

	private static List<String> stringList(String[] array) {
		// A null array yields an empty immutable list. Otherwise the result is a fixed-size list
		// view backed by the array.
		return array != null ? Arrays.asList(array) : Collections.<String>emptyList();
	}

	/**
	 * A non-static inner class, so it reads and writes the enclosing bridge's fields. The token is
	 * therefore kept only in memory for as long as that instance lives.
	 */
	private class SetterTokenCachingStrategy extends TokenCachingStrategy {
	    public SetterTokenCachingStrategy() {
	    }

	    @Override
	    public Bundle load() {
	    	Bundle bundle = new Bundle();
	    	
	    	// With no token, an empty bundle is returned and the SDK sees no cached token. The
	    	// source is always reported as WEB_VIEW, however the token was obtained.
	    	if (accessToken != null) {
	    		TokenCachingStrategy.putToken(bundle, accessToken);
	    		TokenCachingStrategy.putExpirationMilliseconds(bundle, accessExpiresMillisecondsAfterEpoch);
	    		TokenCachingStrategy.putPermissions(bundle, stringList(pendingAuthorizationPermissions));
	    		TokenCachingStrategy.putSource(bundle, AccessTokenSource.WEB_VIEW);
	    		TokenCachingStrategy.putLastRefreshMilliseconds(bundle, lastAccessUpdateMillisecondsAfterEpoch);
	        }
	    	
	        return bundle;
	    }

	    @Override
	    public void save(Bundle bundle) {
	    	// Overwrites every field from the bundle. A missing permission list becomes an empty
	    	// array through stringArray.
	    	accessToken = TokenCachingStrategy.getToken(bundle);
	    	accessExpiresMillisecondsAfterEpoch = TokenCachingStrategy.getExpirationMilliseconds(bundle);
	    	List<String> permissions = TokenCachingStrategy.getPermissions(bundle);
	    	pendingAuthorizationPermissions = stringArray(permissions);
	    	lastAccessUpdateMillisecondsAfterEpoch = TokenCachingStrategy.getLastRefreshMilliseconds(bundle);
	    }

	    @Override
	    public void clear() {
	    	// Only the token is nulled. The other fields stay, but load ignores them while
	    	// accessToken is null.
	    	accessToken = null;
	    }
	}

	// ** API **
	static final int PICK_FRIENDS_ACTIVITY = 1;

	static Session.StatusCallback sessionStatusCallback;
	static stateListener mStateListener;
	static Session mSession;

	public void executeFacebookLogin(Dot activity, final stateListener callback) {

			// Passing true allows the login UI. Every state change is forwarded, and the exception
			// argument is dropped. This path does not set mSession, so the request methods below
			// do not see a session opened here.
			Session.openActiveSession(activity, true, new Session.StatusCallback() {
		    	
		    	// callback when session changes state
		    	@Override
		    	public void call(Session session, SessionState state, Exception exception) {
		    		callback.onSessionState(state);
		    	}
		    	
		    });

	}

	public void openSessionForRead(final Dot activity, String applicationId, stateListener callback) {

		// Stored statically so that sessionStatusCallback can report OPENED or CLOSED_LOGIN_FAILED
		// later.
		mStateListener = callback;
	    Session session = Session.getActiveSession();

	    // Session is open.
		if (session != null && session.getState().isOpened()) {
			// An already open active session is reported at once and no new session is built.
			// mSession is not updated in this branch.
			callback.onSessionState(session.getState());
		} else {
			
			if (session != null) {
				// A session that exists but is not open is closed and its token cleared before a
				// new one is built.
				session.closeAndClearTokenInformation();
			}

		    String[] permissions = {"basic_info"};
			
			Session.OpenRequest openRequest = new Session.OpenRequest(activity)
	    	.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK)
	    	.setPermissions(Arrays.asList(permissions))
	    	.setCallback(sessionStatusCallback);

			// Uses this instance's in-memory token cache, so a token saved earlier by this bridge
			// is loaded when the session opens.
			mSession = new Session.Builder(activity).setTokenCachingStrategy(getTokenCache()).setApplicationId(applicationId).build();

			mSession.openForRead(openRequest);
		}

	}

	public void openSessionForPublish(Dot activity, String applicationId, stateListener callback) {

		mStateListener = callback;
	    Session session = Session.getActiveSession();

		if (session != null && session.getState().isOpened()) {
			callback.onSessionState(session.getState());
		} else {
			
			if (session != null) {
				session.closeAndClearTokenInformation();
			}

		    // Same flow as openSessionForRead, but it requests the publish permission and opens
		    // with openForPublish.
		    String[] permissions = {"publish_actions"};
			
			Session.OpenRequest openRequest = new Session.OpenRequest(activity)
	    	.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK)
	    	.setPermissions(Arrays.asList(permissions))
	    	.setCallback(sessionStatusCallback);

			mSession = new Session.Builder(activity).setTokenCachingStrategy(getTokenCache()).setApplicationId(applicationId).build();

			mSession.openForPublish(openRequest);
		}

	}

	public void getGraphUser(final graphUserListener callback) {

	    // Reads the shared static session into a local before checking it.
	    Session session = mSession;

	    // When the session is not open, nothing is sent and the listener is never called.
	    if (session != null && session.isOpened()) {

	    	Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {

	    	    @Override
	    	    public void onCompleted(GraphUser user, Response response) {
                    callback.onCompletedGraphUser(user, response);
	    	    }
	    	});
	    }
		
	}
	
	public void getGraphUserList(final userListListener callback) {

	    Session session = mSession;

	    if (session != null && session.isOpened()) {

	        Request.executeMyFriendsRequestAsync(session, new Request.GraphUserListCallback() {

				@Override
				public void onCompleted(List<GraphUser> users, Response response) {
                    callback.onCompletedGraphUserList(users, response);
				}
	        });
	    }
	}
	   
	public void executeUploadPhotoRequestAsync(final Bitmap photo, final requestListener callback) {

	    Session session = mSession;

	    if (session != null && session.isOpened()) {
	    	
	    	Request.executeUploadPhotoRequestAsync(session, photo, new Request.Callback() {
	    	    @Override
	    	    public void onCompleted(Response response) {
                    callback.onCompleted(response);

	    	    }
	    	});
	    }
	}

	/**
	 * The declared FileNotFoundException can only come from the SDK's file upload call below.
	 */
	public void executeUploadPhotoRequestAsync(final File file, final requestListener callback) throws FileNotFoundException {

	    Session session = mSession;

	    if (session != null && session.isOpened()) {
	    	
	    	Request.executeUploadPhotoRequestAsync(session, file, new Request.Callback() {
	    	    @Override
	    	    public void onCompleted(Response response) {
                    callback.onCompleted(response);

	    	    }
	    	});
	    }
	}
	
	public void executeGraphPathRequestAsync(final String graphPath, final requestListener callback) {

	    Session session = mSession;

	    if (session != null && session.isOpened()) {
	    	
	        Request.executeGraphPathRequestAsync(session, graphPath, new Request.Callback() {
	            @Override
	            public void onCompleted(Response response) {
                    callback.onCompleted(response);

	            }
	        });
	    }
	}

	public void executePlacesSearchRequestAsync(final Location location, final int radiusInMeters, final int resultsLimit, final String searchText, final placeListListener callback) {

	    Session session = mSession;

	    if (session != null && session.isOpened()) {
	    	
	    	// All search arguments pass straight through to the SDK.
	    	Request.executePlacesSearchRequestAsync(session, location, radiusInMeters, resultsLimit, searchText, new Request.GraphPlaceListCallback() {
	    	    @Override
	    	    public void onCompleted(List<GraphPlace> places, Response response) {
                    callback.onCompletedPlacesList(places, response);

	    	    }
	    	});
	    }
	}
		
	public void executeStatusUpdateRequestAsync(final String message, final requestListener callback) {

	    Session session = mSession;

	    if (session != null && session.isOpened()) {
	    	
	    	Request.executeStatusUpdateRequestAsync(session, message, new Request.Callback() {

	    	    @Override
	    	    public void onCompleted(Response response) {
                    callback.onCompleted(response);

	    	    }
	    	});
	    }
	}	

	// Method to check for "publish_actions" before you perform a publish action
	public boolean hasPublishPermission(String permission) {

	    Session session = mSession;

	    // Returns false whenever the session is not open. Otherwise it is an exact string match
	    // against the granted permissions.
	    if (session != null && session.isOpened()) {
	    	List<String> permissions = session.getPermissions();
        	return permissions.contains(permission);
	    } else {
	    	return false;
	    }
	}
	
	// To trigger a reauthorize
	public void requestNewPublishPermissions(Dot activity) {

	    Session session = mSession;

	    if (session != null && session.isOpened()) {
	    	// Sets the targeted session and initiate the new permisisons request.
	    	List<String> permissions = Arrays.asList("publish_actions");
	    	
			// Request code 100 tags this reauthorization in the activity result flow.
			Session.NewPermissionsRequest reauthRequest = new Session.NewPermissionsRequest(activity, permissions).setRequestCode(100);
			reauthRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
			
			session.requestNewPublishPermissions(reauthRequest);
	    }
	}
	
	// To trigger a reauthorize
	public void requestNewReadPermissions(Dot activity, Session session) {

	    // The guard checks the static mSession, but the request is issued on the session argument,
	    // so both must be usable.
	    if (mSession != null && mSession.isOpened()) {
	    	// Sets the targeted session and initiate the new permisisons request.
	    	List<String> permissions = Arrays.asList("user_activities");
	    	
			Session.NewPermissionsRequest reauthRequest = new Session.NewPermissionsRequest(activity, permissions).setRequestCode(100);
			reauthRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
			
			session.requestNewReadPermissions(reauthRequest);					

	    }
	}

	public boolean isSessionOpened() {

	    Session session = mSession;

	    if (session != null && session.isOpened()) {
	    	// Reached only when isOpened() is already true, so this always returns true.
	    	return session.isOpened();
	    } else {
	    	return false;
	    }
	}

	public String getApplicationId() {

	    Session session = mSession;

	    if (session != null && session.isOpened()) {
	    	return session.getApplicationId();
	    } else {
	    	return null;
	    }
	}

	public String getAccessToken() {

	    Session session = mSession;

	    if (session != null && session.isOpened()) {
	    	return session.getAccessToken();
	    } else {
	    	return null;
	    }
	}

	public Date getExpirationDate() {

	    Session session = mSession;

	    if (session != null && session.isOpened()) {
	    	java.util.Date expirationDate = session.getExpirationDate();
	    	// The return type is java.sql.Date, so the SDK's java.util.Date is rewrapped with the
	    	// same millisecond time.
	    	return expirationDate != null ? new Date(expirationDate.getTime()) : null;
	    } else {
	    	return null;
	    }
	}
	
	public List getPermissions() {

	    Session session = mSession;

	    if (session != null && session.isOpened()) {
	    	// Returns the SDK's own permission list.
	    	return session.getPermissions();
	    } else {
	    	return null;
	    }	
	}
	
	public void close() {

	    if (mSession != null) {
	    	mSession.close();
	    }
    	// mSession is nulled in both close methods, so request methods stop working until a
    	// session is opened again.
    	mSession = null;
	}
	
	public void closeAndClearTokenInformation() {

	    if (mSession != null) {
	    	// Unlike close, this also clears the cached token information.
	    	mSession.closeAndClearTokenInformation();
	    }
    	mSession = null;
	}

	public void sendRequestDialog(final Dot activity, final String fb_title, final String fb_message, final requestDialogListener callback) {

		Bundle params = new Bundle();
		params.putString("message", fb_message);

	    Session session = mSession;

	    // When the session is not open, no dialog is shown and the callback is never invoked.
	    if (session != null && session.isOpened()) {
		    WebDialog requestsDialog = (
		            new WebDialog.RequestsDialogBuilder(activity, session, params))
		            .setTitle(fb_title)
		            .setOnCompleteListener(new WebDialog.OnCompleteListener() {

		                @Override
		                public void onComplete(Bundle values,
		                    FacebookException error) {
		                    // The caller sees only a request id or null. Cancellation, other
		                    // errors and a missing id all report null the same way.
		                    if (error != null) {
		                        if (error instanceof FacebookOperationCanceledException) {

		            				callback.onCompleted(null);

		            			} else {
		                            
		            				callback.onCompleted(null);
		            			}
		                    } else {

		                        // The dialog returns the created request's id under the "request"
		                        // key.
		                        final String requestId = values.getString("request");
		                        if (requestId != null) {

		            				callback.onCompleted(requestId);

		                        } else {
		                            
		            				callback.onCompleted(null);
		                        }
		                    }   
		                }

		            })
		            .build();
		        requestsDialog.show();
	    }
	}

    public static void saveSession(Bundle outState) {

	    Session session = mSession;
		
		// Writes mSession into outState so that initFacebookBridge can restore it from
		// savedInstanceState.
		Session.saveSession(session, outState);
		
	}
	
	public static void initFacebookBridge(final Dot activity, Bundle savedInstanceState) {
		
		// Only OPENED and CLOSED_LOGIN_FAILED reach the listener, so intermediate states such as
		// OPENING are not reported. Every state change still sets the session as active, which
		// lets a later openSessionFor* call find it through getActiveSession.
		sessionStatusCallback = new Session.StatusCallback() {
    		@Override
    		public void call(Session session, SessionState state, Exception exception) {

    			if (mStateListener != null) {
	    			if (state == SessionState.OPENED) {
	    				mStateListener.onSessionState(state);
	    			} else if (state == SessionState.CLOSED_LOGIN_FAILED) {
	    				mStateListener.onSessionState(state);
	    			}
	    		}

    			// Make sure that our session is saved
    			Session.setActiveSession(session);
    		}	
    	};
    	
   		// Restore session
	   	if (savedInstanceState != null) {

	   		// Restoring uses a SharedPreferences cache named by the saved key, not the in-memory
	   		// cache used when opening.
	   		TokenCachingStrategy cache = new SharedPreferencesTokenCachingStrategy(activity, savedInstanceState.getString(TOKEN_CACHE_NAME_KEY));
	   		// Without saved state, mSession keeps whatever value it already had.
	   		mSession = Session.restoreSession(activity, cache, sessionStatusCallback, savedInstanceState);

	   	}

	}

	
}
