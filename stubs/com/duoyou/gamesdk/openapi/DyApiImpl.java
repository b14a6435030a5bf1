/* Stand-in for the channel SDK (its sign-in and billing are not rebuilt here): only the members the plug-in calls. */
package com.duoyou.gamesdk.openapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.widget.EditText;

import java.util.UUID;

/**
 * The channel's entry point: shows plain dialogs and logs what reaches the channel.
 */
public class DyApiImpl {
    private static final String TAG = "DyApi";
    private static final DyApiImpl API = new DyApiImpl();

    private boolean initialized;
    private boolean paid; //billing stand-in: unpaid, only tests change it
    private OnLoginCallback loginCallback;

    public static DyApiImpl getDyApi() {
        return API;
    }

    public void init(Context context) {
        Log.d(TAG, "init");
        initialized = true;
    }

    public void onCreate(Activity activity) {
        Log.d(TAG, "onCreate");
    }

    public void onDestroy(Activity activity) {
        Log.d(TAG, "onDestroy");
    }

    public void setLoginCallback(OnLoginCallback callback) {
        loginCallback = callback;
    }

    /**
     * Asks for an account; OK signs it in with a fresh token, Cancel fails.
     */
    public void login(Activity activity, boolean auto) {
        Log.d(TAG, "login auto=" + auto);
        if (!initialized) {
            loginCallback.onLoginFailed("-1", "channel SDK not initialised");
            return;
        }
        EditText account = new EditText(activity);
        account.setId(android.R.id.edit);
        new AlertDialog.Builder(activity).setTitle("Account").setView(account).setCancelable(false)
                .setPositiveButton("OK", (dialog, which) -> loginCallback.onLoginSuccess(
                        new DyLoginResult(account.getText().toString(), UUID.randomUUID().toString())))
                .setNegativeButton("Cancel", (dialog, which) -> loginCallback.onLoginFailed("-2", "cancelled"))
                .show();
    }

    public void loginOut() {
        Log.d(TAG, "loginOut");
        loginCallback.onLogOut("loginOut");
    }

    public void pay(Activity activity, DyPayInfo payInfo, OnPayCallback callback) {
        Log.d(TAG, "pay " + payInfo);
        if (paid) {
            callback.onPaySuccess(new DyPayResult("test"));
        } else {
            callback.onPayFailure("-1", "unpaid");
        }
    }

    public void uploadRoleInfo(Activity activity, DyRoleInfo roleInfo) {
        Log.d(TAG, "uploadRoleInfo " + roleInfo);
    }

    public void exist(Activity activity, OnExitCallback callback) {
        Log.d(TAG, "exist");
        new AlertDialog.Builder(activity).setTitle("Exit the game?").setCancelable(false)
                .setPositiveButton("Exit", (dialog, which) -> callback.onExitCallback(true))
                .setNegativeButton("Cancel", (dialog, which) -> callback.onExitCallback(false))
                .show();
    }
}
