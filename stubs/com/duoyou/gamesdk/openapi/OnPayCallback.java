/* Stand-in for the channel SDK (its sign-in and billing are not rebuilt here): only the members the plug-in calls. */
package com.duoyou.gamesdk.openapi;

public interface OnPayCallback {
    void onPaySuccess(DyPayResult payResult);

    void onPayFailure(String code, String message);
}
