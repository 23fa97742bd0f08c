/*
 * Checks what the script asks of the native side: the batteryinfo and exitGame commands, sdkcmd
 * messages routed by SDKManager with or without a plug-in name, the openUrl and openWebView calls,
 * and the plug-in list. Probe is a plug-in named probe that records every bean it is handed. Tests
 * register it with SDKManager after starting the game, and RulesTest uses it too.
 */
package cn.raldetia.pdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.raldetia.egret.sdk.bjd.SDKBean;
import com.raldetia.egret.sdk.bjd.SDKManager;
import com.raldetia.egret.sdk.bjd.SDKSup;

import org.cocos2dx.lib.WebActivity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

/** What the script asks of the native side: battery, exit, plug-in commands, URLs and the plug-in list. */
@RunWith(RobolectricTestRunner.class)
public class ScriptCallsTest {
    /** A plug-in that keeps what reaches it. */
    static class Probe extends SDKSup {
        /**
         * The beans passed to exeSDKFun in arrival order; tests read them to see which commands
         * arrived and how they were filled.
         */
        final List<SDKBean> beans = new ArrayList<>();

        Probe() {
            setSdkName("probe");
        }

        @Override
        public boolean initSDK() {
            return true;
        }

        @Override
        public boolean exeSDKFun(int cmdType, SDKBean data) {
            beans.add(data);
            return true;
        }
    }

    @After
    public void endProcess() throws Exception {
        GameHost.endProcess();
    }

    @Test
    public void batteryInfoGivesTheLevel() throws Exception {
        GameHost.startGame();
        // Level 30 of scale 50 is 60 percent, and the script gets it back as the string "60" in a
        // sendToJS message.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 50));
        GameHost.idle();
        GameHost.sendToNative("{\"cmd\":\"batteryinfo\"}");
        JSONObject info = new JSONObject(GameHost.lastSent("sendToJS"));
        assertEquals("batteryinfo", info.getString("cmd"));
        assertEquals("60", info.getString("level"));
    }

    @Test
    public void exitGameEndsTheGame() {
        LSGame game = GameHost.startGame().get();
        SecurityManager before = System.getSecurityManager();
        // System.exit would end the test JVM, so this manager turns it into a SecurityException
        // that carries the status; the empty checkPermission lets every other check pass,
        // including the restore in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            GameHost.sendToNative("{\"cmd\":\"exitGame\"}");
            fail("the game goes on");
        } catch (SecurityException e) {
            // exitGame exits with status 0, and since the exception stops everything after that
            // call, the screen was already finishing before it.
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        assertTrue(game.isFinishing());
    }

    @Test
    public void commandsWithoutANameReachTheirHandlers() {
        GameHost.startGame();
        // With no exit listener set, sdkcmd 14 shows a dialog asking to confirm ending the game.
        GameHost.sendToNative("{\"sdkcmd\":14}");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        assertEquals("确定结束游戏吗？", shadowOf(confirm).getTitle().toString());
        confirm.dismiss();

        boolean[] exited = {false};
        // Once a listener is set, sdkcmd 14 calls it instead, and the latest dialog is still the
        // first one.
        SDKManager.getInstance().setExitGameListener(() -> exited[0] = true);
        GameHost.sendToNative("{\"sdkcmd\":14}");
        assertTrue(exited[0]);
        assertSame(confirm, ShadowAlertDialog.getLatestAlertDialog());

        Probe probe = new Probe();
        // sdkcmd 11 has no sdkname, yet its eventname reaches the registered probe, and a log
        // under the WINDOWWEBVIEW tag reads type else.
        SDKManager.getInstance().regAndInitSDK(probe);
        GameHost.sendToNative("{\"sdkcmd\":11,\"data\":{\"eventname\":\"levelup\"}}");
        assertEquals("levelup", probe.beans.get(0).getEventname());
        assertTrue(ShadowLog.getLogsForTag("WINDOWWEBVIEW").stream().anyMatch(log -> log.msg.equals("type else")));

        int sent = GameHost.engine().sentToScript().size();
        // A name with no plug-in is logged under SDKManager.TAG and goes nowhere: probe gets no
        // bean and the script gets no message.
        GameHost.sendToNative("{\"sdkcmd\":2,\"sdkname\":\"nobody\"}");
        assertTrue(ShadowLog.getLogsForTag(SDKManager.TAG).stream()
                .anyMatch(log -> log.msg.endsWith("not find sdkKey:nobody")));
        assertEquals(1, probe.beans.size());
        assertEquals(sent, GameHost.engine().sentToScript().size());
    }

    @Test
    public void commandDataFillsThePluginsBean() throws Exception {
        GameHost.startGame();
        Probe probe = new Probe();
        SDKManager.getInstance().regAndInitSDK(probe);
        // sdkcmd and sdkname come from the envelope and the rest from data, with price read as
        // money and toolname as the goods name. cmdJson holds the whole data object, so keys the
        // bean lacks, such as extra, stay reachable.
        GameHost.sendToNative("{\"sdkcmd\":2,\"sdkname\":\"probe\",\"data\":"
                + "{\"price\":6,\"toolname\":\"gold\",\"createorderurl\":\"http://o/?\",\"extra\":{\"k\":1}}}");
        SDKBean bean = probe.beans.get(0);
        assertEquals(2, bean.getSdkcmd());
        assertEquals("probe", bean.getSdkname());
        assertEquals(6, bean.getMoney());
        assertEquals("gold", bean.getGoodsname());
        assertEquals("http://o/?", bean.getCreateorderurl());
        assertEquals(1, bean.getCmdJson().getJSONObject("extra").getInt("k"));
    }

    @Test
    public void urlsOpenInTheBrowserOrTheWebPageScreen() {
        LSGame game = GameHost.startGame().get();
        GameHost.script("openUrl", "https://cdn.gamehall.example/notice.html");
        Intent browser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://cdn.gamehall.example/notice.html"), browser.getData());
        // From here on, starting an activity that nothing can handle fails; openUrl with an empty
        // URL starts nothing and raises nothing.
        shadowOf(game.getApplication()).checkActivities(true);
        GameHost.script("openUrl", ""); // no app opens it: the game goes on
        assertNull(shadowOf(game).getNextStartedActivity());

        // openWebView starts WebActivity, and the test builds it from the same intent to check its
        // toolbar, title, loaded URL, refresh and close buttons.
        GameHost.script("openWebView", "{\"isPortrait\":false,\"showbar\":true,\"showClose\":true,"
                + "\"title\":\"公告\",\"url\":\"https://cdn.gamehall.example/n.html\",\"referurl\":\"\"}");
        Intent page = shadowOf(game).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        WebActivity web = Robolectric.buildActivity(WebActivity.class, page).setup().get();
        assertEquals(View.VISIBLE, web.findViewById(R.id.toolbar).getVisibility());
        assertEquals("公告", ((TextView) web.findViewById(R.id.textTitle)).getText().toString());
        WebView view = web.findViewById(R.id.webkit);
        assertEquals("https://cdn.gamehall.example/n.html", shadowOf(view).getLastLoadedUrl());
        web.findViewById(R.id.btn_refresh).performClick();
        assertEquals(1, shadowOf(view).getReloadInvocations());
        web.findViewById(R.id.btn_exit).performClick();
        assertTrue(web.isFinishing());

        // With showbar false, the toolbar is INVISIBLE rather than GONE, and Back closes the page.
        page.putExtra("showbar", false);
        Activity noBar = Robolectric.buildActivity(WebActivity.class, page).setup().get();
        assertEquals(View.INVISIBLE, noBar.findViewById(R.id.toolbar).getVisibility());
        noBar.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(noBar.isFinishing());
    }

    @Test
    public void pluginListNamesEachPluginWithItsAppId() throws Exception {
        GameHost.startGame();
        // The list arrives as reply 26, with one entry per plug-in name holding its app id:
        // weichat has one, while the others carry the string null.
        SDKManager.getInstance().reportSDKList();
        JSONObject list = new JSONObject(GameHost.lastReply(26).getString("retjson"));
        assertEquals("wx0123456789abcdef", list.getJSONObject("weichat").getString("appid"));
        for (String plugin : new String[] {"VIDEOVIEW", "WINDOWWEBVIEW", "PICKIMAGE", "zfb"}) {
            assertEquals("null", list.getJSONObject(plugin).getString("appid"));
        }
    }
}
