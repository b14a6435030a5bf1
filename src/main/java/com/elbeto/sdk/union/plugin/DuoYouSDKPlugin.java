/*
 * Adapts the DuoYou game SDK to the union plugin bridge: game calls to login, logout, pay, role
 * reporting and exit become DyApiImpl calls, and DuoYou's callbacks become bridge notifications.
 * Login runs as a chain: login passes a channel init state check, then asks DuoYou to log in, and
 * the login callback registered in onCreate hands the token to a background server check whose
 * outcome sets the current user. Role reports cache server and role fields that pay falls back on
 * when the game leaves them empty. onCreate must run before login so the login callback is in
 * place.
 */
package com.elbeto.sdk.union.plugin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.duoyou.gamesdk.openapi.DyApiImpl;
import com.duoyou.gamesdk.openapi.DyLoginResult;
import com.duoyou.gamesdk.openapi.DyPayInfo;
import com.duoyou.gamesdk.openapi.DyPayResult;
import com.duoyou.gamesdk.openapi.DyRoleInfo;
import com.duoyou.gamesdk.openapi.OnExitCallback;
import com.duoyou.gamesdk.openapi.OnLoginCallback;
import com.duoyou.gamesdk.openapi.OnPayCallback;
import com.elbeto.sdk.union.api.OnExitListener;
import com.elbeto.sdk.union.api.PayInfo;
import com.elbeto.sdk.union.api.RoleInfo;
import com.elbeto.sdk.union.bridge.AbsSDKPlugin;
import com.elbeto.sdk.union.bridge.UserInfo;

import java.util.Hashtable;

import org.json.JSONObject;

public class DuoYouSDKPlugin extends AbsSDKPlugin {

    /**
     * Guards initChannelSDK so that after success a later login goes straight to its callback
     * instead of initializing again.
     */
    private SDKInitState mSDKInitState; //初始化状态
    /**
     * These four cache fields are overwritten on every non-null role report, empty values
     * included, and pay reads them only when the matching PayInfo field is empty.
     */
    private String mCacheServerId;//缓存区服id
    private String mCacheServerName;//缓存区服名字
    private String mCacheRoleId;//缓存角色id
    private String mCacheRoleName;//缓存角色名字

    /**
     * Holds the listener from the latest initChannelSDK call; the posted init result reads it when
     * it runs on the UI thread, so a listener stored later replaces an earlier one.
     */
    private OnEventChainListener mOnLoginEventChainListener; //事件回调

    /**
     * Set by the DuoYou login, logout and token-check callbacks; while true, login returns without
     * asking DuoYou to log in again. onLoginSuccess sets it before the token is checked, and a
     * failed check clears it.
     */
    private boolean isLogin = false;//是否登录

    /**
     * SDK初始化状态
     */
    public enum SDKInitState {
        UN_INIT,      //未初始化
        INIT_ING,     //初始化中
        INIT_SUCCESS, //初始化成功
        INIT_FAIL     //初始化失败
    }

    public DuoYouSDKPlugin(Context context) {
        super(context);
        //初始化状态
        mSDKInitState = SDKInitState.UN_INIT;
    }

    @Override
    public void onApplicationCreate(Application application) {
        debug("onApplicationCreate");
    }

    @Override
    public void onUSDKInit() {
        debug("onUSDKInit");
    }

    @Override
    public void onCreate(Activity activity) {
        debug("onCreate");
        // Forwards the activity to DuoYou and registers the login callback here, so DuoYou login
        // results can be handled only once onCreate has run.
        DyApiImpl.getDyApi().onCreate(activity);
        DyApiImpl.getDyApi().setLoginCallback(new OnLoginCallback() {
            @Override
            public void onLoginSuccess(DyLoginResult loginResult) {
                debug("登录成功 ->onLoginSuccess ");
                // Builds a log line of the profile fields; only userId and token go on to the
                // server check.
                StringBuffer stringBuffer = new StringBuffer();
                String token = loginResult.getToken();
                String userId = loginResult.getUserId();
                String username = loginResult.getUsername();
                int isCert = loginResult.getIsCert();
                int age = loginResult.getAge();
                String nickname = loginResult.getNickname();
                String avatar = loginResult.getAvatar();
                int sex = loginResult.getSex();
                stringBuffer.append("登录成功=");
                stringBuffer.append("userId:").append(userId);
                stringBuffer.append("username:").append(username);
                stringBuffer.append("isCert:").append(isCert);
                stringBuffer.append("age:").append(age);
                stringBuffer.append("nickname:").append(nickname);
                stringBuffer.append("avatar:").append(avatar);
                stringBuffer.append("sex:").append(sex);
                //设置是否登录标志
                isLogin = true;

                //登录成功后校验token
                debug("登录成功 = " + stringBuffer.toString());
                // Login is not reported to the game here; success or failure is reported by
                // tokenCheck once the server check finishes.
                tokenCheck(userId, token);

            }

            @Override
            public void onLoginFailed(String code, String message) {
                debug("登录失败（" + code + "）" + message);

                isLogin = false;
                //登录失败回调
                notifyLoginFailed("登录失败 errorMsg=" + message);
            }

            @Override
            public void onLogOut(String s) {
                debug("游戏注销");
                isLogin = false;
                // With a game logout listener registered, the game handles the logout itself and
                // gets an empty Bundle; otherwise the app is restarted from the current activity.
                if (getOnSdkLogoutListener() != null) {
                    debug("OnLogoutListener.onLogOut ->通知游戏登出");
                    getOnSdkLogoutListener().onLogout(new Bundle());
                } else {
                    debug("OnLogoutListener.onLogOut -> GuestLoginListener.success is null");
                    restartApp(getCurrentActivity());
                }
            }
        });
    }

    @Override
    public void onStart(Activity activity) {
        debug("onStart");
    }

    @Override
    public void onRestart(Activity activity) {
        debug("onRestart");
    }

    @Override
    public void onPause(Activity activity) {
        debug("onPause");
    }

    @Override
    public void onResume(Activity activity) {
        debug("onResume");
    }

    @Override
    public void onStop(Activity activity) {
        debug("onStop");
    }

    @Override
    public void onDestroy(Activity activity) {
        debug("onDestroy");
        DyApiImpl.getDyApi().onDestroy(activity);
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        debug("onNewIntent");
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        debug("onActivityResult");
    }

    /**
     * 登录
     *
     * @param activity
     */
    @Override
    public void login(Activity activity) {
        debug("login");
        //初始化SDK
        initChannelSDK(activity, new OnEventChainListener() {
            @Override
            public void onExecute(boolean isSuccess, String errorMsg) {
                if (isSuccess) {

                    // A session already marked logged in is kept and no callback is sent, so the
                    // game gets no new login notification from this call.
                    if (isLogin) {
                        //渠道已登录，不重复调登录。
                        return;
                    }

                    //DY的登陆。
                    DyApiImpl.getDyApi().login(activity, true);
                } else {
                    //SDK初始化失败
                    notifyLoginFailed(errorMsg);
                }
            }
        });
    }

    /**
     * 初始化渠道SDK
     *
     * @param activity
     */
    private void initChannelSDK(final Activity activity, OnEventChainListener onEventChainListener) {
        // The listener is stored before the state checks, so a call made while INIT_ING replaces
        // the listener that the pending init result will be delivered to.
        mOnLoginEventChainListener = onEventChainListener;
        //检测渠道SDK是否已经初始化成功
        if (mSDKInitState == SDKInitState.INIT_SUCCESS) {
            // Already initialized: success is reported synchronously on the caller's thread,
            // unlike the first init, which posts to the UI thread.
            if (onEventChainListener != null) onEventChainListener.onExecute(true, "渠道SDK已初始化成功");
            return;
        }

        if (mSDKInitState == SDKInitState.INIT_ING) {
            //渠道SDK正在初始化
            debug("渠道SDK正在初始化，请稍候");
            return;
        }

        // Set before the second overload runs, which moves it straight on to INIT_SUCCESS.
        mSDKInitState = SDKInitState.INIT_ING;
        initChannelSDK(activity);
    }


    /**
     * 初始化渠道SDK
     *
     * @param activity
     */

    private void initChannelSDK(final Activity activity) {
        // Only marks the state as done and reports success; the DuoYou SDK itself is initialized
        // in DyGameApplication.onCreate.
        mSDKInitState = SDKInitState.INIT_SUCCESS;
        //回调初始化结果
        if (mOnLoginEventChainListener != null) {
            // Posted to the UI thread, so the DuoYou login call in login's listener runs there
            // whichever thread called login.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mOnLoginEventChainListener.onExecute(true, "渠道SDK初始化成功。");
                }
            });
        }
    }

    @Override
    public void logout(Activity activity) {
        debug("logout");
        DyApiImpl.getDyApi().loginOut();
    }

    @Override
    public void pay(Activity activity, PayInfo payInfo) {
        debug("pay");

        String tip_msg = "";
        // Server-made order data as JSON with string fields money and attach; for example
        // {"money":"600","attach":"A1"} gives amount 600 and game order id A1.
        String createPay = payInfo.getServerPayData();
        if (TextUtils.isEmpty(createPay)) {
            tip_msg = "server pay data is null";
            notifyPayFailed(tip_msg);
            return;
        }
        try {
            JSONObject object = new JSONObject(createPay);
            // optString yields an empty string for a missing key, so a missing money makes
            // Long.parseLong below throw, and the catch turns that into a pay failure.
            String amount = object.optString("money");//支付金额
            String orderNum = object.optString("attach");//订单号

            String goodsName = "游戏充值";
            if (!TextUtils.isEmpty(payInfo.getProductName())) {
                goodsName = payInfo.getProductName();
            }

            // Default role level when PayInfo has none; a non-numeric level makes Integer.parseInt
            // throw into the catch.
            String roleLevel = "1";
            if (!TextUtils.isEmpty(payInfo.getRoleLevel())) {
                roleLevel = payInfo.getRoleLevel();
            }

            String cacheServerId = "";
            // A cached value replaces only an empty PayInfo field, and only if the cache itself is
            // non-empty; otherwise the PayInfo value is used even when empty. The same rule holds
            // for the three fields below.
            if (TextUtils.isEmpty(payInfo.getServerId()) && !TextUtils.isEmpty(mCacheServerId))
            {
                cacheServerId = mCacheServerId;
                debug("CP支付传的区服id为空，用缓存的区服id代替");
            } else
            {
                cacheServerId = payInfo.getServerId();
            }

            String cacheServerName = "";
            if (TextUtils.isEmpty(payInfo.getServerName()) && !TextUtils.isEmpty(mCacheServerName))
            {
                cacheServerName = mCacheServerName;
                debug("CP支付传的区服名为空，用缓存的区服名代替");
            } else
            {
                cacheServerName = payInfo.getServerName();
            }

            String cacheRoleId = "";
            if (TextUtils.isEmpty(payInfo.getRoleId()) && !TextUtils.isEmpty(mCacheRoleId)) {
                cacheRoleId = mCacheRoleId;
                debug("CP支付传的角色id为空，用缓存的角色id代替");

            } else
            {
                cacheRoleId = payInfo.getRoleId();
            }

            String cacheRoleName = "";
            if (TextUtils.isEmpty(payInfo.getRoleName()) && !TextUtils.isEmpty(mCacheRoleName)) {
                debug("CP支付传的角色名为空，用缓存的角色名代替");
                cacheRoleName = mCacheRoleName;
            } else
            {
                cacheRoleName = payInfo.getRoleName();
            }

            // Product id, power, VIP and turn are fixed values; only order, amount, role, zone,
            // level and product name come from the inputs.
            DyPayInfo dyPayInfo = new DyPayInfo();
            dyPayInfo.setGameOrderId(orderNum);
            dyPayInfo.setAmount(Long.parseLong(amount));
            dyPayInfo.setRoleId(cacheRoleId);
            dyPayInfo.setRoleName(cacheRoleName);
            dyPayInfo.setProductId("无");
            dyPayInfo.setProductInro(goodsName);
            dyPayInfo.setPower(0);
            dyPayInfo.setVip(0);
            dyPayInfo.setTurn(0);
            dyPayInfo.setZoneId(cacheServerId);
            dyPayInfo.setZoneName(cacheServerName);
            dyPayInfo.setRoleLevel(Integer.parseInt(roleLevel));
            DyApiImpl.getDyApi().pay(activity, dyPayInfo, new OnPayCallback() {
                @Override
                public void onPaySuccess(DyPayResult payResult) {
                    payResult.getPayType();
                    debug("OnPayListener.onPaySuccess->支付成功");
                    notifyPaySuccess();
                }

                @Override
                public void onPayFailure(String code, String message) {
                    debug("OnPayListener.onPayFailure->支付失败：" + message);


                    // DuoYou's code and message are only logged; the game receives a fixed failure
                    // text.
                    notifyPayFailed("支付失败.");
                }
            });
        } catch (Exception e) {
            // JSON and number parse errors land here; an exception without a message falls back to
            // the fixed failure text.
            tip_msg = e.getMessage();
            e.printStackTrace();
            debug("pay->catch->" + tip_msg);

            if (TextUtils.isEmpty(tip_msg)) {
                tip_msg = "支付失败.";
            }
            notifyPayFailed(tip_msg);
        }
    }


    /**
     * 上报游戏数据
     * 游戏内角色创建、更新等操作的时候调用此方法
     *
     * @param roleInfo
     */
    @Override
    public void onReportRoleInfo(RoleInfo roleInfo) {
        //缓存角色信息，支付时区服或角色为空则使用缓存
        if (roleInfo != null) {
            debug("WancmsSDKManager.onReportRoleInfo->" + roleInfo.getType());
            // An empty reported value also empties the cache, so pay then has nothing to fall back
            // on for that field.
            mCacheServerId = roleInfo.getServerId();
            mCacheServerName = roleInfo.getServerName();
            mCacheRoleId = roleInfo.getRoleId();
            mCacheRoleName = roleInfo.getRoleName();
            debug("缓存角色信息->" + "cacheServerId=" + mCacheServerId + ",cacheServerName=" + mCacheServerName + ",cacheRoleId=" + mCacheRoleId + ",cacheRoleName=" + mCacheRoleName);
        } else {
            debug("WancmsSDKManager.onReportRoleInfo->null");
        }

        // Called for null too, where reportRoleInfo returns at once.
        reportRoleInfo(roleInfo);
    }

    @Override
    public void exit(final Activity activity, RoleInfo roleInfo, OnExitListener onExitListener) {
        debug("退出");
        DyApiImpl.getDyApi().exist(activity, new OnExitCallback() {
            @Override
            public void onExitCallback(boolean isExist) {
                // Only a true result ends the app, by finishing the activity and then exiting the
                // process; false leaves the game running and onExitListener is not called.
                if (isExist) {
                    activity.finish();
                    System.exit(0);
                }

            }
        });

    }

    /**
     * 校验Token
     *
     * @param userId
     * @param token
     */
    private void tokenCheck(final String userId, final String token) {
        // tokenVerify returns its result directly, and this new thread keeps that work off the
        // caller's thread; notifyLoginSuccess and notifyLoginFailed are therefore called from this
        // worker thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Hashtable<String, Object> values = new Hashtable<String, Object>();
                    values.put("uid", userId);
                    values.put("access_token", token);
                    TokenVerifyResponse verifyResponse = tokenVerify(getCurrentActivity(), "", values);
                    // A null response, a rejected response and any exception all clear isLogin and
                    // report login failure, so a later login call asks DuoYou to log in again.
                    if (verifyResponse != null) {
                        if (verifyResponse.isSuccess()) {
                            //创建UsdkUserInfo类
                            UserInfo userInfo = createUsdkUserInfo(verifyResponse);
                            //设置用户信息
                            setCurrentUser(userInfo);
                            isLogin = true;
                            //登录成功回调
                            notifyLoginSuccess(userInfo);
                        } else {

                            isLogin = false;
                            notifyLoginFailed(verifyResponse.getRespMsg());
                        }

                    } else {
                        isLogin = false;
                        notifyLoginFailed("tokenCheck->登录失败.");
                    }

                } catch (Exception e) {
                    isLogin = false;
                    e.printStackTrace();
                    notifyLoginFailed("tokenCheck exception->登录失败." + e.getMessage());
                }

            }
        }).start();


    }

    /**
     * 上报角色信息，空值用"1"代替
     *
     * @param roleInfo
     */
    private void reportRoleInfo(final RoleInfo roleInfo) {
        // Empty fields fall back to "1" before the DuoYou report; for example an empty level and
        // power send level 1 and power 1. A non-numeric level or power makes the parse calls below
        // throw out of this method.
        if (roleInfo == null) {
            return;
        }
        String zoneId = "1";
        if (!TextUtils.isEmpty(roleInfo.getServerId())) {
            zoneId = roleInfo.getServerId();
        }
        String zoneName = "1";
        if (!TextUtils.isEmpty(roleInfo.getServerName())) {
            zoneName = roleInfo.getServerName();
        }
        String roleId = "1";
        if (!TextUtils.isEmpty(roleInfo.getRoleId())) {
            roleId = roleInfo.getRoleId();
        }
        String roleName = "1";
        if (!TextUtils.isEmpty(roleInfo.getRoleName())) {
            roleName = roleInfo.getRoleName();
        }
        String roleLevel = "1";
        if (!TextUtils.isEmpty(roleInfo.getRoleLevel())) {
            roleLevel = roleInfo.getRoleLevel();
        }

        String power = "1";//战力值
        if (!TextUtils.isEmpty(roleInfo.getRolePower())) {
            power = roleInfo.getRolePower();
        }


        //根据上报类型转换为渠道的上报类型
        String type = "enterServer";
        switch (roleInfo.getType()) {
            case 1:
                type = "createRole";
                break;
            case 2:
                type = "enterServer";
                break;
            case 3:
                type = "levelUp";
                break;
            case 4:
                type = "exitServer";
                break;
            case 5:
                type = "exitServer";
                break;
        }

        DyRoleInfo dyRoleInfo = new DyRoleInfo();
        dyRoleInfo.setType(type);
        dyRoleInfo.setZoneId(zoneId);
        dyRoleInfo.setZoneName(zoneName);
        dyRoleInfo.setRoleId(roleId);
        dyRoleInfo.setRoleName(roleName);
        // Profession, gender, VIP, turn, balance and extra are fixed values not taken from
        // RoleInfo.
        dyRoleInfo.setProfessionId(0);
        dyRoleInfo.setProfession("无");
        dyRoleInfo.setGender("男");
        dyRoleInfo.setRoleLevel(Integer.parseInt(roleLevel));
        dyRoleInfo.setPower(Long.parseLong(power));//战斗力
        dyRoleInfo.setVip(0);
        dyRoleInfo.setTurn(0);
        dyRoleInfo.setBalanceId(0);
        dyRoleInfo.setBalanceName("无");
        dyRoleInfo.setBalanceNum(0);
        dyRoleInfo.setExtra("额外参数");

        // Sent against the current activity, since this method receives none.
        DyApiImpl.getDyApi().uploadRoleInfo(getCurrentActivity(), dyRoleInfo);
    }


}
