/* Stand-in for the channel SDK (its sign-in and billing are not rebuilt here): only the members the plug-in calls. */
package com.duoyou.gamesdk.openapi;

public class DyPayResult {
    private final String payType;

    DyPayResult(String payType) {
        this.payType = payType;
    }

    public String getPayType() { return payType; }
}
