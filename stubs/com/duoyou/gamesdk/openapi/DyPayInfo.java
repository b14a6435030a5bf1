/* Stand-in for the channel SDK (its sign-in and billing are not rebuilt here): only the members the plug-in calls. */
package com.duoyou.gamesdk.openapi;

public class DyPayInfo extends DyInfo {
    public void setGameOrderId(String gameOrderId) { values.put("gameOrderId", gameOrderId); }
    public void setAmount(long amount) { values.put("amount", amount); }
    public void setProductId(String productId) { values.put("productId", productId); }
    public void setProductInro(String productInro) { values.put("productInro", productInro); }
}
