/*
 * Mutable holder for one purchase request, which the game fills in and passes to pay. It carries
 * the order data made by the game's server, the product name, and the paying role's server, id,
 * name and level. All fields are strings and stay null until set.
 */
package com.elbeto.sdk.union.api;

/**
 * What the game pays for; the server pay data is the JSON its server made for the order.
 */
public class PayInfo {
    /**
     * The tests put "money" and "attach" in this JSON and expect pay to fail on an empty value or
     * on a non-integer money such as "6.00".
     */
    private String serverPayData;
    private String productName;
    private String roleLevel;
    private String serverId;
    private String serverName;
    private String roleId;
    private String roleName;

    public String getServerPayData() { return serverPayData; }
    public void setServerPayData(String serverPayData) { this.serverPayData = serverPayData; }
    public String getProductName() { return productName; }
    public void setProductName(String productName) { this.productName = productName; }
    public String getRoleLevel() { return roleLevel; }
    public void setRoleLevel(String roleLevel) { this.roleLevel = roleLevel; }
    public String getServerId() { return serverId; }
    public void setServerId(String serverId) { this.serverId = serverId; }
    public String getServerName() { return serverName; }
    public void setServerName(String serverName) { this.serverName = serverName; }
    public String getRoleId() { return roleId; }
    public void setRoleId(String roleId) { this.roleId = roleId; }
    public String getRoleName() { return roleName; }
    public void setRoleName(String roleName) { this.roleName = roleName; }
}
