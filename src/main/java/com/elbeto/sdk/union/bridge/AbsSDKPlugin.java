/*
 * Base class that a channel plug-in extends. The game drives it through the abstract lifecycle,
 * login, pay, role-report and exit methods, and the subclass reports results through the protected
 * notify methods, which forward them to whichever listeners the game registered. The constructor
 * hooks the application's activity callbacks, so getCurrentActivity follows the most recently
 * created or resumed activity. For a login the subclass can call tokenVerify to have the union
 * server check a token, build a UserInfo from the answer with createUsdkUserInfo, and keep it with
 * setCurrentUser.
 */
package com.elbeto.sdk.union.bridge;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import com.elbeto.sdk.union.api.OnExitListener;
import com.elbeto.sdk.union.api.OnLoginListener;
import com.elbeto.sdk.union.api.OnLogoutListener;
import com.elbeto.sdk.union.api.OnPayListener;
import com.elbeto.sdk.union.api.PayInfo;
import com.elbeto.sdk.union.api.RoleInfo;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Map;

/**
 * The union SDK's bridge to a channel plug-in: the game calls the abstract methods, the plug-in
 * reports back through the notify methods.
 */
public abstract class AbsSDKPlugin {

    private static final String TAG = "USDK";
    /**
     * Key of the application meta-data entry whose string value is the verify server's base URL;
     * tokenVerify appends its path argument to this value.
     */
    private static final String VERIFY_URL = "usdk_verify_url"; //manifest meta-data

    private final Context mContext;
    /**
     * Declared volatile so a thread other than the one running the lifecycle callbacks sees the
     * latest write. It is null before any activity is created and after the tracked activity is
     * destroyed.
     */
    private volatile Activity mCurrentActivity;
    /**
     * Declared volatile so a user stored on one thread is visible to getCurrentUser on another.
     */
    private volatile UserInfo mCurrentUser;
    /**
     * Each listener is a single plain field: setting it again replaces the old one, and a null or
     * unset listener turns the matching notify into a no-op.
     */
    private OnLoginListener mOnLoginListener;
    private OnPayListener mOnPayListener;
    /**
     * Exposed through getOnSdkLogoutListener so a subclass can check whether the game handles
     * logout itself; the tests expect an app restart when this is null.
     */
    private OnLogoutListener mOnSdkLogoutListener;

    /**
     * 渠道事件链回调
     */
    public interface OnEventChainListener {
        void onExecute(boolean isSuccess, String errorMsg);
    }

    /**
     * 联运服务器校验token的结果
     */
    public static class TokenVerifyResponse {
        /**
         * This field is private, yet createUsdkUserInfo in the outer class reads it directly,
         * which Java allows for nested classes.
         */
        private final JSONObject mJson;

        TokenVerifyResponse(JSONObject json) {
            mJson = json;
        }

        /**
         * optBoolean gives false for a missing key, so an answer without "success" counts as a
         * failure.
         */
        public boolean isSuccess() { return mJson.optBoolean("success"); }
        /**
         * optString gives an empty string when "msg" is missing.
         */
        public String getRespMsg() { return mJson.optString("msg"); }
    }

    public AbsSDKPlugin(Context context) {
        // Keeps only the application context. The cast below throws ClassCastException if that
        // context is not an Application.
        mContext = context.getApplicationContext();
        //记录游戏当前的Activity
        ((Application) mContext).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Both creation and resume record the activity, so after returning from another
            // activity the resumed one becomes current again.
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) { mCurrentActivity = activity; }
            @Override
            public void onActivityStarted(Activity activity) {}
            @Override
            public void onActivityResumed(Activity activity) { mCurrentActivity = activity; }
            @Override
            public void onActivityPaused(Activity activity) {}
            @Override
            public void onActivityStopped(Activity activity) {}
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override
            public void onActivityDestroyed(Activity activity) {
                // Clears the field only when the destroyed activity is the tracked one, so
                // destroying an older activity underneath does not lose the current reference.
                if (mCurrentActivity == activity) mCurrentActivity = null;
            }
        });
    }

    /**
     * ExampleGame calls this and then onUSDKInit before any activity is built.
     */
    public abstract void onApplicationCreate(Application application);
    public abstract void onUSDKInit();
    public abstract void onCreate(Activity activity);
    public abstract void onStart(Activity activity);
    public abstract void onRestart(Activity activity);
    public abstract void onPause(Activity activity);
    public abstract void onResume(Activity activity);
    public abstract void onStop(Activity activity);
    public abstract void onDestroy(Activity activity);
    public abstract void onNewIntent(Activity activity, Intent intent);
    public abstract void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
    /**
     * login and pay return nothing; their results arrive later through the notify methods and the
     * registered listeners.
     */
    public abstract void login(Activity activity);
    public abstract void logout(Activity activity);
    public abstract void pay(Activity activity, PayInfo payInfo);
    public abstract void onReportRoleInfo(RoleInfo roleInfo);
    /**
     * The tests call this with a null role and a null listener, so implementations have to accept
     * both.
     */
    public abstract void exit(Activity activity, RoleInfo roleInfo, OnExitListener onExitListener);

    protected void debug(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * May be null: before any activity is created, or after the tracked one is destroyed.
     */
    public Activity getCurrentActivity() { return mCurrentActivity; }

    /**
     * Posts to the main looper's queue and returns at once, even on the main thread, so the
     * runnable runs after the current message; the tests drain the queue with
     * shadowOf(Looper.getMainLooper()).idle().
     */
    protected void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public void setOnLoginListener(OnLoginListener listener) { mOnLoginListener = listener; }
    public void setOnPayListener(OnPayListener listener) { mOnPayListener = listener; }
    public void setOnSdkLogoutListener(OnLogoutListener listener) { mOnSdkLogoutListener = listener; }
    public OnLogoutListener getOnSdkLogoutListener() { return mOnSdkLogoutListener; }
    /**
     * Nothing in this class clears the stored user; the tests expect getCurrentUser to hold the
     * verified id after a login.
     */
    public void setCurrentUser(UserInfo userInfo) { mCurrentUser = userInfo; }
    public UserInfo getCurrentUser() { return mCurrentUser; }

    //回调在调用线程上执行
    protected void notifyLoginSuccess(UserInfo userInfo) {
        // With no listener set, the result is dropped silently, so set the login listener before
        // calling login.
        if (mOnLoginListener != null) mOnLoginListener.onLoginSuccess(userInfo);
    }

    protected void notifyLoginFailed(String errorMsg) {
        if (mOnLoginListener != null) mOnLoginListener.onLoginFailed(errorMsg);
    }

    /**
     * The same rule applies to payments: set the pay listener before pay, or the result is lost.
     */
    protected void notifyPaySuccess() {
        if (mOnPayListener != null) mOnPayListener.onPaySuccess();
    }

    protected void notifyPayFailed(String errorMsg) {
        if (mOnPayListener != null) mOnPayListener.onPayFailed(errorMsg);
    }

    /**
     * POSTs the values to the verify URL (the manifest's meta-data) followed by path, and parses
     * the server's JSON answer. Network and parse errors are thrown to the caller.
     */
    protected TokenVerifyResponse tokenVerify(Activity activity, String path, Hashtable<String, Object> values) throws Exception {
        // Reads the base URL on every call. A missing meta-data block leaves metaData null and
        // throws NullPointerException, and a missing key turns into the text null in front of the
        // path, which new URL rejects.
        String verifyUrl = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString(VERIFY_URL);
        // Builds a form body in which each key and String.valueOf(value) is URL-encoded as UTF-8
        // and the pairs are joined with &, e.g. uid "a b" and access_token "t" give
        // uid=a+b&access_token=t (pair order follows the Hashtable). Hashtable allows no null keys
        // or values, so no pair is ever encoded as the text null.
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        // The path is appended as is, so the meta-data value and the path must together supply any
        // slash between them.
        HttpURLConnection connection = (HttpURLConnection) new URL(verifyUrl + path).openConnection();
        connection.setRequestMethod("POST");
        // setDoOutput(true) is required before getOutputStream, which would otherwise throw
        // ProtocolException.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Closing the stream completes the request body before getInputStream sends the request
        // and reads the status.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws IOException for HTTP statuses of 400 or above, so only a
        // successful answer reaches the parser; a body that is not JSON throws JSONException.
        try (InputStream in = connection.getInputStream()) {
            return new TokenVerifyResponse(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } finally {
            // Runs whether parsing succeeds or throws, so the connection is always released.
            connection.disconnect();
        }
    }

    /**
     * Does not check isSuccess: a failed answer has no uid or token, and optString turns both into
     * empty strings, so check isSuccess before calling this.
     */
    protected UserInfo createUsdkUserInfo(TokenVerifyResponse response) {
        return new UserInfo(response.mJson.optString("uid"), response.mJson.optString("token"));
    }

    /**
     * Starts the app's launch activity anew and ends this process.
     */
    protected void restartApp(Activity activity) {
        // Returns null when the package has no launcher activity, and addFlags on the next line
        // then throws NullPointerException before anything is started.
        Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
        // NEW_TASK together with CLEAR_TASK starts the launch activity in a fresh task and removes
        // the existing activities.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
        // The launch request has already been handed to the system, so killing the process
        // afterwards throws away this process's in-memory and static state.
        Process.killProcess(Process.myPid());
    }
}
