package cn.raldetia.pdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.raldetia.egret.EgretSDK;
import com.raldetia.egret.sdk.bjd.SDKManager;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the app as Android does and plays the game script through the engine stand-in. */
public final class GameHost {
    private GameHost() {
    }

    /** The process ends: the next test starts with the singletons of a new one. */
    public static void endProcess() throws Exception {
        for (Class<?> c : new Class<?>[] {SDKManager.class, EgretSDK.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** The launcher activity, agreed to, then the game screen that it opens, with the game running. */
    public static ActivityController<LSGame> startGame() {
        PrivacyActivity privacy = Robolectric.setupActivity(PrivacyActivity.class);
        privacy.findViewById(R.id.dialog_button_ok).performClick();
        ActivityController<LSGame> game =
                Robolectric.buildActivity(LSGame.class, shadowOf(privacy).getNextStartedActivity()).setup();
        run();
        return game;
    }

    /** The engine loads the game, which then runs. */
    public static void run() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(EgretNativeAndroid.LOAD_MILLIS));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (up to 10 s) for what other threads do, running the main looper meanwhile. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    public static EgretNativeAndroid engine() {
        return SDKManager.getInstance().nativeAndroid;
    }

    public static void script(String name, String message) {
        engine().callFromScript(name, message);
        idle();
    }

    public static void sendToNative(String message) {
        script("sendToNative", message);
    }

    /** The last message that the script got under name, or null. */
    public static String lastSent(String name) {
        List<String> sent = engine().sentToScript();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).startsWith(name + " ")) {
                return sent.get(i).substring(name.length() + 1);
            }
        }
        return null;
    }

    /** The last sendSdkCmd of that sdkcmd, or null. */
    public static JSONObject lastReply(int sdkcmd) throws Exception {
        List<String> sent = engine().sentToScript();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).startsWith("sendSdkCmd ")) {
                JSONObject reply = new JSONObject(sent.get(i).substring("sendSdkCmd ".length()));
                if (reply.getInt("sdkcmd") == sdkcmd) {
                    return reply;
                }
            }
        }
        return null;
    }

    /** Saves what the screen shows as target/screens/name.png. */
    public static void snapshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved: " + file.getAbsolutePath());
    }
}
