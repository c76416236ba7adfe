/*
 * Bridges a WebView-hosted game page to native Android features. The page sends a command string
 * of the form name{json}; dispatchNativeFunctions splits off the name, runs the matching native
 * action on the handler's thread, and answers through callCallback, which evaluates
 * $.nativefn.callCallback(id, args) in the page. Names it does not recognize go to the native
 * callFromJavaScript on the GL thread. Purchases chain createTransaction, continueTransaction and
 * closeTransaction, which share the client and mDialog fields and always end in notifyComplete. As
 * a WebViewClient it also clears animation layers on each page start and hides the splash when a
 * page finishes.
 */
package jp.obtarel.dot;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.ClipboardManager;
import android.util.Log;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.SessionState;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ralnevan.android.sphybrid.AppConfig;
import com.ralnevan.android.sphybrid.GameViewController;
import com.ralnevan.android.sphybrid.WGFError;
import com.ralnevan.android.sphybrid.widgets.WGFViewRect;

import java.net.URLDecoder;
import java.sql.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.obtarel.platform.PlatformError;
import jp.obtarel.platform.PlatformProxy;
import jp.obtarel.platform.PlatformSuccessCallback;
import jp.obtarel.platform.PlatformTransaction;
import jp.obtarel.platform.PlatformUser;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DotWebViewClient extends WebViewClient
{
  /**
   * GL surface that receives touch-enable toggles and runs unrecognized commands and animation
   * resets on its own thread through queueEvent.
   */
  private TranslucentGLSurfaceView mGLView;

  private static final String TAG = "DotWebViewClient";
  private GameViewController mGameViewController;
  private WebView mWebView;
  private Dot appController;
  /**
   * Error code sent to the page when any purchase step fails: no network, a server reply without
   * success, a parse error, or a platform error.
   */
  public static int ERROR_CODE_PURCHASING_FAILED = 10002;
  /**
   * Error code sent only when the platform purchase UI is canceled; the platform transaction is
   * canceled before this is reported.
   */
  public static int ERROR_CODE_PURCHASING_CANCELED = 10003;
  /**
   * Set by the purchaseItem command and then reused by createTransaction and closeTransaction, so
   * those two methods depend on purchaseItem having run first.
   */
  private AsyncHttpClient client;
  /**
   * Progress dialog shared by all purchase steps. It is created once as non-cancelable, shown with
   * a new message at the create and close steps, and dismissed before the platform UI and in
   * notifyComplete.
   */
  private ProgressDialog mDialog;
  /**
   * Points at the most recently constructed client, since the constructor overwrites it every
   * time.
   */
  public static DotWebViewClient sharedDotWebViewClient;
  private VideoViewController videoViewController;
  private FacebookBridge facebookBridge;
  /**
   * Passed to the Facebook bridge when opening read or publish sessions; it stays null until
   * setApplicationId is called.
   */
  private String applicationId;
  
  public DotWebViewClient(Dot appController, GameViewController gameViewController, 
                          WebView webView, TranslucentGLSurfaceView glView,
                          VideoViewController videoViewController,
                          FacebookBridge facebookBridge)
  {
    sharedDotWebViewClient = this;
    this.appController = appController;
    mGameViewController = gameViewController;
    mWebView = webView;
    mGLView = glView;
    this.videoViewController = videoViewController;
    this.facebookBridge = facebookBridge;
  }

  /**
   * The no-argument Handler binds to the Looper of the thread that constructs this client, so
   * every dispatched command runs on that thread in posting order.
   */
  private Handler mHandler = new Handler();

  /**
   * Entry point for page commands. The name is everything before the first '{' and the JSON object
   * from there on is the argument set, e.g. playVideo{"file":"a.mp4","callback":3} gives name
   * playVideo with arguments file and callback. The work is posted rather than done inline so that
   * WebView and view calls run on the handler's thread.
   */
  public void dispatchNativeFunctions(final String nameAndArgs)
  {
      mHandler.post(new Runnable()
      {
          @Override
          public void run()
          {
              //get command name
              int argsLocation = nameAndArgs.indexOf("{");
              // With no brace, indexOf returns -1 and substring throws, so a command without
              // arguments must still send an empty object, as in redrawWebView{}.
              String name = nameAndArgs.substring(0, argsLocation);

              // Each branch that needs arguments re-parses them with getArgsAsMap, which returns
              // every value as a string, so ids and sizes must go through Integer.parseInt.
              if (name.equals("exitApplication")){
                  Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                  // equals is case-sensitive: only the exact text "true" asks for confirmation,
                  // and any other value, including "True", exits without it.
                  boolean doConfirm = argsMap.get("doConfirm").equals("true");
                  appController.exitApplication(doConfirm);
              }else if(name.equals("forceLoadPath")) {
                  Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                  final String requestPath = argsMap.get("path");
                  final String requestURL = AppConfig.makeGameServerURL(requestPath);
                  // The cache is cleared before loading, so the forced path is fetched again
                  // instead of being served from the WebView cache.
                  mWebView.clearCache(true);
                  mWebView.loadUrl(requestURL);

              }else if(name.equals("redrawWebView")) {
                  mWebView.invalidate();

              }else if(name.equals("setRalnevanButtonVisible")) {
                  Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                  boolean visible = argsMap.get("visible").equals("true");
                  if (visible) {
                      mGameViewController.showRalnevanButton(GameViewController.CornerType.TOP_RIGHT);
                  } else {
                      mGameViewController.hideRalnevanButton();
                  }

              }else if(name.equals("hideBalanceButton")) {

                  mGameViewController.hideBalanceButton();

              }else if(name.equals("playVideo")) {
                  Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                  // The callback id is captured so that the runnable handed to play can answer the
                  // page with an empty object when the controller runs it.
                  final int callbackId = Integer.parseInt(argsMap.get("callback"));
                  String volumeString = argsMap.get("volume");
                  // Volume is optional; when the key is absent setVolume is not called, and the
                  // controller keeps whatever volume it already has.
                  if(volumeString != null) {
                      float volume = Float.parseFloat(volumeString);
                      videoViewController.setVolume(volume);
                  }
                  videoViewController.play(argsMap.get("file"),
                          new Runnable() {
                              @Override
                              public void run() {
                                  // The reply carries no data, so the page learns only that the
                                  // completion ran.
                                  callCallback(callbackId, "{}");
                              }
                          }
                  );
              }else if(name.equals("stopVideo")) {
                  videoViewController.stop();
              }else if(name.equals("canOpenExternalURL")) {
                  Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                  String requestURL = argsMap.get("url");
                  int callbackId = Integer.parseInt(argsMap.get("callback"));
                  // The callback id is handed to the activity, and the answer to the page comes
                  // from there.
                  appController.canOpenExternalURL(requestURL, callbackId);

              }else if(name.equals("openExternalURL")) {
                  Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                  String requestURL = argsMap.get("url");
                  appController.openExternalURL(requestURL);

              }else if(name.equals("syncPersistentCookie")) {
                  PersistentCookie.saveCookies();

              }else if (name.equals("ralnevanLogin")) {
                  Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                  String requestPath = argsMap.get("path");
                  // An absent or empty path leaves the URL as the empty string, and that is what
                  // tryLogin receives.
                  String requestURL = "";
                  if (requestPath != null && !requestPath.isEmpty()) {
                      requestURL = AppConfig.makeGameServerURL(requestPath);
                  }
                  String callback = argsMap.get("callback");
                  // The id is stored in the static Dot.LoginCallbackId for the login flow; without
                  // a callback key the previous value is left in place.
                  if(callback != null)
                  {
                    Dot.LoginCallbackId = Integer.parseInt(callback);
                  }
                  // The long-lived session is cleared before every explicit login attempt.
                  Dot.clearLongLivedSession();
                  appController.tryLogin(requestURL);

              }else if (name.equals("ralnevanLogout")) {
                  appController.tryLogout();
              }else if (name.equals("clearMemoryCache")) {
                  mWebView.clearCache(true);
                  
              }else if (name.equals("setPasteboard")) {
                  Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                  String text = argsMap.get("text");
                  // Uses the older android.text ClipboardManager, whose setText stores plain text.
                  ClipboardManager cm = (ClipboardManager)appController.getSystemService(Context.CLIPBOARD_SERVICE);
                  cm.setText(text);
              }else if (name.equals("checkInstalled")) {
                  Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                  String packageName1 = argsMap.get("packageName1");
                  String packageName2 = argsMap.get("packageName2");
                  int callbackId = Integer.parseInt(argsMap.get("callback"));
                  appController.checkInstalled(packageName1,packageName2,callbackId);

              }else if(name.equals("intentShare")) {
                  Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                  String text = argsMap.get("text");
                  String packageName = argsMap.get("packageName");
                  appController.intentShare(text, packageName);

              }else if(name.equals("executeUserUpgrade")) {
                  Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                  int callbackId = Integer.parseInt(argsMap.get("callback"));
                  appController.executeUserUpgrade(callbackId);

              }else if(name.equals("peopleGetCurrentUser")) {
                  Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                  int callbackId = Integer.parseInt(argsMap.get("callback"));
                  appController.peopleGetCurrentUser(callbackId);
              }else if (name.equals("callLocalNotification")) {
                  Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                  String tickerText = argsMap.get("text");
                  String title = argsMap.get("title");
                  String message = argsMap.get("message");
                  // badgeNumber and id must be integer text. time is parsed as a double and
                  // truncated toward zero to a long, so "1500.9" becomes 1500, and exponent forms
                  // such as "1.5E3" are also accepted.
                  int iconBadgeNumber = Integer.parseInt(argsMap.get("badgeNumber"));
                  int notificationId = Integer.parseInt(argsMap.get("id"));
                  long time = (long) Double.parseDouble(argsMap.get("time"));

                  // Boolean.parseBoolean ignores case and treats a missing key (null) as false, so
                  // both removal flags default to false.
                  boolean isRemoveNotify = Boolean.parseBoolean(argsMap.get("isRemoveNotify"));
                  boolean isRemoveAllNotify = Boolean.parseBoolean(argsMap.get("isRemoveAllNotify"));

                  LocalNotificationReceiver.callLocalNotification(appController, time, notificationId,
                          tickerText, title, message, iconBadgeNumber, isRemoveNotify, isRemoveAllNotify);
              }else if (name.equals("cancelLocalNotification")) {
                  Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                  int notificationId = Integer.parseInt(argsMap.get("id"));
                  LocalNotificationReceiver.cancelLocalNotification(appController, notificationId);
              }else if (name.equals("setIconBadgeNumber")) {
              }else if(name.equals("getRemoteNotificationsEnabled")){
                  Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                  final int callbackId = Integer.parseInt(argsMap.get("callback"));
                  // The page gets one answer: {"success":true, "enabled":<status>} from the
                  // boolean success overload, or both values false on error. The no-argument
                  // onSuccess is empty, so it sends nothing.
                  PlatformProxy.getRemoteNotificationsEnabled(new PlatformSuccessCallback(){
                      @Override
                      public void onSuccess() {}

                      @Override
                      public void onSuccess(boolean status) {
                          call(true, status);
                      }

                      @Override
                      public void onError(PlatformError error) {
                          Log.w(TAG, "getRemoteNotificationsEnabled error" + error.getDescription());
                          call(false, false);
                      }
                      private void call(boolean success, boolean enabled)
                      {
                          // %b writes the literal words true or false, giving valid JSON such as
                          // {"success":true, "enabled":false}.
                          String args = String.format(Locale.US, "{\"success\":%b, \"enabled\":%b}", success, enabled);
                          callCallback(callbackId, args);
                      }
                  });
              }else if(name.equals("setRemoteNotificationsEnabled")){
                  Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                  boolean enabled = Boolean.parseBoolean(argsMap.get("enabled"));
                  final int callbackId = Integer.parseInt(argsMap.get("callback"));
                  // Answers {"success":true} or {"success":false} when the platform call finishes;
                  // the requested value is not echoed back.
                  PlatformProxy.setRemoteNotificationsEnabled(enabled, new PlatformSuccessCallback(){
                      @Override
                      public void onSuccess() {
                          call(true);
                      }

                      @Override
                      public void onError(PlatformError error) {
                          Log.w(TAG, "setRemoteNotificationsEnabled error" + error.getDescription());
                          call(false);
                      }
                      private void call(boolean success)
                      {
                          String args = String.format(Locale.US, "{\"success\":%b}", success);
                          callCallback(callbackId, args);
                      }
                  });

              }else if(name.equals("showBalanceButton")) {
                  Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                  Log.d("ShowBalanceButton", "input"+argsMap.toString());
                  // All four geometry values must be integer text. They are passed unchanged to
                  // WGFViewRect as left, top, width and height.
                  int left = Integer.parseInt(argsMap.get("left"));
                  int top = Integer.parseInt(argsMap.get("top"));
                  int width = Integer.parseInt(argsMap.get("width"));
                  int height = Integer.parseInt(argsMap.get("height"));
                  mGameViewController.showBalanceButton(new WGFViewRect(left, top, width, height));

              }else if(name.equals("purchaseItem")) {
                  // Starts the purchase chain. A fresh authenticated HTTP client is created, and
                  // the mask view and progress dialog are shown before the network check, so every
                  // exit path must reach notifyComplete, which removes the mask and dismisses the
                  // dialog.
                  final Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
          
                  client = appController.createAsyncHttpClientWithBasicAuth();
                  appController.getGameViewController().addMaskView();
                  if (mDialog == null) {
                      mDialog = new ProgressDialog(appController);
                      mDialog.setCancelable(false);
                  }
                  // The message is looked up by resource name at run time, so a string resource
                  // named creating_transaction must exist in the app package.
                  String message =  appController.getResources().getString(appController.getResources().getIdentifier("creating_transaction", "string", appController.getPackageName()));
                  mDialog.setMessage(message);
                  mDialog.show();
                  final int callbackId = Integer.parseInt(argsMap.get("callback"));
                  if (!appController.isNetworkConnectedOrConnecting()) {
                      // With no connection the chain stops here with code 10002, and
                      // notifyComplete undoes the dialog and mask shown above.
                      notifyError(new WGFError(ERROR_CODE_PURCHASING_FAILED,"network connection is unavailable") , callbackId);
                  }else{
                      String createTransactionURL = AppConfig.makeGameServerURL(argsMap.get("create_transaction_path"));
                      String closeTransactionURL = AppConfig.makeGameServerURL(argsMap.get("close_transaction_path"));
                      // billing_params arrives URL-encoded and is decoded once here. It is then
                      // sent unchanged as itemData to both the create request and the close
                      // request.
                      String billingParams = URLDecoder.decode(argsMap.get("billing_params"));
                      Log.d("PurchaseItemCommand", "execute PurchaseItemCommand");
                      createTransaction(createTransactionURL, closeTransactionURL, billingParams, callbackId);
                  }
              }else if (name.equals("ralnevanContact")) {
                  PlatformProxy.platformContact();
              }else if (name.equals("ralnevanLegal")) {
                  PlatformProxy.platformLegal();
              }else if (name.equals("ralnevanProfile")) {
                  // Opens the current user's profile once the platform returns the user. The
                  // no-argument callbacks are empty, so nothing is reported back to the page.
                  PlatformProxy.getCurrentUser(new PlatformSuccessCallback(){
                      @Override
                      public void onSuccess() {
                      }
                      @Override
                      public void onSuccess(PlatformUser user) {
                          PlatformProxy.openUserProfile(appController, user.getId(), new PlatformSuccessCallback(){
                              @Override
                              public void onSuccess() {
                              }
                          });
                      }
                  });
              }else if (name.equals("clientInfo")) {
                  Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                  final int callbackId = Integer.parseInt(argsMap.get("callback"));
                  String marketCode = PlatformProxy.getMarketCode();
                  // Builds {"marketCode":"<code>","login":<flag>}. The market code is placed
                  // between quotes as is, and Dot.Logined is written in its string form.
                  String info = "{ \"marketCode\":\""+marketCode +"\",\"login\":" +Dot.Logined+ "}";
                  callCallback(callbackId, info);
              }else if (name.equals("setIsEnableTouchEvent")) {
                  Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                  boolean enabled = Boolean.parseBoolean(argsMap.get("isEnable"));
                  // parseBoolean accepts any letter case, and a missing isEnable key passes false.
                  mGLView.setIsEnableTouchEvent(enabled);
              }else if (name.equals("easylogin")) {
                  final Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                  String callback = argsMap.get("callback");
                  // The easy-login flag is set before either branch runs and stays set even when
                  // the later platform call fails.
                  Dot.EasyLogin = true;
                  // Without a callback key the id defaults to 0, and the platform answers are
                  // still sent with that id.
                  int parsedCallbackId = 0;
                  if(callback != null)
                  {
                      parsedCallbackId =  Integer.parseInt(callback);
                  }
                  String requestPath = argsMap.get("path");
                  // A non-empty path skips the input step and goes straight to onLoginComplete
                  // with the full server URL. Only without a path are nickname, birthday and
                  // gender sent to the platform.
                  if (requestPath != null && !requestPath.isEmpty())
                  {
                      String requestURL = AppConfig.makeGameServerURL(requestPath);
                      appController.onLoginComplete(requestURL);
                  }
                  else
                  {
                      final int callbackId = parsedCallbackId;
                      String nickname = argsMap.get("nickname");
                      String birthday = argsMap.get("birthday");
                      // gender must be integer text or parseInt throws.
                      int gender = Integer.parseInt(argsMap.get("gender"));
                      PlatformProxy.easyLoginInput(nickname, birthday, gender, new PlatformSuccessCallback(){
                          @Override
                          public void onSuccess(String message) {
                              // The platform message is spliced into the object body, so it must
                              // be one or more "key":value pairs; "id":5 yields {
                              // "success":true,"id":5}. A successful input then calls tryLogin
                              // with an empty URL.
                              String info = "{ \"success\":true," + message + "}";
                              callCallback(callbackId, info);
                              appController.tryLogin("");
                          }
                          @Override
                          public void onSuccess() {
                              String info = "{ \"success\":false}";
                              callCallback(callbackId, info);
                          }
                          @Override
                          public void onError(PlatformError error) {
                              // The error description is spliced in the same way and must also be
                              // key:value text for the object to parse.
                              String info = "{ \"success\":false," + error.getDescription() + "}";
                              callCallback(callbackId, info);
                          }
                      });

                  }
              }else if (name.equals("facebookOpenSessionForRead")) {
                  final Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                  final String callbackInfo = argsMap.get("callback");
                  // The callback is optional. When it is present, each call to the listener
                  // answers the page, with success true only if the reported SessionState is
                  // opened.
                  facebookBridge.openSessionForRead(appController, getApplicationId() , new FacebookBridge.stateListener(){
                      @Override
                      public void onSessionState(SessionState state) {
                          if(callbackInfo != null)
                          {
                              int callbackId = Integer.parseInt(callbackInfo);
                              String info;
                              if (state.isOpened()) {
                                  info = "{ \"success\":true}"; 
                              }else {
                                  info =  "{ \"success\":false}"; 
                              }
                              callCallback(callbackId, info);
                          }
                      }
                  });
                  
              }else if (name.equals("facebookOpenSessionForPublish")) {
                  final Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                  final String callbackInfo = argsMap.get("callback");
                  // Uses the same reply protocol as the read session: an optional callback, with
                  // success reflecting SessionState.isOpened.
                  facebookBridge.openSessionForPublish(appController, getApplicationId() , new FacebookBridge.stateListener(){
                      @Override
                      public void onSessionState(SessionState state) {
                          if(callbackInfo != null)
                          {
                              int callbackId = Integer.parseInt(callbackInfo);
                              String info;
                              if (state.isOpened()) {
                                  info = "{ \"success\":true}"; 
                              }else {
                                  info =  "{ \"success\":false}"; 
                              }
                              callCallback(callbackId, info);
                          }
                      }
                  });
              }else if (name.equals("facebookSessionIsOpened")) {
                  boolean info = facebookBridge.isSessionOpened();
                  Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                  final int callbackId = Integer.parseInt(argsMap.get("callback"));

                  // Answers at once with {"success":true} when the bridge reports an open session,
                  // and false otherwise.
                  String args = String.format(Locale.US, "{\"success\":%b}", info);
                  callCallback(callbackId, args);
              }else if (name.equals("facebookGetAccessToken")) {
                  String result = facebookBridge.getAccessToken();
                  String info;
                  if(result == null)
                  {
                      info = "{ \"success\":false}";
                  }else {
                      // A null token is reported as success false; otherwise the token is placed
                      // between quotes as is.
                      info = "{ \"success\":true,\"token\":\"" +result+"\"}";
                  }
                  Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                  final int callbackId = Integer.parseInt(argsMap.get("callback"));
                  callCallback(callbackId, info);
              }else if (name.equals("facebookGetPermissions")) {
                  List<String> result = facebookBridge.getPermissions();
                  String info;
                  if(result == null)
                  {
                      info = "{ \"success\":false}";
                  }else {
                      // The permissions are sent as one string made by List.toString, so a list
                      // holding a and b arrives as "[a, b]" rather than as a JSON array.
                      info = "{ \"success\":true,\"permission\":\"" +result.toString()+"\"}";
                  }
                  Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                  final int callbackId = Integer.parseInt(argsMap.get("callback"));
                  callCallback(callbackId, info);
              }else if (name.equals("facebookGetExpirationDate")) {
                  Date result = facebookBridge.getExpirationDate();
                  String info;
                  if(result == null)
                  {
                      info = "{ \"success\":false}";
                  }else {
                      // java.sql.Date.toString gives the date in yyyy-mm-dd form, with no time of
                      // day.
                      info = "{ \"success\":true,\"date\":\"" +result.toString()+"\"}";
                  }
                  Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                  final int callbackId = Integer.parseInt(argsMap.get("callback"));
                  callCallback(callbackId, info);
              }else if (name.equals("facebookRequestDialog")) {
                  Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                  String fbName = argsMap.get("name");
                  String caption = argsMap.get("caption");
                  String description = argsMap.get("description");
                  String link = argsMap.get("link");
                  String picture = argsMap.get("picture");
                  // On completion the callback id is found by parsing the captured command string
                  // again. A null uid is reported as failure; otherwise the uid is returned
                  // between quotes.
                  facebookBridge.sendRequestDialog(appController, fbName,description, new FacebookBridge.requestDialogListener(){

                      @Override
                      public void onCompleted(String uid) {
                          Map<String, String> argsMap = getArgsAsMap(nameAndArgs);
                          int callbackId = Integer.parseInt(argsMap.get("callback"));
                          if(uid == null){
                              String info = "{ \"success\":false}";
                              callCallback(callbackId, info);
                          }else{
                              String info = "{ \"success\":true,\"uid\":\"" +uid+"\"}";
                              callCallback(callbackId, info);
                          }
                      }
                  });
              }else if (name.equals("facebookCloseSession")) {
                  // Closes the Facebook session and clears its stored token; nothing is reported
                  // to the page.
                  facebookBridge.closeAndClearTokenInformation();
              }else if (name.equals("showGameView")) {
                  // Hides the splash on request, the same action onPageFinished takes.
                  appController.hideAndUnloadGameSplash();
              }else {
                  // just put on gl thread queue.
                  mGLView.queueEvent(new Runnable(){
                      public void run() {
                          // Any unrecognized command is handed whole, name and JSON together, to
                          // the native handler on the GL thread. A non-empty returned string is
                          // recorded with DotCrittercism.leaveBreadcrumb, and null or empty
                          // results are ignored.
                          String breadcrumb = callFromJavaScript(nameAndArgs);
                          if (breadcrumb != null && !breadcrumb.isEmpty()) {
                              DotCrittercism.leaveBreadcrumb(breadcrumb);
                          }
                      }});
              }
          }
      });
  }

  /**
   * Stores the id read by the Facebook session commands; until it is set, those commands pass
   * null.
   */
  public void setApplicationId(String applicationId) {
      this.applicationId = applicationId;
  }
  public String getApplicationId() {
      return applicationId;
  }
  /**
   * Sends a processAnimation command straight to the native handler, queued on the GL thread like
   * other native commands. Its stream holds a single destroyLayer step for layer "*".
   */
  public void destroyAllAnimation(){
    mGLView.queueEvent(new Runnable(){
    public void run() {
        // clear animation
        callFromJavaScript("processAnimation{\"stream\":[{\"exec\":\"destroyLayer\",\"layer\":\"*\"}]}");
    }});
  }
  
  @Override
  public void onPageStarted(WebView webView, String url, Bitmap favicon)
  {
      destroyAllAnimation();
      String serverURL = "https://" + AppConfig.getGameServer();
      if (!url.startsWith(serverURL)) {
          mGameViewController.hideRalnevanButton();
      }
  }

  /**
   * HTTP auth challenges are passed to the activity, which decides how the handler proceeds.
   */
  @Override
  public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
          String host, String realm) {
      appController.onReceivedHttpAuthRequest(view, handler, host, realm);
  }

  /**
   * Hides the splash after every finished page load, not only the first one.
   */
  @Override
  public void onPageFinished(WebView webView, String url)
  {
    appController.hideAndUnloadGameSplash();
  }//end onPageFinished

  /**
   * Evaluates the page's callback by loading a javascript: URL. args is inserted as raw script
   * text and must be a valid expression: id 7 with {"success":true} becomes
   * javascript:$.nativefn.callCallback(7, {"success":true}). loadUrl is called directly, so
   * callers must already be on the WebView's thread.
   */
  public void callCallback(int callbackId, String args)
  {
    mWebView.loadUrl(String.format(Locale.US, "javascript:$.nativefn.callCallback(%d, %s)", callbackId, args));
  }

  /**
   * For callers on other threads: posts a complete javascript: URL to the WebView's own queue
   * instead of loading it inline.
   */
  public void callCallbackFromNative(final String expr) {
      mWebView.post(new Runnable()
      {
          @Override
          public void run()
          {
              mWebView.loadUrl(expr);
          }
      });
  }

  /**
   * Takes everything from the first '{' to the end and reads one JSON value; the cast throws
   * ClassCastException if that value is not an object.
   */
  private JSONObject getArgsAsJSON(String nameAndArgs) throws JSONException{
    int argsLocation = nameAndArgs.indexOf("{");
    String args = nameAndArgs.substring(argsLocation);
    return (JSONObject) new JSONTokener(args).nextValue();
  }

  /**
   * Flattens the top-level object into strings with getString, so 3 becomes "3" and true becomes
   * "true". On a parse error the stack trace is printed and the map built so far is returned,
   * which may be empty; keys not in the map return null from get.
   */
  private Map<String,String> getArgsAsMap(String nameAndArgs){
    HashMap<String,String> argsMap = new HashMap<String,String>();
    try {
      JSONObject args = getArgsAsJSON(nameAndArgs);
      Iterator<String> keyIt = args.keys();

      while(keyIt.hasNext()){
          String name = keyIt.next();
          argsMap.put(name, args.getString(name));
      }

    } catch (JSONException e) {
        e.printStackTrace();
    }
    return argsMap;
  }

  /**
   * First purchase step: a GET to the create URL, using the client set by purchaseItem, carries
   * billingParams as the itemData query parameter. A reply that is not JSON goes to onFailure, and
   * a reply without a true success reports 10002. Otherwise the returned transactionId moves the
   * chain on to continueTransaction.
   */
  public void createTransaction(String createTransactionURL,final String closeTransactionURL,final String billingParams, final int callbackId){
    Log.v(TAG,"begin createTransaction");
    HashMap<String, String> paramMap = new HashMap<String, String>();
    paramMap.put("itemData", billingParams);
    
    RequestParams params = new RequestParams();
    for (String key : paramMap.keySet())
    {
      params.put(key, paramMap.get(key));
    }
    
    Log.v(TAG,"Url: " + createTransactionURL);
    Log.v(TAG,"params: " + params.toString());
    
    client.get(createTransactionURL, params, new AsyncHttpResponseHandler() {
      @Override
      public void onSuccess(String response) {
        try {
          JSONObject json = new JSONObject(response);
          // optBoolean returns false when the key is absent or not a boolean, so a reply without
          // success counts as a failure.
          boolean success = json.optBoolean("success");
          if (!success) {
            notifyError(new WGFError(ERROR_CODE_PURCHASING_FAILED,"purchasing item failed") , callbackId);
          } else{

            // optString returns an empty string when transactionId is missing, and that empty id
            // is still passed on.
            String transactionID = json.optString("transactionId");
            Log.i(TAG,success + ":"+ transactionID);
            continueTransaction(transactionID, closeTransactionURL, billingParams, callbackId);
          }

        } catch (JSONException e) {
          // Parse errors reuse the network-failure path, so the page gets a single 10002 answer in
          // either case.
          onFailure(e, "");
          e.printStackTrace();
        }

      }
      @Override
      public void onFailure(Throwable throwable, String response) {
        Log.e(TAG, throwable.toString());
        notifyError(new WGFError(ERROR_CODE_PURCHASING_FAILED,throwable.toString()) , callbackId);
      }
    });
  }

  /**
   * Second step: dismisses the progress dialog and hands control to the platform. A completed
   * transaction moves on to closeTransaction with the platform's own id. An error or a cancel
   * first cancels the transaction on the platform and then reports 10002 or 10003.
   */
  public void continueTransaction(final String transactionID, final String closeTransactionURL,final String billingParams,final int callbackId){
    mDialog.dismiss();
    PlatformProxy.continueTransaction(appController,
        transactionID,
        new PlatformSuccessCallback()
    {
      @Override
      public void onSuccess()
      {

      }

      @Override
      public void onSuccess(PlatformTransaction transaction)
      {
        Log.v(TAG,"continueTransaction Success:" + transaction.getId());
        closeTransaction(transaction.getId(), closeTransactionURL, billingParams, callbackId);
      }

      @Override
      public void onError(PlatformError error)
      {
        Log.v(TAG,"continueTransaction Error:" + error.toString());
        cancelTransaction(transactionID);
        notifyError(new WGFError(ERROR_CODE_PURCHASING_FAILED, error.toString()) , callbackId);
      }

      @Override
      public void onCancel()
      {
        Log.v(TAG,"continueTransaction cancel");
        cancelTransaction(transactionID);
        notifyError(new WGFError(ERROR_CODE_PURCHASING_CANCELED, "purchasing canceled") , callbackId);
      }
    }
    );
  }

  /**
   * Final step: shows the dialog again with the closing_transaction message and sends
   * transactionId and itemData in a GET to the close URL. A JSON reply whose success is true is
   * passed whole to the page through notifySuccess, and anything else reports 10002.
   */
  public void closeTransaction(final String transactionID, final String closeTransactionURL,final String billingParams,final int callbackId){
    if (mDialog == null) {
      mDialog = new ProgressDialog(appController);
      mDialog.setCancelable(false);
    }
    String message = appController.getResources().getString(appController.getResources().getIdentifier("closing_transaction", "string", appController.getPackageName()));
    mDialog.setMessage(message);
    mDialog.show();
    Log.v(TAG,"begin closeTransaction");
    HashMap<String, String> paramMap = new HashMap<String, String>();
    paramMap.put("transactionId", transactionID);
    paramMap.put("itemData", billingParams);
    
    RequestParams params = new RequestParams();
    for (String key : paramMap.keySet()) {
      params.put(key, paramMap.get(key));
    }
    
    Log.v(TAG,"Url: " + closeTransactionURL);
    Log.v(TAG,"Params: " + params.toString());
    
    client.get(closeTransactionURL, params, new AsyncHttpResponseHandler() {
      @Override
      public void onSuccess(String response) {
        try{
          JSONObject json = new JSONObject(response);  
          boolean success = json.optBoolean("success");
          if (!success) {
            notifyError(new WGFError(ERROR_CODE_PURCHASING_FAILED,"purchasing item failed") , callbackId);
          } else {
            Log.i(TAG,"closeTransaction success: " + success + ":" + transactionID);
            // The raw response body, not just its flags, becomes the resultString the page
            // receives.
            notifySuccess(response,callbackId);
          }
        } catch (JSONException e) {
          e.printStackTrace();
          onFailure(e, "");
        }
      }
      @Override
      public void onFailure(Throwable throwable, String response) {
        Log.e(TAG, throwable.toString());
        notifyError(new WGFError(ERROR_CODE_PURCHASING_FAILED,throwable.toString()) , callbackId);
      }
    });
  }
  
  /**
   * The "null" literals mark success: notifyComplete recognizes errorCode by reference and then
   * writes err as JSON null.
   */
  public void notifySuccess(String resultString, int callbackId) {
    String errorCode= "null";
    String description= "null";
    notifyComplete(errorCode,description,resultString,callbackId);
  }

  /**
   * Sends the numeric code with an empty resultString.
   */
  public void notifyError(WGFError error, int callbackId){
    String resultString = "";
    notifyComplete(String.valueOf(error.getCode()), error.getDescription(), resultString, callbackId);
  }

  /**
   * Ends every purchase path: dismisses the dialog, removes the mask, refreshes the balance button
   * and answers the page with an err field and a resultString field. resultString is wrapped in
   * single quotes, which the JavaScript evaluated by callCallback accepts even though strict JSON
   * does not.
   */
  private void notifyComplete(String errorCode, String description, String resultString, int callbackId) {
    mDialog.dismiss();
    mGameViewController.removeMaskView();
    mGameViewController.updateBalanceButton();
    
    // escape single quotes and backslashes
    String escapedResultString = resultString.replace("\\", "\\\\").replace("'", "\\'");
    // Backslashes are doubled before quotes are escaped; in the other order, the backslash added
    // in front of each quote would itself be doubled. For example, it's becomes it\'s.
    String args;
    // == compares references. The literal passed by notifySuccess is the same interned object,
    // while notifyError passes a new string from String.valueOf, so a code such as 10002 always
    // takes the else branch.
    if (errorCode == "null") {
      args = String.format(Locale.US, "{\"err\":null, \"resultString\":'%s'}", escapedResultString);
    }else {
      // errorCode is inserted without quotes, as a number, e.g. {"err":{"errorCode":10003},
      // "resultString":''}.
      args = String.format(Locale.US, "{\"err\":{\"errorCode\":%s}, \"resultString\":'%s'}", errorCode, escapedResultString);
    }
  
    callCallback(callbackId, args);
  }

  /**
   * The platform result is only logged and never reaches the page; callers report the failure
   * separately through notifyError.
   */
  private static void cancelTransaction(String transactionId)
  {
    PlatformProxy.cancelTransaction(transactionId, new PlatformSuccessCallback()
    {
      @Override
      public void onSuccess()
      {
      }
      @Override
      public void onSuccess(PlatformTransaction transaction)
      {
        Log.d(TAG, "canceled transation : " + transaction.getId());
      }
      @Override
      public void onError(PlatformError error)
        {
        Log.w(TAG, "cancel transaction error");
      }
    }
    );
  }
  
  
    // command to native functions
  private static native String callFromJavaScript(String nameAndArgs);
}
