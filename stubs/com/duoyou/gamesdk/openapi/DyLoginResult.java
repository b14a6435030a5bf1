/* Stand-in for the channel SDK (its sign-in and billing are not rebuilt here): only the members the plug-in calls. */
package com.duoyou.gamesdk.openapi;

/**
 * A signed-in account: the account is the user id and name.
 */
public class DyLoginResult {
    private final String userId;
    private final String token;

    DyLoginResult(String userId, String token) {
        this.userId = userId;
        this.token = token;
    }

    public String getToken() { return token; }
    public String getUserId() { return userId; }
    public String getUsername() { return userId; }
    public String getNickname() { return userId; }
    public String getAvatar() { return ""; }
    public int getIsCert() { return 0; }
    public int getAge() { return 0; }
    public int getSex() { return 0; }
}
