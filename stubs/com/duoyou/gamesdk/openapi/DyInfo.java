/* Stand-in for the channel SDK (its sign-in and billing are not rebuilt here): only the members the plug-in calls. */
package com.duoyou.gamesdk.openapi;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The role fields that pay and role reports share, kept in order so that the log shows them.
 */
abstract class DyInfo {
    final Map<String, Object> values = new LinkedHashMap<>();

    public void setZoneId(String zoneId) { values.put("zoneId", zoneId); }
    public void setZoneName(String zoneName) { values.put("zoneName", zoneName); }
    public void setRoleId(String roleId) { values.put("roleId", roleId); }
    public void setRoleName(String roleName) { values.put("roleName", roleName); }
    public void setRoleLevel(int roleLevel) { values.put("roleLevel", roleLevel); }
    public void setPower(long power) { values.put("power", power); }
    public void setVip(int vip) { values.put("vip", vip); }
    public void setTurn(int turn) { values.put("turn", turn); }

    @Override
    public String toString() {
        return values.toString();
    }
}
