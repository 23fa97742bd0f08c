/*
 * Drives LSGame under Robolectric to check how the game screen meets Android. A browsable view
 * link resolves to the exported LSGame, and its query reaches the script as start data. The Back
 * key goes to the script instead of closing the screen. Pause, resume, configuration changes,
 * multi-window mode and destroy reach the engine, the video plug-in and the battery receiver. Each
 * test gets its screen and engine through GameHost, and several effects only show after
 * GameHost.run.
 */
package cn.raldetia.pdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.raldetia.egret.sdk.bjd.BatteryInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowVideoView;

/** The game screen: deep links, the Back key and the lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    @After
    public void endProcess() throws Exception {
        GameHost.endProcess();
    }

    @Test
    public void deepLinkHandsItsQueryToTheScript() throws Exception {
        // The link is resolved through the package manager, as a browser would resolve it, so the
        // test checks both that resolution picks LSGame and that LSGame is exported.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("pdkgame://room/join?a=1&b=2"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        ActivityInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo;
        assertEquals(LSGame.class.getName(), found.name);
        assertTrue(found.exported);
        Robolectric.buildActivity(LSGame.class, view.setClassName(found.packageName, found.name)).setup();
        GameHost.run();
        // startdata is itself a JSON string inside setOption's JSON, so it is parsed twice; the
        // query a=1&b=2 comes out as {"a":"1","b":"2"}, with the values kept as strings.
        JSONObject start = new JSONObject(new JSONObject(GameHost.lastSent("setOption")).getString("startdata"));
        assertEquals("1", start.getString("a"));
        assertEquals("2", start.getString("b"));
    }

    @Test
    public void backKeyGoesToTheScript() throws Exception {
        LSGame game = GameHost.startGame().get();
        // true means the key is consumed: the script hears of it as reply 10, whose retjson
        // carries the key code, and the screen stays open.
        assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        JSONObject reply = GameHost.lastReply(10);
        assertEquals(KeyEvent.KEYCODE_BACK, new JSONObject(reply.getString("retjson")).getInt("keyCode"));
        assertFalse(game.isFinishing());
    }

    @Test
    public void lifecycleReachesTheEngineAndThePlugins() {
        ActivityController<LSGame> game = GameHost.startGame();
        // A video layer is opened first so that pause and resume can be seen on a plug-in as well
        // as on the engine; the VideoView is the first child of the layer, which is the first
        // child of the root layout.
        GameHost.sendToNative("{\"sdkcmd\":18,\"sdkname\":\"VIDEOVIEW\",\"data\":"
                + "{\"url\":\"https://cdn.gamehall.example/a.mp4\",\"x\":1,\"y\":2,\"width\":30,\"height\":20}}");
        VideoView video = (VideoView) ((RelativeLayout) GameHost.engine().getRootFrameLayout().getChildAt(0)).getChildAt(0);

        game.pause();
        assertTrue(GameHost.engine().isPaused());
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
        game.resume();
        assertFalse(GameHost.engine().isPaused());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

        LSGame running = game.get();
        Configuration night = new Configuration(running.getResources().getConfiguration());
        night.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
        game.configurationChange(night); // handled in place, not recreated
        // The same instance after the change shows that the activity was not recreated, and the
        // engine's root layout is still the first child of the content view.
        assertSame(running, game.get());
        assertSame(GameHost.engine().getRootFrameLayout(), ((ViewGroup) running.findViewById(android.R.id.content)).getChildAt(0));

        assertTrue(batteryReceiverRegistered());
        // The battery receiver is registered while the screen lives and is gone once destroy has
        // run.
        game.pause().stop().destroy();
        assertFalse(batteryReceiverRegistered());
    }

    private static boolean batteryReceiverRegistered() {
        // Answers true at the first registered receiver that is a BatteryInfo.
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() instanceof BatteryInfo) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void widerScreenStartsTheEngineAgainAndMultiWindowShowsTheSplash() {
        ActivityController<LSGame> game = GameHost.startGame();
        FrameLayout root = GameHost.engine().getRootFrameLayout();
        Configuration wide = new Configuration(game.get().getResources().getConfiguration());
        // A landscape configuration of 800 by 400 dp restarts the engine: the root first shows an
        // ImageView splash, it is empty again after GameHost.run, and the script has by then been
        // sent setOption twice in all.
        wide.screenWidthDp = 800;
        wide.screenHeightDp = 400;
        wide.orientation = Configuration.ORIENTATION_LANDSCAPE;
        game.configurationChange(wide);
        assertTrue(root.getChildAt(0) instanceof ImageView);
        GameHost.run();
        assertEquals(0, root.getChildCount());
        assertEquals(2, GameHost.engine().sentToScript().stream().filter(s -> s.startsWith("setOption ")).count());

        // Entering multi-window mode puts the splash back over the game.
        game.get().onMultiWindowModeChanged(true, wide);
        assertTrue(root.getChildAt(0) instanceof ImageView);
    }
}
