/* Stand-in for the channel SDK (its sign-in and billing are not rebuilt here): only the members the plug-in calls. */
package com.duoyou.gamesdk.openapi;

public class DyRoleInfo extends DyInfo {
    public void setType(String type) { values.put("type", type); }
    public void setProfessionId(int professionId) { values.put("professionId", professionId); }
    public void setProfession(String profession) { values.put("profession", profession); }
    public void setGender(String gender) { values.put("gender", gender); }
    public void setBalanceId(int balanceId) { values.put("balanceId", balanceId); }
    public void setBalanceName(String balanceName) { values.put("balanceName", balanceName); }
    public void setBalanceNum(int balanceNum) { values.put("balanceNum", balanceNum); }
    public void setExtra(String extra) { values.put("extra", extra); }
}
