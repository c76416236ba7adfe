// Stand-in for the platform SDK's entry point (sign-in, billing, community screens, push settings).
// There is no platform service here: it keeps plain state in this process and answers every call
// from that state. Callbacks are never called synchronously; each answer is posted to the main
// thread, as the SDK delivers them.
package jp.obtarel.platform;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.AppEventsLogger;
import com.ralnevan.android.sphybrid.widgets.WGFViewRect;

import java.util.ArrayList;
import java.util.List;

public class PlatformProxy {
    private static final String TAG = "PlatformProxy";

    private static final String MARKET_CODE = "google";

    private static boolean initialized = false;

    // Told of each sign-in and sign-out, after the call's own callback.
    private static PlatformSuccessCallback platformListener = null;
    private static final List<PlatformNotificationCenterCallback> userLogoutObservers =
            new ArrayList<PlatformNotificationCenterCallback>();

    private static PlatformUser currentUser = null;
    private static int lastUserNumber = 0;

    private static boolean remoteNotificationsEnabled = true;

    // Billing test hook: purchases are unpaid (cancelled) unless a test says otherwise.
    private static boolean purchasesPaid = false;

    private PlatformProxy() {
    }

    // Test hook: makes continueTransaction answer paid (true) or cancelled (false, the default).
    // It stays as set until the next call.
    public static void setPurchasesPaid(boolean paid) {
        purchasesPaid = paid;
    }

    // The real SDK loads its native library here. The stand-in is plain Java and has none.
    public static void loadLibrary() {
    }

    public static boolean setRemoteNotificationListener() {
        return true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void platformInitialize(Context context, int region, ServerType serverType,
                                          String bundleVersion, String appId,
                                          String consumerKey, String consumerSecret) {
        initialized = true;
        Log.i(TAG, "initialized: appId=" + appId + " region=" + region + " server=" + serverType);
    }

    public static void addObserver_AuthNotifications_UserLogout(PlatformNotificationCenterCallback observer) {
        userLogoutObservers.add(observer);
    }

    public static void setRalnevanPlatformListener(Context context, PlatformSuccessCallback listener) {
        platformListener = listener;
    }

    // Signs a user in (the one already signed in, or a new one), answers this call's callback and
    // then tells the platform listener.
    public static void platformLogin(Context context, final PlatformSuccessCallback callback) {
        if (!initialized) {
            deliverError(callback, "platform is not initialized");
            return;
        }
        if (currentUser == null) {
            lastUserNumber++;
            currentUser = new PlatformUser(String.valueOf(lastUserNumber), "Player" + lastUserNumber, 1);
        }
        Log.i(TAG, "signed in: user " + currentUser.getId());
        post(new Runnable() {
            public void run() {
                callback.onSuccess();
                if (platformListener != null) {
                    platformListener.onSuccess();
                }
            }
        });
    }

    // Signs out, answers this call's callback and then tells every UserLogout observer.
    public static void platformLogout(final PlatformSuccessCallback callback) {
        currentUser = null;
        Log.i(TAG, "signed out");
        post(new Runnable() {
            public void run() {
                callback.onSuccess();
                for (PlatformNotificationCenterCallback observer : userLogoutObservers) {
                    observer.onPlatformNotificationReceived(new PlatformNotification());
                }
            }
        });
    }

    public static void getCurrentUser(final PlatformSuccessCallback callback) {
        final PlatformUser user = currentUser;
        if (user == null) {
            deliverError(callback, "no user is signed in");
            return;
        }
        post(new Runnable() {
            public void run() {
                callback.onSuccess(user);
            }
        });
    }

    // Answers the verifier for the game server's request token: "v-" + token.
    public static void authorizeToken(final String oauthToken, final PlatformSuccessCallback callback) {
        if (oauthToken == null || oauthToken.length() == 0) {
            deliverError(callback, "no token to authorize");
            return;
        }
        post(new Runnable() {
            public void run() {
                callback.onSuccess("v-" + oauthToken);
            }
        });
    }

    public static void pause(Context context) {
    }

    public static void resume(Context context) {
    }

    public static void stop(Context context) {
    }

    public static void restart(Context context) {
    }

    public static void destroy(Context context) {
    }

    public static void facebookPublishInstallAsync(Context context, String appId) {
        AppEventsLogger.activateApp(context, appId);
    }

    public static void userUpgrade(Context context, final PlatformSuccessCallback callback) {
        post(new Runnable() {
            public void run() {
                callback.onSuccess();
            }
        });
    }

    public static void openUserProfile(Context context, String userId, PlatformSuccessCallback callback) {
        showScreen("profile of user " + userId, callback);
    }

    public static void showCommunity(Context context, PlatformSuccessCallback callback) {
        showScreen("community", callback);
    }

    public static void openBankDialog(Context context, PlatformSuccessCallback callback) {
        showScreen("bank", callback);
    }

    public static void platformContact() {
        Log.i(TAG, "contact screen shown and closed");
    }

    public static void platformLegal() {
        Log.i(TAG, "legal screen shown and closed");
    }

    public static void getRemoteNotificationsEnabled(final PlatformSuccessCallback callback) {
        final boolean enabled = remoteNotificationsEnabled;
        post(new Runnable() {
            public void run() {
                callback.onSuccess(enabled);
            }
        });
    }

    public static void setRemoteNotificationsEnabled(boolean enabled, final PlatformSuccessCallback callback) {
        remoteNotificationsEnabled = enabled;
        post(new Runnable() {
            public void run() {
                callback.onSuccess();
            }
        });
    }

    public static String getMarketCode() {
        return MARKET_CODE;
    }

    // Answers a JSON fragment (no braces) made from the input; the caller splices it into an object.
    // The error description is a fragment too, because the caller splices it the same way.
    public static void easyLoginInput(String nickname, String birthday, int gender,
                                      final PlatformSuccessCallback callback) {
        if (nickname == null || nickname.length() == 0) {
            deliverError(callback, "\"error\":\"nickname is required\"");
            return;
        }
        final String fragment = "\"nickname\":" + jsonString(nickname)
                + ",\"birthday\":" + jsonString(birthday)
                + ",\"gender\":" + gender;
        post(new Runnable() {
            public void run() {
                callback.onSuccess(fragment);
            }
        });
    }

    // Billing: the purchase is cancelled (unpaid) unless a test has called setPurchasesPaid(true).
    public static void continueTransaction(Context context, final String transactionId,
                                           final PlatformSuccessCallback callback) {
        if (transactionId == null || transactionId.length() == 0) {
            deliverError(callback, "no transaction to continue");
            return;
        }
        final boolean paid = purchasesPaid;
        Log.i(TAG, "transaction " + transactionId + (paid ? " paid" : " not paid"));
        post(new Runnable() {
            public void run() {
                if (paid) {
                    callback.onSuccess(new PlatformTransaction(transactionId));
                } else {
                    callback.onCancel();
                }
            }
        });
    }

    public static void cancelTransaction(final String transactionId, final PlatformSuccessCallback callback) {
        post(new Runnable() {
            public void run() {
                callback.onSuccess(new PlatformTransaction(transactionId));
            }
        });
    }

    // The caller positions the button itself, so the rect is not needed here.
    public static void getBalanceButton(final Context context, WGFViewRect rect,
                                        final PlatformSuccessCallback callback) {
        post(new Runnable() {
            public void run() {
                callback.onSuccess(new PlatformBalanceButton(context));
            }
        });
    }

    public static void showDynamicBar() {
        Log.i(TAG, "community bar shown");
    }

    public static void hideDynamicBar() {
        Log.i(TAG, "community bar hidden");
    }

    // A screen only the platform has: answered as shown, then closed by the user.
    private static void showScreen(final String name, final PlatformSuccessCallback callback) {
        post(new Runnable() {
            public void run() {
                Log.i(TAG, name + " screen shown and closed");
                callback.onSuccess();
                callback.onDismiss();
            }
        });
    }

    private static void deliverError(final PlatformSuccessCallback callback, final String description) {
        post(new Runnable() {
            public void run() {
                callback.onError(new PlatformError(description));
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static String jsonString(String value) {
        if (value == null) {
            return "null";
        }
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
