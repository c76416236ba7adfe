/*
 * Hosts the game as an Android activity that stacks a Cocos2d-x GL surface inside a WebView-driven
 * frame, starts a local content proxy, initializes the platform SDK and chooses whether to log in
 * before loading the start page. onCreate shows a splash and posts bootGame. bootGame records the
 * boot mode, starts CProxyManager, builds the game view once, then logs in first only when the
 * tutorial cookie is "1". Login results arrive through PlatformProxy callbacks and reach
 * onLoginComplete, which creates or reuses a session held in a static cookie store before loading
 * the URL. Page JavaScript calls native code with "nativefn:" console or alert messages, and
 * native results return through callCallback ids.
 */
package jp.obtarel.dot;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.loopj.android.http.AsyncHttpClient;
import com.ralnevan.android.sphybrid.AppConfig;
import com.ralnevan.android.sphybrid.GameSplashScreen;
import com.ralnevan.android.sphybrid.GameViewController;
import com.ralnevan.android.sphybrid.LoginSessionHandler;
import com.ralnevan.android.sphybrid.WGFError;
import com.ralnevan.android.sphybrid.utils.ClientInfo;
import com.ralnevan.android.sphybrid.utils.ScreenUtils;
import com.ralnevan.android.sphybrid.widgets.WGFAbsoluteLayout;
import com.ralnevan.android.sphybrid.widgets.WGFViewRect;
import com.ralnevan.android.sphybrid.widgets.WGFWebView;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import jp.obtarel.cproxy.CProxyManager;
import jp.obtarel.platform.PlatformError;
import jp.obtarel.platform.PlatformNotification;
import jp.obtarel.platform.PlatformNotificationCenterCallback;
import jp.obtarel.platform.PlatformProxy;
import jp.obtarel.platform.PlatformSuccessCallback;
import jp.obtarel.platform.PlatformTrackingReceiver;
import jp.obtarel.platform.PlatformUser;
import jp.obtarel.platform.ServerType;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxRenderer;
import org.json.JSONObject;

/*
 * Dot combines a game view powered by Cocos2d-x and a menu view in WebView.
 * Most of the main implementations are written in JavaScript, and Dot delegates
 * a part of game controls to Cocos2d-x.
 */
@SuppressLint({ "SetJavaScriptEnabled" })
public class Dot extends Activity implements Cocos2dxHelper.Cocos2dxHelperListener {
    private static final String TAG = "Dot";

    public static final boolean INTERNAL_BUILD = false; // build for internal test

    // Marks results from BootModeSelector in onActivityResult; any other request code is only
    // forwarded to the Facebook session.
    private static final int BOOT_MODE_SELECTOR_REQUEST_CODE = 8007;

    private static final String SHOWING_SETTINGS_KEY = "Showing settings";

    // Milliseconds the title splash stays up after a non-JP login success before
    // hideAndUnloadGameSplash runs.
    private static final int TITLE_VIEW_TIME = 3000;

    // Static, so it outlives activity recreation within the process. Set after LoginSessionHandler
    // creates a session, so later onLoginComplete calls only sync cookies instead of creating
    // another session.
    private static boolean hasLongLivedSession = false;

    // Shared by every client from createAsyncHttpClientWithBasicAuth and by getSessionCookieStore.
    // clearLongLivedSession replaces the object rather than emptying it, so clients made earlier
    // keep the old store.
    private static BasicCookieStore sessionCookieStore = new BasicCookieStore();

    // EasyLogin makes the JP login success path load the start page instead of the last tryLogin
    // URL, and is reset after that use.
    public static boolean EasyLogin = false;
    public static boolean Logined = false;
    // A value above zero means a JavaScript callback id is waiting for the JP login result; it is
    // reset to 0 once answered.
    public static int LoginCallbackId = 0;
    // Switches login handling in the onStart listener and the cookie name read by isTutorialDone.
    public static boolean BUILD_JP = false;

    // Forces the next onLoginComplete to create a new session with an empty cookie store.
    public static void clearLongLivedSession() {
        hasLongLivedSession = false;
        sessionCookieStore = new BasicCookieStore();
    }

    static {
        // Loaded in the static initializer so the libraries are present before any native method
        // such as showGL is called.
        PlatformProxy.loadLibrary();
        System.loadLibrary("game");
    }

    // Result of getAutofitFrame: the scale and on-screen rectangle of the 320x480 design area,
    // letterboxed and centred.
    public static class AutofitFrame {
        public float viewScale;
        public WGFViewRect viewRect = new WGFViewRect();
    }

    private ViewGroup rootView = null;
    private DotWebViewClient mWebViewClient = null;
    private TranslucentGLSurfaceView mGLView = null;
    private FacebookBridge facebookBridge = null;
    private GameViewController gameViewController = null;
    private VideoViewController videoViewController;
    private LoginSessionHandler loginSessionHandler = null;
    private GameSplashScreen gameSplash = null;
    // Registered only while the screen is locked at resume, so the GL view resumes after unlock.
    private UnLockReceiver receiver = new UnLockReceiver(this);
    private boolean hasStartedTrackingSession = false;
    // Created with the activity, so posted work runs on its thread; used to post bootGame and the
    // delayed splash removal.
    private final Handler handler = new Handler();
    // In non-JP builds this makes the title splash and onLoginComplete run once per activity, and
    // after success it suppresses login error alerts. It is reset in onCreate and onDestroy.
    private boolean loginSuccess = false;
    private boolean started = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate called");

        // Init user data
        loginSuccess = false;
        // These statics outlive a previous activity instance, so they are reset before anything
        // can read them.
        Logined = false;
        LoginCallbackId = 0;

        super.onCreate(savedInstanceState);

        // Tracing is enabled with the manifest meta-data ID before the early exits below, so those
        // paths are recorded too.
        Bundle metaData = MetaDataUtils.getAppMetaData(this);
        String crittercismAppID = metaData.getString("crittercismAppID");
        DotCrittercism.enable(getApplicationContext(), crittercismAppID);
        DotCrittercism.enterFunction();

        // When LocalNotificationReceiver handles this launch, this instance finishes without
        // booting anything.
        if (LocalNotificationReceiver.fromOnCreate(this)) {
            DotCrittercism.Log.i(TAG, "Finish LocalNotificationReceiver.fromOnCreate");
            finish();
            return;
        }

        if (!isTaskRoot()) {
            /*
             * Started from a remote notification while the Ralnevan UI is active,
             * so the game is not initialized.
             */
            DotCrittercism.Log.i(TAG, "Received remote notification on Ralnevan UI");
            finish();
            return;
        }

        // Requires OpenGL ES 2.0
        if(!detectOpenGLES20()){
            DotCrittercism.Log.i("activity", "don't support gles2.0");
            finish();
            return;
        }

        // AppConfig must be ready before bootGame reads the boot mode, CDN root and server URLs.
        AppConfig.init(this);

        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        ScreenUtils.init(this);

        // createInstance must precede the getInstance calls in onResume, onPause and onStop.
        CookieSyncManager.createInstance(this);
        PlatformBridge.context = getApplicationContext();
        PersistentCookie.context = getApplicationContext();

        // The game frame is later inserted at index 0 of this layout, so the splash added here
        // stays drawn above it.
        rootView = new FrameLayout(this);
        setContentView(rootView);

        // Looked up by name at runtime; the id is 0 when the resource is absent.
        int gameSplashId = getResources().getIdentifier("game_splash", "layout", getPackageName());

        // The splash uses the same autofit rectangle as the game frame, so the two line up.
        gameSplash = new GameSplashScreen(this, gameSplashId, createAutofitLayoutParams(getAutofitFrame()));

        gameSplash.showProgressView();
        showGameSplash();

        // Posting lets onCreate return and the splash draw before the slow boot runs. The boot
        // mode is set first because clearStorageIfBootModeChanged and the URL builders read it.
        handler.post(new Runnable() {

            public void run() {
                AppConfig.setBootMode("production_dot_aws");

                bootGame();
            }
        });

        // The launch intent is handled once, and only when the remote notification listener was
        // set.
        if (!started && PlatformProxy.setRemoteNotificationListener()) {
            handleIntent(getIntent());
            started = true;
        }

        DotCrittercism.exitFunction();

        // Receives the saved state that onSaveInstanceState filled through
        // FacebookBridge.saveSession.
        FacebookBridge.initFacebookBridge(this, savedInstanceState);

    }

    // Launches the selector for a result; onActivityResult keeps relaunching it until a valid
    // index comes back.
    private void showBootModeSelector() {
        DotCrittercism.enterFunction();

        Intent selector = new Intent(this, BootModeSelector.class);

        startActivityForResult(selector, BOOT_MODE_SELECTOR_REQUEST_CODE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        FacebookBridge.saveSession(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        DotCrittercism.enterFunction();

        switch (requestCode) {
            case BOOT_MODE_SELECTOR_REQUEST_CODE:

                // A cancelled selector is shown again, and returning here skips the Facebook
                // forwarding below.
                if (resultCode != RESULT_OK) {
                    showBootModeSelector();
                    return;
                }

                int choosedBootMode = -1;

                if (null != data) {
                    choosedBootMode = data.getIntExtra("bootMode", -1);
                }

                int bootModesId = getResources().getIdentifier("bootModes", "array", getPackageName());
                String[] bootModeArray = getResources().getStringArray(bootModesId);

                // Only indexes 0 to length-1 are accepted. With 3 boot modes, index 1 boots with
                // bootModes[1], while -1 (no extra or no data) or 3 reopens the selector.
                if (0 <= choosedBootMode && bootModeArray.length > choosedBootMode) {
                    AppConfig.setBootMode(bootModeArray[choosedBootMode]);

                    bootGame();
                } else {
                    showBootModeSelector();
                    return;
                }
                break;
        }

        // Reached for other request codes and after a valid selector choice.
        if (FacebookBridge.mSession != null) {
            FacebookBridge.mSession.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    private void bootGame() {
        DotCrittercism.enterFunction();

        // Runs before the proxy starts and any page loads, so data from a different boot mode is
        // never served.
        clearStorageIfBootModeChanged();

        final boolean bindsLocalhost = true;

        String baseURL = AppConfig.getCDNRoot();

        // With no CDN root, content comes from the game server root. For a root R, the proxy
        // whitelists R + "static/".
        if (baseURL.isEmpty()) {
            baseURL = AppConfig.makeGameServerURL("");
        }

        String whiteListedURL = baseURL + "static/";
        String remoteBaseURL = baseURL;
        String prefix = "";
        // The proxy manifest lives on the game server at path "_".
        String cproxyManifestURL = AppConfig.makeGameServerURL("_");

        CProxyManager.initialize(getApplicationContext(),
                                 "Content",
                                 whiteListedURL,
                                 bindsLocalhost,
                                 remoteBaseURL,
                                 prefix,
                                 cproxyManifestURL);

        CProxyManager.start();

        // The platform must be initialized before tracking and any login attempt.
        initializeRalnevanIfNotYet();

        // Initializes platformSDK app analytics
        PlatformTrackingReceiver.configure(this);

        // Starts tracking session if not started yet
        startTrackingSession();

        // Must run before either boot path, because loadURL dereferences mWebViewClient.
        setupGameViewIfNeeded();

        if (isTutorialDone()) {
            /*
             * tutorial end cookie is set, which means the user already completed tutorial
             */
            bootGameWithRalnevan();
        } else {
            /*
             * tutorial end cookie isn't set
             */
            bootGameWithoutRalnevan();
        }
    }

    // Compares the stored boot mode with the current one and clears platform storage on a change.
    // A first run, with nothing stored, also clears. A null current mode neither clears nor
    // stores; commit writes synchronously, so the next launch sees the value.
    private void clearStorageIfBootModeChanged() {
        DotCrittercism.enterFunction();

        SharedPreferences bootPreferences = getSharedPreferences("boot", Activity.MODE_PRIVATE);
        String oldBootMode = bootPreferences.getString("lastBootMode", null);
        String newBootMode = AppConfig.getBootMode();

        if (null != newBootMode) {
            if (!newBootMode.equals(oldBootMode)) {
                PlatformBridge.storageClear();
            }

            SharedPreferences.Editor editor = bootPreferences.edit();

            editor.putString("lastBootMode", newBootMode);
            editor.commit();
        }
    }

    // True only for the exact value "1". JP builds discard the first read and use the "_game"
    // cookie instead.
    private boolean isTutorialDone() {
        DotCrittercism.enterFunction();

        String value = PersistentCookie.getValueInOurDomain("persistent_tutorial_end");

        if (BUILD_JP) {
            value = PersistentCookie.getValueInOurDomain("persistent_tutorial_end_game");
        }

        return (value != null && value.equals("1"));
    }

    private void initializeRalnevanIfNotYet() {
        DotCrittercism.enterFunction();

        // The logout observer below is added only on the first initialization, so it is not
        // registered twice.
        final boolean initialized = PlatformProxy.isInitialized();

        try {
            if (!initialized) {
                // AppConfig picks the sandbox or production server.
                ServerType serverType =
                        AppConfig.isRalnevanSandbox() ? ServerType.SERVERTYPE_SANDBOX
                                : ServerType.SERVERTYPE_PRODUCTION;
                String packageName = getApplication().getPackageName();
                PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName,
                                                                 PackageManager.GET_META_DATA);

                // The package versionCode is sent as the bundle version string.
                final String bundleVersion = String.valueOf(packageInfo.versionCode);
                Bundle metaData = MetaDataUtils.getAppMetaData(this);
                String appID = metaData.getString("appId");

                String platformAppID = appID;

                // Bundle.getString returns null when appId was stored as an integer, so the
                // integer is read and turned into a string, e.g. 12345 becomes "12345".
                if(appID == null){
                    platformAppID = String.valueOf( metaData.getInt("appId") );
                }

                PlatformProxy.platformInitialize(this, metaData.getInt("region"), serverType, bundleVersion, platformAppID, metaData.getString("consumerKey"), metaData.getString("consumerSecret"));

                // Enables observations on UserLogout Changed Notification
                PlatformProxy.addObserver_AuthNotifications_UserLogout(new PlatformNotificationCenterCallback() {

                    @Override
                    public void onPlatformNotificationReceived(PlatformNotification notification) {
                        didLogout();
                    }
                });

            }
        } catch (PackageManager.NameNotFoundException e) {
            // When package info is missing, the platform stays uninitialized and the boot carries
            // on.
            e.printStackTrace();
        }
    }

    private void bootGameWithRalnevan() {
        DotCrittercism.enterFunction();

        tryLogin(AppConfig.getStartPageURL());
    }

    private void bootGameWithoutRalnevan() {
        DotCrittercism.enterFunction();

        loadURL(AppConfig.getStartPageURL());
    }

    // A null or empty URL is ignored. Requires setupGameViewIfNeeded to have run, since
    // mWebViewClient is used without a null check.
    private void loadURL(String url) {
        DotCrittercism.enterFunction();

        if (null == url || url.isEmpty()) {
            return;
        }

        // Running animations are torn down before the page changes.
        mWebViewClient.destroyAllAnimation();

        if (null != gameViewController) {
            gameViewController.loadURL(url);
        }
    }

    // Builds the game frame, web view, GL surface and video controller once, and adds the frame to
    // the root view. Later calls do nothing while gameViewController is non-null.
    private void setupGameViewIfNeeded() {
        DotCrittercism.enterFunction();

        if (gameViewController == null) {
            AutofitFrame viewFrame = getAutofitFrame();

            gameViewController = new GameViewController(this, viewFrame);

            mGLView = new TranslucentGLSurfaceView(this);
            // Video plays inside the game frame in the same autofit rectangle.
            videoViewController = new VideoViewController(this, gameViewController.getFrameView(), createAutofitLayoutParams(viewFrame), null);

            facebookBridge = new FacebookBridge();

            WGFWebView webView = gameViewController.getWebView();

            // just create WebViewClient to set as a decorator
            mWebViewClient = new DotWebViewClient(this, gameViewController, webView, mGLView, videoViewController, facebookBridge);
            // A missing string resource makes getString(0) throw; the exception is logged and no
            // application id is set.
            try {
                mWebViewClient.setApplicationId(getResources().getString(getResources().getIdentifier(
                        "facebookApplicationId", "string", getPackageName())));
            } catch (Exception e) {
                Log.d(TAG, e.toString());
            }

            // DotWebViewClient is installed as a decorator of the controller's own client, not as
            // the WebView's client.
            gameViewController.getWebViewClient().setDecorator(mWebViewClient);

            webView.setWebChromeClient(new WebChromeClient() {

                // A message counts only when it begins exactly with "nativefn:". For example,
                // "nativefn:abc" dispatches "abc", while "x nativefn:abc" is not dispatched.
                private boolean dispatchIfPossible(final String message) {
                    if (null != message && 0 == message.indexOf("nativefn:")) {
                        mWebViewClient.dispatchNativeFunctions(
                                message.substring("nativefn:".length()) );

                        return true;
                    }

                    return false;
                }

                @Override
                public boolean onConsoleMessage(ConsoleMessage cm) {
                    // Other console messages are logged with their line and source. Returning true
                    // consumes every message either way.
                    if (!dispatchIfPossible(cm.message())) {
                        Log.d(TAG, cm.message() + " line " + cm.lineNumber() + " of " + cm.sourceId());
                    }

                    return true;
                }

                // Null or empty alerts, and nativefn alerts, are cancelled and return true, so no
                // dialog appears. Other messages return false and the WebView shows its default
                // alert.
                @Override
                public boolean onJsAlert (WebView view, String url, String message, JsResult result) {

                    boolean dispatchOccurs = true;

                    if (null == message || message.isEmpty()) {
                        result.cancel();
                    } else {
                        dispatchOccurs = dispatchIfPossible(message);

                        if (dispatchOccurs) {
                            result.cancel();
                        }
                    }

                    return dispatchOccurs;
                }
            });

            // set user agent

            WebSettings settings = webView.getSettings();

            // Locale.US keeps "." as the decimal mark. For SDK 19, scale 1.5 and a running proxy,
            // the suffix is _android={"version":19,"scale":1.50000,"cproxy":true}. isRunning
            // reflects the start done earlier in bootGame.
            final String dotUserAgent = String.format(Locale.US, "%s _android={\"version\":%d,\"scale\":%.5f,\"cproxy\":%b}",
                                  settings.getUserAgentString(),
                                  Build.VERSION.SDK_INT,
                                  viewFrame.viewScale,
                                  CProxyManager.isRunning());

            settings.setUserAgentString(dotUserAgent);

            // Web storage databases go in an app-private "localstorage" directory.
            String databasePath = getApplicationContext().getDir("localstorage", Context.MODE_PRIVATE).getPath();
            settings.setDatabasePath(databasePath);

            // Sync and load persistent cookies
            PersistentCookie.loadCookies();

            // Each client-info entry becomes a cookie before the first page loads.
            setClientInfoToCookie();

            WGFAbsoluteLayout frameView = gameViewController.getFrameView();

            // The GL surface gets the same rectangle and is added after the frame's existing
            // children, so it draws above them.
            mGLView.setLayoutParams(createAutofitLayoutParams(viewFrame));
            mGLView.setCocos2dxRenderer(new Cocos2dxRenderer( false ));

            frameView.addView(mGLView);

            // Initialize Cocos2dx helper
            Cocos2dxHelper.init(this, this);

            // Hardware volume keys adjust the music stream.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);

            // Index 0 keeps the splash that was already added above the game frame.
            rootView.addView(gameViewController.getFrameView(), 0);

            // The GL layer stays hidden until hideAndUnloadGameSplash calls showGL(true).
            showGL(false);
        }
    }

    /*
     * API
     */

    public void tryLogout() {
        DotCrittercism.Log.i(TAG, "tryLogout() called");

        PlatformProxy.platformLogout(new PlatformSuccessCallback() {

            public void onSuccess() {
                DotCrittercism.Log.i(TAG, "executeLogout success");

                didLogout();
            }

            public void onError(PlatformError error) {
                DotCrittercism.Log.i(TAG, "executeLogout error: " + error.getDescription());

                showNetworkErrorAlert(new Runnable() {

                    public void run() {
                        tryLogout();
                    }
                });
            }
        });
    }

    // Stops video and animations, clears the web cache and cookies, drops the session, then loads
    // the start page without logging in.
    private void didLogout() {
        DotCrittercism.enterFunction();

        if (null != videoViewController) {
            videoViewController.stop();
        }

        if (null != mWebViewClient) {
            mWebViewClient.destroyAllAnimation();
        }

        if (null != gameViewController) {
            gameViewController.getWebView().clearCache(true);
        }

        PersistentCookie.deleteCookies();

        clearLongLivedSession();

        bootGameWithoutRalnevan();
    }

    // Static holder for the last URL passed to tryLogin while online; the onStart listener
    // callbacks read it back.
    static String _tryLoginURL = null;

    private void setTryLoginURL(String url) {
        _tryLoginURL = url;
    }

    private String getTryLoginURL() {
      // Falls back to the start page when no login has been tried.
      return (_tryLoginURL!=null)? _tryLoginURL : AppConfig.getStartPageURL();
    }

    // Offline, the error alert's OK calls tryLogin(url) again. Online, the URL is stored after
    // platformLogin returns, so later listener callbacks can reuse it.
    public void tryLogin(final String url) {
        DotCrittercism.Log.i(TAG, "tryLogin() called");

        if (!isNetworkConnectedOrConnecting()) {
            showLoginErrorAlert(url);
        } else {
            final Dot dot = this;

            PlatformProxy.platformLogin(this, new PlatformSuccessCallback() {

                public void onSuccess() {
                    dot.onLoginComplete(url);
                }

                public void onError(PlatformError error) {
                    dot.showLoginErrorAlert(url);
                }

                public void onCancel() {
                    dot.showNeedLoginAlert(url);
                }
            });

            setTryLoginURL(url);
        }
    }

    // With an existing session, only the cookies are synced into the WebView. Otherwise a session
    // is created, and the URL loads only on success; failure shows the retrying error alert.
    public void onLoginComplete(final String url) {
        DotCrittercism.Log.i(TAG, "onLoginComplete");

        if (hasLongLivedSession) {
            PersistentCookie.syncCookiesWithWebview(sessionCookieStore);

            loadURL(url);
        } else {
            // Kept in a field so onPause can cancel its pending requests.
            loginSessionHandler = new LoginSessionHandler(this);
            loginSessionHandler.createSession(null, new LoginSessionHandler.OnCreateSessionComplete() {

                public void onSuccess() {
                    hasLongLivedSession = true;
                    loadURL(url);
                }

                public void onError(WGFError error) {
                    DotCrittercism.Log.e(TAG, "onLoginError " + error.getDescription());

                    showLoginErrorAlert(url);
                }
            });
        }
    }

    // Not cancelable, and its only button retries tryLogin with the same URL.
    private void showNeedLoginAlert(final String url) {
        DotCrittercism.enterFunction();

        String title = getResources().getString(getResources().getIdentifier("need_login_title", "string", getPackageName()));
        String ok = getResources().getString(getResources().getIdentifier("ok_button", "string", getPackageName()));
        String message = getResources().getString(getResources().getIdentifier("need_login_message", "string", getPackageName()));

        new AlertDialog.Builder(this).setTitle(title)
                .setMessage(message).setCancelable(false)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        tryLogin(url);
                    }
                }).show();
    }

    private void showLoginErrorAlert(final String url) {
        DotCrittercism.enterFunction();

        showNetworkErrorAlert(new Runnable() {

            public void run() {
                tryLogin(url);
            }
        });
    }

    // Not cancelable; the OK button runs retry, so the user can only try again.
    private void showNetworkErrorAlert(final Runnable retry) {
        DotCrittercism.enterFunction();

        String title = getResources().getString(getResources().getIdentifier("network_error_title", "string", getPackageName()));
        String ok = getResources().getString(getResources().getIdentifier("ok_button", "string", getPackageName()));
        String message = getResources().getString(getResources().getIdentifier("network_error_message", "string", getPackageName()));

        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setCancelable(false)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        retry.run();
                    }
                }).show();
    }

    // moveTaskToBack(true) sends the task to the background instead of finishing it. The "no"
    // button has no listener and only dismisses the dialog.
    public void exitApplication( boolean doConfirm ) {
        DotCrittercism.enterFunction();

        if (doConfirm) {
            String title = getResources().getString(getResources().getIdentifier("exit_app_title", "string", getPackageName()));
            String yes = getResources().getString(getResources().getIdentifier("yes_button", "string", getPackageName()));
            String no = getResources().getString(getResources().getIdentifier("no_button", "string", getPackageName()));
            String message = getResources().getString(getResources().getIdentifier("exit_app_message", "string", getPackageName()));

            new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(yes, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            moveTaskToBack(true);
                        }
                    })
                    .setNegativeButton(no, null)
                    .show();
        } else {
            moveTaskToBack(true);
        }
    }

    public GameViewController getGameViewController() {
        return gameViewController;
    }

    /*
     * Internal functions
     */

    public AutofitFrame getAutofitFrame() {
        AutofitFrame frame = new AutofitFrame();

        int designWidth = 320;
        int designHeight = 480;

        int screenWidth = ScreenUtils.getScreenWidth();
        int screenHeight = ScreenUtils.getScreenHeight() - ScreenUtils.getStatusBarHeight();

        float viewScaleX = (float) screenWidth / designWidth;
        float viewScaleY = (float) screenHeight / designHeight;
        frame.viewScale = Math.min(viewScaleX, viewScaleY);

        frame.viewRect.width = (int) (designWidth * frame.viewScale);
        frame.viewRect.height = (int) (designHeight * frame.viewScale);
        frame.viewRect.left = (screenWidth - frame.viewRect.width) / 2;
        frame.viewRect.top = (screenHeight - frame.viewRect.height) / 2;

        return frame;
    }

    private ViewGroup.LayoutParams createAutofitLayoutParams(AutofitFrame viewFrame) {
        return new WGFAbsoluteLayout.LayoutParams(viewFrame.viewRect.left, viewFrame.viewRect.top, viewFrame.viewRect.width, viewFrame.viewRect.height);
    }

    /*
     * Cocos2dx
     */
    @Override
    protected void onPause() {
        DotCrittercism.Log.i(TAG, "onPause called");

        // Cookies are flushed first, and persistent cookies are saved only once the game view
        // exists.
        CookieSyncManager.getInstance().sync();

        PlatformProxy.pause(this);

        if (null != loginSessionHandler) {
            loginSessionHandler.cancelRequests();
        }

        if (null != gameViewController) {
            PersistentCookie.saveCookies();
        }

        if (mGLView != null) {
            mGLView.onPause();
            Cocos2dxHelper.onPause();
        }

        if( videoViewController != null ) {
            videoViewController.pause();
        }

        // A receiver still waiting for the unlock is dropped; onResume registers it again while
        // the screen is locked.
        try {
            // unregisterReceiver throws when the receiver is not registered; that exception is
            // swallowed.
            unregisterReceiver(receiver);
        } catch(Exception e) {
        }

        super.onPause();

        // Removed after super.onPause and added again in onResume, so the callback is only active
        // while the activity is resumed.
        if (null != FacebookBridge.mSession) {
            FacebookBridge.mSession.removeCallback(FacebookBridge.sessionStatusCallback);
        }
    }

    // Called from onResume when the screen is unlocked, or from UnLockReceiver after unlock. Video
    // replays along with the GL view.
    protected void resumeCocos2dx() {
        if (mGLView != null)
        {
            mGLView.onResume();
            Cocos2dxHelper.onResume();
        }

        if( videoViewController != null ) {
            videoViewController.replay();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A notification delivered to the running activity goes to LocalNotificationReceiver
        // first, then to handleIntent.
        LocalNotificationReceiver.fromOnNewIntent(this, intent);

        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        DotCrittercism.Log.i(TAG, "onResume called");

        super.onResume();

        CookieSyncManager.getInstance().startSync();

        PlatformProxy.resume(this);

        // The balance button is refreshed only after the platform is initialized and the game view
        // exists.
        if (PlatformProxy.isInitialized() && null != gameViewController) {
            gameViewController.updateBalanceButton();
        }

        if (null != gameSplash) {
            gameSplash.showProgressView();
        }

        // Tells the page the app is in the foreground through its nativefn hook, if one is loaded.
        safeInvokeJS("if ($ && $.nativefn) { $.nativefn.onApplicationForeground(); }");

        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // While the keyguard blocks input, resuming the GL view waits for ACTION_USER_PRESENT.
        if (keyguardManager.inKeyguardRestrictedInputMode()) {
            DotCrittercism.Log.i(TAG, "Screen locked.");

            // resume Cocos2dx once the screen is unlocked
            String action = Intent.ACTION_USER_PRESENT;
            IntentFilter intentFilter = new IntentFilter(action);
            this.registerReceiver(this.receiver, intentFilter);
        } else {
            resumeCocos2dx();
        }

        if (mGLView != null) {
            Cocos2dxHelper.reloadEffects();
        }

        // Publish action after install to server
        PlatformProxy.facebookPublishInstallAsync(getApplicationContext(), "YOUR_FACEBOOK_APP_ID");

        if (null != FacebookBridge.mSession) {
            FacebookBridge.mSession.addCallback(FacebookBridge.sessionStatusCallback);
        }
    }

    @Override
    public void onStart() {
        DotCrittercism.Log.i(TAG, "onStart called");
        super.onStart();
        // Started on each start after lingerStop in onStop; bootGame also starts it on first boot.
        CProxyManager.start();

        final Dot dot = this;

        // Registered on every start. These callbacks route platform login results that arrive
        // outside tryLogin's own callbacks.
        PlatformProxy.setRalnevanPlatformListener(this, new PlatformSuccessCallback() {

            public void onSuccess() {
                DotCrittercism.Log.i(TAG, "platformLogin() onSuccess " + dot.loginSuccess);

                Logined = true;

                // JP: a waiting JavaScript callback gets LoginComplete and the id is reset to 0.
                // Otherwise login completes with the start page when EasyLogin is set, or the last
                // tried URL.
                if (BUILD_JP) {
                    if (LoginCallbackId > 0) {
                        dot.mWebViewClient
                        .callCallback(LoginCallbackId, "{\"status\":\"LoginComplete\"}");
                        LoginCallbackId = 0;
                    } else {
                        dot.onLoginComplete((EasyLogin ? AppConfig.getStartPageURL()
                                : getTryLoginURL()));
                        EasyLogin = false;
                    }
                } else {
                    // First success only: the "title" drawable is shown as a splash and login
                    // completes. The splash is removed TITLE_VIEW_TIME (3000 ms) later.
                    if (!dot.loginSuccess) {
                        dot.loginSuccess = true;
                        int gameSplashId = getResources().getIdentifier("title", "drawable", getPackageName());

                        if (gameSplashId > 0 && null != gameSplash) {
                            DotCrittercism.Log.i(TAG, "platformLogin() gameSplash");
                            gameSplash.loadBackground(gameSplashId);
                            gameSplash.showProgressView();
                            showGameSplash();

                            dot.onLoginComplete(getTryLoginURL());
                            dot.handler.postDelayed(new Runnable() {

                                public void run() {
                                    DotCrittercism.Log.i(TAG,
                                            "platformLogin() url");

                                    hideAndUnloadGameSplash();

                                }
                            }, TITLE_VIEW_TIME);
                        }
                    }
                }
            }

            public void onError(PlatformError error) {
                // Errors after a successful login are ignored.
                if (!dot.loginSuccess) {
                    dot.showLoginErrorAlert(getTryLoginURL());
                }
            }

            public void onCancel() {
                // JP: a waiting JavaScript callback gets LoginCancel. Other builds show the
                // need-login alert for the last tried URL.
                if (BUILD_JP) {

                    Logined = false;
                    if (LoginCallbackId > 0) {

                        dot.mWebViewClient
                        .callCallback(LoginCallbackId,
                                "{\"status\":\"LoginCancel\"}");
                        LoginCallbackId = 0;
                    }

                } else {
                    dot.showNeedLoginAlert(getTryLoginURL());
                }
            }
        });
    }

    @Override
    public void onStop() {
        DotCrittercism.Log.i(TAG, "onStop called");

        CookieSyncManager.getInstance().stopSync();

        PlatformProxy.stop(this);
        // The proxy is only lingered here; a full shutdown happens in onDestroy.
        CProxyManager.lingerStop();

        super.onStop();
    }

    @Override
    public void onRestart() {
        DotCrittercism.Log.i(TAG, "onRestart called");

        super.onRestart();

        PlatformProxy.restart(this);
    }

    @Override
    protected void onDestroy() {
        DotCrittercism.enterFunction();

        loginSuccess = false;

        if (null != gameViewController) {
            gameViewController.destroy();
            gameViewController = null;
        }

        if (mGLView != null) {
            // The Cocos2d-x helper is ended only when the GL view was created.
            Cocos2dxHelper.end();
        }

        stopTrackingSession();

        PlatformProxy.destroy(this);
        CProxyManager.shutdown();

        super.onDestroy();
    }

    // Back Button
    @Override
    public void onBackPressed() {
        DotCrittercism.enterFunction();

        if (null != gameViewController && null != gameViewController.getWebView()) {
            if (doesWebViewShowGamePage()) {
                safeInvokeJS("if ($ && $.nativefn && $.nativefn.onBackKey) { $.nativefn.onBackKey(); }");
            } else if (gameViewController.getWebView().canGoBack()) {
                gameViewController.getWebView().goBack();
            }
        }
    }

    // A page counts as a game page when its URL starts with the game server root; a null URL
    // (nothing loaded) returns false.
    private boolean doesWebViewShowGamePage() {
        DotCrittercism.enterFunction();

        String urlStr = gameViewController.getWebView().getUrl();

        if (null == urlStr)
            return false;
        else
            return urlStr.startsWith(AppConfig.makeGameServerURL(""));
    }

    // Runs the script through a "javascript:" URL; does nothing before the game view exists.
    private void safeInvokeJS(String script) {
        DotCrittercism.enterFunction();

        if (null != gameViewController && null != gameViewController.getWebView()) {
            gameViewController.getWebView().loadUrl("javascript:" + script);
        }
    }

    // For open gl 2.0 API
    private boolean detectOpenGLES20() {
        DotCrittercism.enterFunction();

        ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        // reqGlEsVersion holds the major version in its upper 16 bits, so 0x20000 means ES 2.0.
        return (info.reqGlEsVersion >= 0x20000);
    }

    // For Cocos2dX helper

    @Override
    public void showDialog(final String pTitle, final String pMessage) {
        // Cocos2d-x dialog requests are only logged; no dialog is shown.
        DotCrittercism.Log.w(TAG, "Not supported: showDialog " + pTitle + " " + pMessage);
    }

    @Override
    public void showEditTextDialog(String pTitle, String pContent, int pInputMode, int pInputFlag, int pReturnType, int pMaxLength) {
        DotCrittercism.Log.w(TAG, "Not supported: showEditTextDialog");
    }

    // Queues the runnable onto the GL thread; mGLView must already exist.
    @Override
    public void runOnGLThread(final Runnable pRunnable) {
        DotCrittercism.enterFunction();

        mGLView.queueEvent( pRunnable );
    }

    /*
     * Internal utilities
     */
    private void setClientInfoToCookie() {
        DotCrittercism.enterFunction();

        Map<String, String> clientInfo = ClientInfo.getClientInfo(this, false);
        Map.Entry<String, String> e;

        for (Iterator<Map.Entry<String, String>> ei = clientInfo.entrySet().iterator(); ei.hasNext(); ) {
            e = ei.next();
            PersistentCookie.setCookie(e.getKey(), e.getValue());
        }
    }

    // Shares the static session cookie store and uses a 60-second timeout; no credentials are set
    // here.
    public AsyncHttpClient createAsyncHttpClientWithBasicAuth() {
        DotCrittercism.enterFunction();

        AsyncHttpClient client = new AsyncHttpClient();

        client.setCookieStore(sessionCookieStore);

        client.setTimeout(60 * 1000);

        return client;
    }

    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        DotCrittercism.enterFunction();

        // no credentials are available, so the request is cancelled
        handler.cancel();
    }

    public CookieStore getSessionCookieStore() {
        return sessionCookieStore;
    }

    // Returns false when there is no active network.
    public boolean isNetworkConnectedOrConnecting() {
        ConnectivityManager connectivity = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo network = connectivity.getActiveNetworkInfo();

        return network != null && network.isConnectedOrConnecting();
    }

    // Starts at most once per activity, using the current intent; onDestroy stops it and clears
    // the flag.
    private void startTrackingSession() {
        DotCrittercism.enterFunction();

        if (!hasStartedTrackingSession) {
            PlatformTrackingReceiver.startSession(this, this.getIntent());

            hasStartedTrackingSession = true;
        }
    }

    private void stopTrackingSession() {
        DotCrittercism.enterFunction();

        if (hasStartedTrackingSession) {
            PlatformTrackingReceiver.stopSession(this);
            hasStartedTrackingSession = false;
        }
    }

    // startActivity throws when no app handles the URL; canOpenExternalURL can check this first.
    public void openExternalURL(String requestURL) {
        DotCrittercism.enterFunction();

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(requestURL));
        startActivity(i);
    }

    // The callback gets {canOpen:true} only when some activity resolves the VIEW intent;
    // exceptions yield false.
    public void canOpenExternalURL(String requestURL, int callbackId) {
        DotCrittercism.enterFunction();
        boolean canOpen = false;

        try {
            PackageManager packageManager = this.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(requestURL));
            ComponentName cn = intent.resolveActivity(packageManager);

            if (cn != null) {
                canOpen = true;
            }

        } catch (Exception e) {
            DotCrittercism.Log.d(TAG, e.toString());
        }

        mWebViewClient.callCallback(callbackId, canOpen ? "{canOpen:true}" : "{canOpen:false}");
    }

    // With "a.b" installed and "c.d" not, the callback receives {"a.b":true, "c.d":false}.
    public void checkInstalled(String packageName1, String packageName2, int callbackId) {
        DotCrittercism.enterFunction();

        boolean installed1 = checkInstalledOne( packageName1 );
        boolean installed2 = checkInstalledOne( packageName2 );

        final String json =
            String.format(Locale.US, "{\"%s\":%b, \"%s\":%b}",
            packageName1, installed1, packageName2, installed2);

        mWebViewClient.callCallback(callbackId, json);
    }

    // A null or empty name gives false; otherwise the result is true only when package lookup
    // finds the app.
    private boolean checkInstalledOne (String packageName) {
        DotCrittercism.enterFunction();

        boolean result = false;

        if (null != packageName && !packageName.isEmpty()) {
            try {
                getPackageManager().getApplicationInfo(packageName, 0);

                result = true;
            } catch (PackageManager.NameNotFoundException exception) {
            }
        }

        return result;
    }

    // With a target package, the share goes only to that app; the chooser is shown either way.
    public void intentShare(String text, String targetPackage) {
        DotCrittercism.enterFunction();

        Intent intent = new Intent(Intent.ACTION_SEND);

        if (null != targetPackage && !targetPackage.isEmpty()) {
            intent.setPackage(targetPackage);
        }

        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);

        startActivity(Intent.createChooser(intent, "Share with"));
    }

    // The page's callback receives {success:true} or {success:false}.
    public void executeUserUpgrade (final int callbackId) {
        DotCrittercism.enterFunction();

        PlatformProxy.userUpgrade(this, new PlatformSuccessCallback() {

            public void onSuccess() {
                call(true);
            }

            public void onError(PlatformError error) {
                call(false);
            }

            private void call(boolean status) {
                String args = String.format(Locale.US, "{success:%b}", status);

                mWebViewClient.callCallback(callbackId, args);
            }
        });
    }

    public void peopleGetCurrentUser (final int callbackId) {
        DotCrittercism.enterFunction();

        PlatformProxy.getCurrentUser(new PlatformSuccessCallback() {

            // The no-argument success carries no user, so it sends nothing.
            public void onSuccess() {
            }

            public void onSuccess(PlatformUser user) {
                // quote escapes the strings. For id "7", nickname "abc" and grade 2, the result is
                // {success:true, id:"7", nickname:"abc", grade:2}.
                String args = String.format(Locale.US, "{success:true, id:%s, nickname:%s, grade:%d}",
                                                       JSONObject.quote(user.getId()),
                                                       JSONObject.quote(user.getNickname()),
                                                       user.getGrade());

                mWebViewClient.callCallback(callbackId, args);
            }

            public void onError(PlatformError error) {
                mWebViewClient.callCallback(callbackId, "{success:false}");
            }
        });
    }

    /*
        Remote Notifications
    */
    private void handleIntent(Intent intent) {
        if (intent != null) {
            // setIntent makes getIntent return this intent, including in later tracking-session
            // starts.
            setIntent(intent);
            Bundle extras = intent.getExtras();

            if (null == extras) {
                Log.i(TAG, "Intent extras is empty");
            } else {
                String msg = extras.getString("message");

                Log.i(TAG, "message" + msg);
            }
        }
    }

    // The outer receiver field holds this same object, so the handler unregisters itself before
    // resuming the GL view.
    private class UnLockReceiver extends BroadcastReceiver {
        private Dot _dot;

        public UnLockReceiver(Dot dot) {
            this._dot = dot;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                unregisterReceiver(receiver);
            } catch(Exception e) {
            }

            this._dot.resumeCocos2dx();
        }
    };

    // Native toggle for the GL layer: false while the splash is shown, true once it is removed.
    private static native void showGL(boolean isShow);

    public void showGameSplash( ) {
        showGL(false);

        try {
            // Removing the view first lets a repeated call add it again without the "already has a
            // parent" error. The add places it on top.
            rootView.removeView(gameSplash.getView());
        } catch (Exception e) {}

        rootView.addView(gameSplash.getView());
    }

    // Must follow showGameSplash, since gameSplash is used without a null check. The GL layer is
    // shown again only after the splash is gone.
    public void hideAndUnloadGameSplash() {
        rootView.removeView(gameSplash.getView());
        gameSplash.unloadBackground();

        showGL(true);
    }
}
