/*
 * Robolectric tests of DuoYouSDKPlugin against the DyApiImpl channel classes and a local
 * TokenVerifyServer on port 18123. Each test gets a new plug-in and a fully set-up activity, and
 * the registered listeners append short strings to the heard queue, so a test checks what the game
 * would hear by polling that queue. Dialogs are driven through ShadowAlertDialog, and the main
 * looper is idled so posted work runs. What reached the channel is read back from the log under
 * tag DyApi.
 */
package com.elbeto.sdk.union.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.EditText;

import com.duoyou.gamesdk.openapi.DyApiImpl;
import com.elbeto.sdk.union.api.OnLoginListener;
import com.elbeto.sdk.union.api.OnPayListener;
import com.elbeto.sdk.union.api.PayInfo;
import com.elbeto.sdk.union.api.RoleInfo;
import com.elbeto.sdk.union.bridge.UserInfo;
import com.elbeto.sdk.union.server.TokenVerifyServer;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class DuoYouSDKPluginTest {
    /**
     * Shared by all tests: started once before the class and stopped after it; if the port is
     * already taken, startVerifyServer throws.
     */
    private static HttpServer server;
    /**
     * Holds listener results in arrival order. It is a BlockingQueue so that a login result
     * arriving on another thread can be awaited with a timed poll.
     */
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
    private DuoYouSDKPlugin plugin;
    private Activity activity;

    @BeforeClass
    public static void startVerifyServer() throws Exception {
        server = TokenVerifyServer.start(18123);
    }

    @AfterClass
    public static void stopVerifyServer() {
        // stop(0) closes the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    @Before
    public void setUp() {
        plugin = new DuoYouSDKPlugin(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin.onCreate(activity);
        // Both listeners are set before any plug-in call, so no notify is dropped.
        plugin.setOnLoginListener(new OnLoginListener() {
            public void onLoginSuccess(UserInfo userInfo) { heard.add("login " + userInfo.getUserId()); }
            public void onLoginFailed(String errorMsg) { heard.add("failed " + errorMsg); }
        });
        plugin.setOnPayListener(new OnPayListener() {
            public void onPaySuccess() { heard.add("paid"); }
            public void onPayFailed(String errorMsg) { heard.add("unpaid " + errorMsg); }
        });
    }

    /**
     * Runs one login: opens the account dialog, idles the looper, types the account, presses the
     * given button, idles again, then waits up to ten seconds for the listener's entry. It returns
     * null on a timeout, which fails the caller's assertEquals.
     */
    private String login(String account, int button) throws InterruptedException {
        plugin.login(activity);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null if login showed no dialog, and the next line then throws.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(account);
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return heard.poll(10, TimeUnit.SECONDS);
    }

    /**
     * Returns the last message logged under DyApi, i.e. the last thing the channel received;
     * throws if nothing was logged under that tag.
     */
    private String lastChannelLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("DyApi");
        return logs.get(logs.size() - 1).msg;
    }

    /**
     * Builds a role with fixed server s1/Zone 1 and role r1/Hero; only the type and level vary,
     * and power stays null.
     */
    private RoleInfo role(int type, String level) {
        RoleInfo roleInfo = new RoleInfo();
        roleInfo.setType(type);
        roleInfo.setServerId("s1");
        roleInfo.setServerName("Zone 1");
        roleInfo.setRoleId("r1");
        roleInfo.setRoleName("Hero");
        roleInfo.setRoleLevel(level);
        return roleInfo;
    }

    /**
     * Sets only the server pay data, so role and server in the channel log must come from
     * elsewhere (see payFallsBackToReportedRoleAndReportsResult).
     */
    private PayInfo pay(String serverPayData) {
        PayInfo payInfo = new PayInfo();
        payInfo.setServerPayData(serverPayData);
        plugin.pay(activity, payInfo);
        return payInfo;
    }

    @Test
    public void channelStartsWithTheApp() {
        // The first DyApi log must be init, so the channel is set up when the application starts,
        // before any plug-in call.
        assertTrue(RuntimeEnvironment.getApplication() instanceof DyGameApplication);
        assertEquals("init", ShadowLog.getLogsForTag("DyApi").get(0).msg);
    }

    @Test
    public void lifecycleHooksLogTheirNames() {
        // onNewIntent is only expected to log its name under USDK, while onDestroy must also reach
        // the channel and show up as its last DyApi log.
        plugin.onNewIntent(activity, new Intent());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("USDK");
        assertEquals("onNewIntent", logs.get(logs.size() - 1).msg);
        plugin.onDestroy(activity);
        assertEquals("onDestroy", lastChannelLog());
    }

    @Test
    public void loginVerifiesEachAccountAndLogoutTellsTheGame() throws Exception {
        // The account typed into the dialog must come back to the game as the verified user id.
        assertEquals("login alice", login("alice", AlertDialog.BUTTON_POSITIVE));
        assertEquals("alice", plugin.getCurrentUser().getUserId());
        // A second login while already signed in must show no new dialog, so the latest dialog
        // stays the same object.
        AlertDialog loginDialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        plugin.login(activity);
        assertSame(loginDialog, ShadowAlertDialog.getLatestAlertDialog());
        // poll() without a timeout returns null on an empty queue, so logout must have notified
        // the listener before it returns.
        plugin.setOnSdkLogoutListener(bundle -> heard.add("logout"));
        plugin.logout(activity);
        assertEquals("logout", heard.poll());
        // After the logout, a new login must show the dialog again and verify the new account.
        assertEquals("login bob", login("bob", AlertDialog.BUTTON_POSITIVE));
    }

    @Test
    public void loginFailsOnCancelAndOnServerRefusal() throws Exception {
        // On Cancel, the failure message must end with the channel's message placed after
        // errorMsg=.
        assertEquals("failed 登录失败 errorMsg=cancelled", login("alice", AlertDialog.BUTTON_NEGATIVE));
        // An empty account gets past the dialog, but the verify server refuses it, and the
        // server's msg reaches the game unchanged.
        assertEquals("failed uid or access_token is empty", login("", AlertDialog.BUTTON_POSITIVE));
    }

    @Test
    public void logoutWithoutListenerRestartsTheApp() throws Exception {
        // Registers an activity named Launcher for MAIN/LAUNCHER so that getLaunchIntentForPackage
        // finds a launch intent instead of returning null.
        ComponentName launcher = new ComponentName(activity, "Launcher");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        // No logout listener is set here, so logout is expected to restart the app: start
        // Launcher, finish the activity and kill the process.
        plugin.logout(activity);
        assertEquals(launcher, shadowOf(activity).getNextStartedActivity().getComponent());
        assertTrue(activity.isFinishing());
        // ShadowProcess records the kill instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void roleReportMapsTypeAndFillsEmptyFields() {
        // The comma after roleLevel=1 in the pattern keeps a level such as 10 from matching;
        // lastChannelLog doubles as the failure message.
        plugin.onReportRoleInfo(role(1, ""));
        assertTrue(lastChannelLog(), lastChannelLog().matches(".*type=createRole.*roleLevel=1,.*"));
        // Exit codes 4 and 5 must both reach the channel as exitServer.
        plugin.onReportRoleInfo(role(4, "9"));
        assertTrue(lastChannelLog().contains("type=exitServer"));
        plugin.onReportRoleInfo(role(5, "9"));
        assertTrue(lastChannelLog().contains("type=exitServer"));
        // A null role must be ignored: the DyApi log count stays the same, so nothing reached the
        // channel and nothing threw.
        int uploads = ShadowLog.getLogsForTag("DyApi").size();
        plugin.onReportRoleInfo(null);
        assertEquals(uploads, ShadowLog.getLogsForTag("DyApi").size());
    }

    @Test
    public void payFallsBackToReportedRoleAndReportsResult() throws Exception {
        // The expected pay log takes roleId, name and zone from this report, but shows
        // roleLevel=1, not 3.
        plugin.onReportRoleInfo(role(2, "3"));
        pay("{\"money\":\"600\",\"attach\":\"order-1\"}");
        // money 600 becomes amount=600 and attach becomes gameOrderId. productId, productInro,
        // power, vip and turn get fixed values because this PayInfo holds none of them.
        assertEquals("pay {gameOrderId=order-1, amount=600, roleId=r1, roleName=Hero, productId=无, productInro=游戏充值, "
                + "power=0, vip=0, turn=0, zoneId=s1, zoneName=Zone 1, roleLevel=1}", lastChannelLog());
        // By default the channel reports the payment as unpaid, and the game must hear the
        // plug-in's own failure text rather than the channel's message.
        assertEquals("unpaid 支付失败.", heard.poll());
        // Sets the channel's private paid flag by reflection so the next pay succeeds. The finally
        // resets it because DyApiImpl is a single shared instance.
        Field paid = DyApiImpl.class.getDeclaredField("paid");
        paid.setAccessible(true);
        paid.set(DyApiImpl.getDyApi(), true);
        try {
            pay("{\"money\":\"600\",\"attach\":\"order-1\"}");
        } finally {
            paid.set(DyApiImpl.getDyApi(), false);
        }
        assertEquals("paid", heard.poll());
    }

    @Test
    public void payFailsOnBadServerData() {
        // Empty server pay data must fail with this message.
        pay("");
        assertEquals("unpaid server pay data is null", heard.poll());
        // The message is NumberFormatException's text for "6.00", so money is parsed as an integer
        // and is rejected here rather than read as 600.
        pay("{\"money\":\"6.00\",\"attach\":\"order-1\"}");
        assertEquals("unpaid For input string: \"6.00\"", heard.poll());
    }

    @Test
    public void exitCancelledLeavesTheGameRunning() {
        // Exit with no role and no listener shows a confirm dialog; Cancel must close it and leave
        // the activity running.
        plugin.exit(activity, null, null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }
}
