/*
 * Stand-in for the Egret native runtime, the engine that runs the HTML5 game script (it can't be
 * had here). It runs no script and draws nothing: it gives the app an empty root layout, keeps the
 * interfaces that the app registers, reports {"state":"running"} to "@onState" once started, lets
 * the host play the script calling a registered interface, and keeps (and logs) what the app sends
 * to the script.
 */
package org.egret.egretnativeandroid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

import org.egret.runtime.launcherInterface.INativePlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EgretNativeAndroid {
    private static final String TAG = "EgretNativeAndroid";
    /** How long the game takes to load before it runs. */
    public static final long LOAD_MILLIS = 500;

    public static class Config {
        public boolean showFPS;
        public int fpsLogTime;
        public boolean disableNativeRender;
        public boolean clearCache;
        public int loadingTimeout;
        public boolean immersiveMode;
        public boolean useCutout;
        public String preloadPath;
        public String cachePath;
    }

    public final Config config = new Config();
    private final FrameLayout rootLayout;
    private final Map<String, INativePlayer.INativeInterface> interfaces = new HashMap<>();
    private final List<String> sent = Collections.synchronizedList(new ArrayList<String>());
    private String gameUrl;
    private boolean paused;

    public EgretNativeAndroid(Context context) {
        rootLayout = new FrameLayout(context);
    }

    /** Starts the game at url; it reports running from the main looper once it has loaded. */
    public boolean initialize(String url) {
        gameUrl = url;
        Log.d(TAG, "initialize " + url + " preload " + config.preloadPath + " cache " + config.cachePath);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                callFromScript("@onState", "{\"state\":\"running\"}");
            }
        }, LOAD_MILLIS);
        return true;
    }

    public FrameLayout getRootFrameLayout() {
        return rootLayout;
    }

    public void setExternalInterface(String name, INativePlayer.INativeInterface callback) {
        interfaces.put(name, callback);
    }

    /** The app sending a message to the script: kept as "name message". */
    public void callExternalInterface(String name, String message) {
        Log.d(TAG, "to script " + name + " " + message);
        sent.add(name + " " + message);
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    // The host's side: what a running script and engine would do and show.

    /** The game script calling the interface that the app registered under name. */
    public void callFromScript(String name, String message) {
        INativePlayer.INativeInterface callback = interfaces.get(name);
        if (callback != null) {
            callback.callback(message);
        }
    }

    /** Everything sent to the script so far, in order, each as "name message". */
    public List<String> sentToScript() {
        synchronized (sent) {
            return new ArrayList<>(sent);
        }
    }

    public String getGameUrl() {
        return gameUrl;
    }

    public boolean isPaused() {
        return paused;
    }
}
