/*
 * Logs the user out in two stages after a confirmation dialog. First it sends a POST to the game
 * server's logout URL, then it calls the platform SDK logout, and the activity is finished only
 * when both succeed. The page triggers this through window.sphybrid.executeLogout, which navigates
 * to this command's sphybrid URL. execute stores the activity and a new HTTP client in fields that
 * the asynchronous callbacks read later, so every other method depends on execute having run
 * first. Any failure ends in an error dialog that only dismisses and leaves the activity open.
 */
package com.ralnevan.android.sphybrid.command;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ralnevan.android.sphybrid.AppConfig;
import com.ralnevan.android.sphybrid.utils.Log;

import java.util.Map;

import jp.obtarel.dot.Dot;
import jp.obtarel.platform.PlatformError;
import jp.obtarel.platform.PlatformProxy;
import jp.obtarel.platform.PlatformSuccessCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class ExecuteLogoutCommand implements Command {
    private AsyncHttpClient client;
    private String TAG = "ExecuteLogoutCommand";

    private Dot activity = null;

    @Override
    public String getName() {
        return "/execute_logout";
    }

    @Override
    public String getJSInterface() {
        String js = "window.sphybrid.executeLogout = function(){ location.href=\"sphybrid://" + this.getName() + "\"; };";
        return js;
    }

    @Override
    public void execute(Dot activity, Map<String, String> params) {
        this.activity = activity;
        // A new client is created on every execute, even if the user then answers No.
        this.client = activity.createAsyncHttpClientWithBasicAuth(); 

        // Nothing is sent until the user taps Yes; No just closes the dialog.
        new AlertDialog.Builder(activity)
            .setTitle("Goodbye")
            .setMessage("Would you like to logout and quit?")
            .setPositiveButton("Yes",
                               new DialogInterface.OnClickListener()
                               {
                                   public void onClick( DialogInterface dialog, int id )
                                   {
                                       tryLogout();
                                   }
                               }
            )
            .setNegativeButton("No",
                               new DialogInterface.OnClickListener()
                               {
                                   public void onClick( DialogInterface dialog, int id )
                                   {
                                       // noop
                                   }
                               }
            )
            .show();
    }

    private void tryLogout() {
        RequestParams params = new RequestParams();

        // The POST carries an empty parameter set, and the reply is read as JSON that holds a
        // boolean success field.
        this.client.post(AppConfig.getLogoutURL(),
                          params, new AsyncHttpResponseHandler() {
                                @Override
                                public void onSuccess(String json) {
                                    try {
                                        JSONObject object = new JSONObject(json);
                                        // optBoolean yields false when the key is missing or is
                                        // not a boolean. A reply such as {} therefore counts as a
                                        // server error, and the platform session is left alone.
                                        boolean success = object.optBoolean("success");
                                        if (!success) {
                                            notifyError("Server returned error. You are not logged out.");
                                        } else {
                                            Log.i(TAG, "server log out success.");
                                            sdkLogout();
                                        }
                                    } catch (JSONException e) {
                                        // JSON that cannot be parsed is routed to onFailure with
                                        // an empty body, so the user sees an error dialog with an
                                        // empty message.
                                        onFailure(e, "");
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onFailure(Throwable e, String responseBody) {
                                    Log.e(TAG, e.toString());
                                    notifyError(responseBody);
                                }
                          });
    }

    private void sdkLogout() {
        PlatformProxy.platformLogout(new PlatformSuccessCallback(){
                @Override
                public void onError(PlatformError error) {
                    Log.i(TAG, "executeLogout error: " + error.getDescription());
                    notifyError(error.getDescription());
                }
              
                @Override
                public void onSuccess() {
                    Log.i(TAG, "Execute Logout Success.");
                    // Finishing the activity is the only success outcome; the page receives no
                    // callback.
                    activity.finish();
                }
        });
    }

    private void notifyError(String message){
        // The dialog is not cancelable, but OK only dismisses it and leaves the page where it was.
        new AlertDialog.Builder(activity)
        .setMessage(message)
        .setCancelable(false)
        .setPositiveButton("OK",
                           new DialogInterface.OnClickListener()
                           {
                               public void onClick( DialogInterface dialog, int id )
                               {      
                                   // noop
                               }
                           }
                           )
        .show();
    }

}
