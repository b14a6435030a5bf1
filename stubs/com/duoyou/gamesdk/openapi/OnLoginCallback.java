/* Stand-in for the channel SDK (its sign-in and billing are not rebuilt here): only the members the plug-in calls. */
package com.duoyou.gamesdk.openapi;

public interface OnLoginCallback {
    void onLoginSuccess(DyLoginResult loginResult);

    void onLoginFailed(String code, String message);

    void onLogOut(String message);
}
