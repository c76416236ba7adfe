/*
 * Runs an in-app purchase in three steps and reports the outcome to the page's JavaScript
 * callback. execute masks the game view, shows a progress dialog and, if the network is up, asks
 * the game server for a transaction id. continueTransaction passes that id to the platform
 * purchase UI; on platform success, closeTransaction confirms the purchase with the game server.
 * Every path ends in notifyComplete, which clears the dialog and mask, refreshes the balance
 * button and fires onPurchaseComplete in the page with the page's cbid. activity, client,
 * callbackId and mDialog are set by execute and read by the later asynchronous steps.
 */
package com.ralnevan.android.sphybrid.command;

import android.app.ProgressDialog;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ralnevan.android.sphybrid.AppConfig;
import com.ralnevan.android.sphybrid.WGFError;
import com.ralnevan.android.sphybrid.utils.Log;

import java.util.HashMap;
import java.util.Map;

import jp.obtarel.dot.Dot;
import jp.obtarel.platform.PlatformError;
import jp.obtarel.platform.PlatformProxy;
import jp.obtarel.platform.PlatformSuccessCallback;
import jp.obtarel.platform.PlatformTransaction;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseItemCommand implements Command {
    private static String TAG = "PurchaseItemCommand";
    private AsyncHttpClient client;
    private String callbackId;
    /**
     * WGFWebViewClient also writes these values into window.sphybrid.ErrorCodes. Because they are
     * nonzero, they make the page-side dispatchCompleteEvent build an error object.
     */
    public static int ERROR_CODE_PURCHASING_FAILED = 10002;
    public static int ERROR_CODE_PURCHASING_CANCELED = 10003;
    private Dot activity;
    /**
     * Created lazily and reused across purchases. continueTransaction and notifyComplete dismiss
     * it without a null check and rely on execute having created it.
     */
    private ProgressDialog mDialog;

    @Override
    public String getName() {
        return "/purchase_item";
    }

    @Override
    public String getJSInterface() {
        String js = "(function(){" +
                "window.sphybrid.purchaseCallback = document.createElement('div');" +
                "window.sphybrid.purchaseItem = function(createTransactionPath, closeTransactionPath, billingParams, callback){" +
                "  var callbackId = window.sphybrid.callbackRegistry.length;" +
                "  window.sphybrid.callbackRegistry[callbackId] = callback;" +
                "  location.href=\"sphybrid://" + this.getName() + "#create_transaction_path=\" + createTransactionPath + \"&close_transaction_path=\" + closeTransactionPath + \"&billing_params=\" + encodeURIComponent(JSON.stringify(billingParams)) + \"&cbid=\" + callbackId;" + 
                "};" +
                "window.sphybrid.purchaseCallback.addEventListener('onPurchaseComplete', function(event) {" +
                "  window.sphybrid.callbackRegistry[event.callbackId].call(this, event.error, event.resultString);" +
                "}, false);" +
                "window.sphybrid.purchaseCallback.dispatchCompleteEvent = function(callbackId, errorCode, description, resultString){" + 
                " var onCompleteEvent = document.createEvent(\"Event\");" + 
                " onCompleteEvent.initEvent(\"onPurchaseComplete\", true, true);"  + 
                " onCompleteEvent.callbackId = callbackId;"  + 
                " if(errorCode){"  + 
                "  onCompleteEvent.error = {};"  + 
                "  onCompleteEvent.error.errorCode = errorCode;"  + 
                "  onCompleteEvent.error.description = description;"  + 
                " } else {"  + 
                "  onCompleteEvent.error = null;"  + 
                " }" + 
                " onCompleteEvent.resultString = resultString; " + 
                " window.sphybrid.purchaseCallback.dispatchEvent(onCompleteEvent);" + 
                "};"+
                "})();";
        return js;
    }

    @Override
    public void execute(Dot activity, Map<String, String> params) {
        this.activity = activity;
        this.client = activity.createAsyncHttpClientWithBasicAuth(); 
        // The mask stays until notifyComplete removes it, whatever the outcome.
        activity.getGameViewController().addMaskView();

        if (null == mDialog) {
            mDialog = new ProgressDialog(activity);
            mDialog.setCancelable(false);
        }

        String message = activity.getResources().getString(activity.getResources().getIdentifier("creating_transaction","string", activity.getPackageName()));
        mDialog.setMessage(message);
        mDialog.show();

        // 'callbackId' used to report the result of the purchase back to the page
        this.callbackId = params.get("cbid");

        // With no connection the purchase fails at once; notifyError still dismisses the dialog
        // just shown and removes the mask.
        if (!activity.isNetworkConnectedOrConnecting()) {
            notifyError(new WGFError(ERROR_CODE_PURCHASING_FAILED, "network connection is unavailable"));
        } else {
            // AppConfig turns the paths from the page into full game-server URLs, and
            // billing_params is passed on unchanged from params.
            String createTransactionURL = AppConfig.makeGameServerURL(params.get("create_transaction_path"));
            String closeTransactionURL = AppConfig.makeGameServerURL(params.get("close_transaction_path"));
            String billingParams = params.get("billing_params");
            Log.d(TAG, "execute PurchaseItemCommand");
            createTransaction(createTransactionURL, closeTransactionURL, billingParams);
        }
    }

    /*
     * Asks the game server, via a GET request, to generate a 'transactionId' for the purchase.
     */
    public void createTransaction(final String createTransactionURL, final String closeTransactionURL, final String billingParams) {
        Log.v(TAG, "begin createTransaction");

        HashMap<String, String> paramMap = new HashMap<String, String>();
        // The server receives the billing data as a single itemData parameter.
        paramMap.put("itemData", billingParams);

        RequestParams params = new RequestParams();
        for (String key : paramMap.keySet()) {
            params.put(key, paramMap.get(key));
        }

        Log.v(TAG, "Url: " + createTransactionURL);
        Log.v(TAG, "params: " + params.toString());

        client.get(createTransactionURL, params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String json) {
                        try {
                            JSONObject object = new JSONObject(json);
                            // A missing or non-boolean success is read as false and fails the
                            // purchase. A missing transactionId is read by optString as an empty
                            // string.
                            boolean success = object.optBoolean("success");
                            if (!success) {
                                notifyError(new WGFError( ERROR_CODE_PURCHASING_FAILED, "purchasing item failed"));
                            } else {
                                // The transactionID is returned by the game server
                                String transactionID = object.optString("transactionId");
                                Log.i(TAG, success + ":" + transactionID);

                                // continueTransaction hands the transaction over to the platform purchase flow
                                continueTransaction(transactionID, closeTransactionURL, billingParams);
                            }
                        } catch (JSONException e) {
                            // Malformed JSON becomes a failure whose description is the
                            // exception's text.
                            onFailure(e, "");
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onFailure(Throwable e, String response) {
                        Log.e(TAG, e.toString());
                        notifyError(new WGFError(ERROR_CODE_PURCHASING_FAILED, e.toString()));
                    }
                });
    }

    /*
     * Passes the 'transactionId' to the platform to continue the purchase.
     * On success the transaction is closed on the game server; on error or cancel it is cancelled.
     *
     * @param transactionID
     * @param closeTransactionURL
     * @param billingParams
     */
    public void continueTransaction(final String transactionID, final String closeTransactionURL, final String billingParams) {
        // The progress dialog is closed before the platform UI appears; closeTransaction shows it
        // again.
        mDialog.dismiss();
        PlatformProxy.continueTransaction(activity, transactionID, new PlatformSuccessCallback(){

            @Override
            public void onCancel() {
                Log.v(TAG, "continueTransaction cancel");
                // The cancel request is only started here; the page is notified immediately,
                // without waiting for the cancel result.
                cancelTransaction(transactionID);
                notifyError(new WGFError(ERROR_CODE_PURCHASING_CANCELED, "purchasing canceled"));
            }

            @Override
            public void onError(PlatformError error) {

                Log.v(TAG, "continueTransaction Error:" + error.toString());
                cancelTransaction(transactionID);
                notifyError(new WGFError(ERROR_CODE_PURCHASING_FAILED, error.toString()));
            }

            @Override
            public void onSuccess() {

            }

            @Override
            public void onSuccess(PlatformTransaction transaction) {
                Log.v(TAG, "continueTransaction Success:" + transaction.getId());
                closeTransaction(transaction.getId(), closeTransactionURL, billingParams);
            }
        });
    }

    /*
     * Sends the 'transactionId' and item data to the game server to close the transaction,
     * then reports success or failure to the page.
     *
     * @param transactionID
     * @param closeTransactionURL
     * @param billingParams
     */
    public void closeTransaction(final String transactionID, final String closeTransactionURL, final String billingParams) {
        if ( mDialog == null ) {
            mDialog = new ProgressDialog(activity);
            mDialog.setCancelable(false);
        }

        String message = activity.getResources().getString(activity.getResources().getIdentifier("closing_transaction","string", activity.getPackageName()));
        mDialog.setMessage(message);
        mDialog.show();

        Log.v(TAG, "begin closeTransaction");

        HashMap<String, String> paramMap = new HashMap<String, String>();
        // The close request repeats itemData alongside the transaction id.
        paramMap.put("transactionId", transactionID);
        paramMap.put("itemData", billingParams);

        RequestParams params = new RequestParams();
        for (String key : paramMap.keySet()) {
            params.put(key, paramMap.get(key));
        }

        Log.v(TAG, "Url: " + closeTransactionURL);
        Log.v(TAG, "Params: " + params.toString());

        client.get(closeTransactionURL, params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String json) {
                        try {
                            JSONObject object = new JSONObject(json);
                            boolean success = object.optBoolean("success");
                            if (!success) {
                                notifyError(new WGFError(ERROR_CODE_PURCHASING_FAILED, "purchasing item failed"));
                            } else {
                                Log.i(TAG, "closeTransaction success: " + success + ":" + transactionID);
                                // The server's full JSON reply is handed to the page as
                                // resultString.
                                notifySuccess(json);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            onFailure(e, "");
                        }
                    }
        
                    @Override
                    public void onFailure(Throwable e, String response) {
                        Log.e(TAG, e.toString());
                        notifyError(new WGFError(ERROR_CODE_PURCHASING_FAILED, e.toString()));
                    }
                });
    }

    /*
     * callback to notify the page that a purchase was successful
     */
    public void notifySuccess(String resultString) {
        // These strings are spliced into the script. errorCode becomes the JavaScript null
        // literal, so the page sees error null. description arrives as the string 'null' but is
        // ignored, because no error object is built.
        String errorCode = "null";
        String description = "null";
        this.notifyComplete(errorCode, description, resultString);
    }

    /*
     * callback to notify the page that a purchase was unsuccessful
     */
    public void notifyError(WGFError error) {
        String resultString = "";
        // resultString is empty on failure, and the code becomes a numeric literal, for example
        // 10003 for a cancel.
        this.notifyComplete(String.valueOf(error.getCode()), error.getDescription(), resultString);
    }

    /*
     * Notify the page with callbackId for onPurchaseComplete callback
     */
    private void notifyComplete(String errorCode, String description, String resultString){
        // Runs on every outcome, so this is the single place where the dialog and mask are cleared
        // and the balance button refreshed.
        mDialog.dismiss();
        this.activity.getGameViewController().removeMaskView();
        this.activity.getGameViewController().updateBalanceButton();

        // Backslashes are doubled before quotes are escaped, so the added backslashes are not
        // doubled again: a'b\c becomes a\'b\\c, which stays inside the single-quoted JavaScript
        // strings below. String.valueOf turns a null description into the text null.
        String escapedResultString = resultString.replace("\\", "\\\\").replace("'", "\\'");
        String escapedDescription = String.valueOf(description).replace("\\", "\\\\").replace("'", "\\'");

        // The guard turns the call into a no-op if the current page never loaded the purchase
        // interface.
        this.activity.getGameViewController().getWebView().invokeJS(
            "if(window.sphybrid && window.sphybrid.purchaseCallback) " +
                " window.sphybrid.purchaseCallback.dispatchCompleteEvent(" + toJSCallbackId(this.callbackId) + "," + errorCode + ",'" + escapedDescription + "','" + escapedResultString + "');");
    }

    /*
     * Converts the callbackId given by the page into a numeric JavaScript literal
     */
    static String toJSCallbackId(String callbackId) {
        // Only a parsed long or the literal null reaches the script. '3' and ' 7 ' give 3 and 7,
        // while null or 'abc' give null.
        if (callbackId == null) {
            return "null";
        }
        try {
            return String.valueOf(Long.parseLong(callbackId.trim()));
        } catch (NumberFormatException e) {
            return "null";
        }
    }

    /*
     * Cancel an existing transaction
     *
     * @param transactionId
     */
    private static void cancelTransaction(String transactionId) {
        // Static because it needs no instance state; the outcome is only logged.
        PlatformProxy.cancelTransaction(transactionId, new PlatformSuccessCallback(){

            @Override
            public void onError(PlatformError error) {
                Log.w(TAG, "cancel transaction error");
            }

            @Override
            public void onSuccess() {
            }

            @Override
            public void onSuccess(PlatformTransaction transaction) {
                Log.d(TAG, "canceled transation : " + transaction.getId());
            }
        });
    }
}
