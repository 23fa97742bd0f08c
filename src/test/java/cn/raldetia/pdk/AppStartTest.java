/*
 * Robolectric tests of the way from launcher to running game: the launch intent must open
 * PrivacyActivity, agreeing starts LSGame, and GameHost.run lets the engine finish loading before
 * the messages sent to the script are checked. Other tests cover application setup done before any
 * activity, the two policy links and their in-page web view, that agreeing is remembered so a
 * later start skips the dialog, and that declining first asks for confirmation. The after-test
 * hook drops the singletons so no state crosses tests.
 */
package cn.raldetia.pdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.provider.Settings;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.raldetia.egret.EgretSDK;
import com.raldetia.egret.sdk.UtilTools;
import com.raldetia.egret.sdk.bjd.SDKManager;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** App start, the privacy screen and the game's start; launcherToGame is also the README's start command. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    @After
    public void endProcess() throws Exception {
        GameHost.endProcess();
    }

    @Test
    public void launcherToGame() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // the earlier cocos2d-x version left an account behind
        app.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).edit().putString("account", "lua01").commit();
        // The deviceCode that setOption sends is expected to equal this value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");

        // The launcher activity comes from the manifest's launch intent; asSubclass throws
        // ClassCastException unless it is a PrivacyActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        PrivacyActivity privacy = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(PrivacyActivity.class), launch).setup().get();
        GameHost.snapshot(privacy, "1-privacy");
        privacy.findViewById(R.id.dialog_button_ok).performClick();
        // getNextStartedActivity removes and returns the intent that the agree button started.
        Intent next = shadowOf(privacy).getNextStartedActivity();
        assertEquals(LSGame.class.getName(), next.getComponent().getClassName());
        LSGame game = Robolectric.buildActivity(LSGame.class, next).setup().get();

        EgretNativeAndroid engine = GameHost.engine();
        assertEquals(EgretSDK.GAME_URL, engine.getGameUrl());
        assertEquals(game.getCacheDir().getPath(), engine.config.cachePath);
        // The preload path is the files directory plus /preload/, while the cache path is the
        // plain cache directory.
        assertEquals(game.getFilesDir().getPath() + "/preload/", engine.config.preloadPath);
        ViewGroup content = game.findViewById(android.R.id.content);
        // The engine's root layout is the first child of the content view, and before loading
        // finishes its first child is an ImageView.
        assertSame(engine.getRootFrameLayout(), content.getChildAt(0));
        assertTrue(engine.getRootFrameLayout().getChildAt(0) instanceof ImageView);
        // Every plug-in registered at start, including the two that LSGame.onCreate adds, must
        // report bisInit.
        for (String plugin : new String[] {"VIDEOVIEW", "WINDOWWEBVIEW", "PICKIMAGE", "weichat", "zfb"}) {
            assertTrue(plugin, SDKManager.getInstance().getSDKObj(plugin).bisInit);
        }
        // The WeChat app id comes from the WEICHAT_ID meta-data that LSGame passes to
        // regAndInitSDK.
        assertEquals("wx0123456789abcdef", SDKManager.getInstance().getSDKObj("weichat").getAppid());
        GameHost.snapshot(game, "2-game-loading");

        GameHost.run();
        // Once loading time has passed, the root layout holds no children.
        assertEquals(0, engine.getRootFrameLayout().getChildCount());
        JSONObject opts = new JSONObject(GameHost.lastSent("setOption"));
        // channel comes from the UMENG_CHANNEL meta-data; buildVer and buildVerName are
        // versionCode and versionName sent as strings.
        assertEquals("byd_auto", opts.getString("channel"));
        assertEquals("556", opts.getString("buildVer"));
        assertEquals("5.5.6", opts.getString("buildVerName"));
        assertEquals("9774d56d682e549c", opts.getString("deviceCode"));
        assertEquals(game.getWindow().getDecorView().getWidth(), opts.getInt("windowWidth"));
        assertTrue(opts.getInt("windowHeight") > 0);
        assertTrue(opts.has("batterylevel"));
        // The reply with sdkcmd 15 carries in retjson the account written to the old preferences
        // above.
        assertEquals("lua01", new JSONObject(GameHost.lastReply(15).getString("retjson")).getString("account"));
        GameHost.snapshot(game, "3-game-running");
        System.out.println("The game script received:");
        engine.sentToScript().forEach(System.out::println);
    }

    @Test
    public void applicationStart() {
        // Night mode is forced off at application start, before any activity exists.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        // The application itself is already registered on SDKManager, which UtilTools'
        // context-free calls depend on.
        assertSame(RuntimeEnvironment.getApplication(), SDKManager.getInstance().getMainApplication());
        assertEquals("2102", SDKManager.getInstance().getGameid());
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Audio focus is requested for the music stream during application start.
        assertEquals(AudioManager.STREAM_MUSIC, shadowOf(audio).getLastAudioFocusRequest().streamType);
    }

    @Test
    public void privacyLinksOpenThePolicies() {
        PrivacyActivity privacy = Robolectric.setupActivity(PrivacyActivity.class);
        TextView message = privacy.findViewById(R.id.dialog_message);
        Spanned text = (Spanned) message.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // Exactly two links; the first is drawn red and underlined.
        assertEquals(2, links.length);
        TextPaint paint = new TextPaint();
        links[0].updateDrawState(paint);
        assertEquals(Color.RED, paint.getColor());
        assertTrue(paint.isUnderlineText());

        WebView web = privacy.findViewById(R.id.webview);
        View close = privacy.findViewById(R.id.btnwebclose);
        assertEquals(View.INVISIBLE, web.getVisibility());
        // Link i must load getPolicyUrl(i), so the span order follows policy types 0 and 1.
        for (int i = 0; i < 2; i++) {
            links[i].onClick(message);
            assertEquals(View.VISIBLE, web.getVisibility());
            assertEquals(View.VISIBLE, close.getVisibility());
            assertEquals(UtilTools.getPolicyUrl(i), shadowOf(web).getLastLoadedUrl());
        }
        close.performClick();
        assertEquals(View.INVISIBLE, web.getVisibility());
        links[0].onClick(message);
        // Back while the web view is open closes it and is consumed, so the activity does not
        // finish.
        assertTrue(privacy.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(View.INVISIBLE, web.getVisibility());
        assertEquals(View.INVISIBLE, close.getVisibility());
        assertFalse(privacy.isFinishing());
    }

    @Test
    public void agreeingOpensTheGameAndIsRemembered() {
        PrivacyActivity privacy = Robolectric.setupActivity(PrivacyActivity.class);
        privacy.findViewById(R.id.dialog_button_ok).performClick();
        assertEquals(LSGame.class.getName(), shadowOf(privacy).getNextStartedActivity().getComponent().getClassName());
        assertTrue(privacy.isFinishing());
        assertEquals(R.anim.fade_in, shadowOf(privacy).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.fade_out, shadowOf(privacy).getPendingTransitionExitAnimationResourceId());

        // A second start goes straight to the game and finishes, showing that the earlier
        // agreement was stored.
        PrivacyActivity later = Robolectric.setupActivity(PrivacyActivity.class);
        assertEquals(LSGame.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
        assertTrue(later.isFinishing());
    }

    @Test
    public void disagreeingAsksFirst() {
        PrivacyActivity privacy = Robolectric.setupActivity(PrivacyActivity.class);
        privacy.findViewById(R.id.dialog_button_cancel).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        // The positive button is the stay-and-reread choice, so pressing it must neither finish
        // the activity nor start the game.
        assertEquals("再看看", confirm.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the dialog's dismissal run before its state is checked.
        GameHost.idle();
        assertFalse(confirm.isShowing());
        assertFalse(privacy.isFinishing());
        assertNull(shadowOf(privacy).getNextStartedActivity());
    }
}
