/*
 * Walk-through of the game side. It starts a local verify server, creates the plug-in with its
 * listeners, and builds a GameActivity that forwards its lifecycle. It then logs in through the
 * account dialog, reports a role, pays, logs out and cancels exit. Listener results print as GAME
 * HEARS lines, and ShadowLog.stream sends the plug-in's and the channel's logs to standard output
 * beside them. The plugin field is static because Robolectric creates GameActivity itself, and the
 * activity reaches the plug-in through that field, so the field must be set before buildActivity.
 */
package com.elbeto.sdk.union.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import com.elbeto.sdk.union.api.OnLoginListener;
import com.elbeto.sdk.union.api.OnPayListener;
import com.elbeto.sdk.union.api.PayInfo;
import com.elbeto.sdk.union.api.RoleInfo;
import com.elbeto.sdk.union.bridge.UserInfo;
import com.elbeto.sdk.union.server.TokenVerifyServer;
import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays the host (the union SDK inside a game) and calls each job once.
 * Run with: mvn -q test -Dtest=ExampleGame
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
    static DuoYouSDKPlugin plugin;

    /** The game's activity, forwarding its lifecycle to the plug-in. */
    public static class GameActivity extends Activity {
        /**
         * Each hook calls super first and then the plug-in, so the plug-in sees an activity that
         * has already run its own step.
         */
        @Override protected void onCreate(Bundle state) { super.onCreate(state); plugin.onCreate(this); }
        @Override protected void onStart() { super.onStart(); plugin.onStart(this); }
        @Override protected void onResume() { super.onResume(); plugin.onResume(this); }
        @Override protected void onPause() { super.onPause(); plugin.onPause(this); }
        @Override protected void onStop() { super.onStop(); plugin.onStop(this); }
        @Override protected void onDestroy() { super.onDestroy(); plugin.onDestroy(this); }
    }

    @Test
    public void play() throws Exception {
        ShadowLog.stream = System.out; //the plug-in's and the channel's log
        HttpServer server = TokenVerifyServer.start(18123);
        // Counted down by either login result, so the walk-through waits for verification to
        // finish whatever the outcome.
        CountDownLatch loginDone = new CountDownLatch(1);
        // The plug-in is created, then the application hook runs, then SDK init, all before any
        // activity exists.
        plugin = new DuoYouSDKPlugin(RuntimeEnvironment.getApplication());
        plugin.onApplicationCreate(RuntimeEnvironment.getApplication());
        plugin.onUSDKInit();
        plugin.setOnLoginListener(new OnLoginListener() {
            public void onLoginSuccess(UserInfo user) { say("login success, user id " + user.getUserId()); loginDone.countDown(); }
            public void onLoginFailed(String errorMsg) { say("login failed: " + errorMsg); loginDone.countDown(); }
        });
        plugin.setOnPayListener(new OnPayListener() {
            public void onPaySuccess() { say("pay success"); }
            public void onPayFailed(String errorMsg) { say("pay failed: " + errorMsg); }
        });
        plugin.setOnSdkLogoutListener(bundle -> say("logged out"));
        // setup() runs create, start and resume, so AbsSDKPlugin's lifecycle callback records this
        // activity and the forwarded hooks reach the plug-in.
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        Activity activity = controller.get();

        plugin.login(activity);
        // Runs whatever login posted to the main looper before the dialog is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("player1");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The result of await is ignored, so if no answer comes within ten seconds the
        // walk-through just continues.
        loginDone.await(10, TimeUnit.SECONDS);

        // Type 1 reports role creation; level and power stay null.
        RoleInfo role = new RoleInfo();
        role.setType(1);
        role.setServerId("7");
        role.setServerName("Zone 7");
        role.setRoleId("1001");
        role.setRoleName("Knight");
        plugin.onReportRoleInfo(role);

        PayInfo payInfo = new PayInfo(); //server and role left empty: the reported role fills them
        payInfo.setProductName("60 gems");
        payInfo.setServerPayData("{\"money\":\"600\",\"attach\":\"order-1\"}");
        plugin.pay(activity, payInfo);

        // A logout listener is set, so this is expected only to notify the game; without a
        // listener the tests expect an app restart.
        plugin.logout(activity);

        // Cancel is pressed, so the activity stays alive and the walk-through can shut down on its
        // own terms.
        plugin.exit(activity, role, null);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        say("exit cancelled, game still running: " + !activity.isFinishing());

        // Runs the rest of the lifecycle so pause, stop and destroy reach the plug-in, then frees
        // the port.
        controller.pause().stop().destroy();
        server.stop(0);
    }

    private static void say(String heard) {
        System.out.println("GAME HEARS: " + heard);
    }
}
