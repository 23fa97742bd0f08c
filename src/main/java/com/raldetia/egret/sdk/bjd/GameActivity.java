/*
 * Hosts the game and forwards each lifecycle, result, intent, permission and back-press callback
 * to SDKManager's singleton. On creation it keeps the screen on and prepares a wake lock, which
 * onResume acquires with a timeout and onPause releases. It also turns the query of a launching
 * VIEW intent into start-up data. The back key goes to the game script instead of the default
 * handling. Orientation and multi-window changes drive EgretSDK's loading view and
 * re-initialisation.
 */
package com.raldetia.egret.sdk.bjd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.raldetia.egret.EgretSDK;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class GameActivity extends Activity {
    public Boolean isInPause = false;
    private PowerManager.WakeLock wakeLock = null;
    private final String TAG = "GameActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Only created here; onResume acquires it and onPause releases it.
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, getClass().getName());

        SDKManager.getInstance().activityOnCreate();
        checkOpenUrlPar();


        // Recorded after setup so onConfigurationChanged can detect a real shape change; the
        // field's initializer of 0 runs at construction, before this assignment.
        widthHeightRatio = (double)getResources().getConfiguration().screenWidthDp /
                getResources().getConfiguration().screenHeightDp;
    }

    /**
     * Copies each query parameter of a VIEW intent's URI into a JSON object of strings, for
     * example '?a=1&b=2' gives {"a":"1","b":"2"}. For a repeated key only the first value is kept,
     * and nothing is set for other actions or a missing URI.
     */
    private void checkOpenUrlPar() {
        Log.e("checkOpenUrlPar____","!!!!!!!!!checkOpenUrlPar!!!!!!!!!!!!");
        Intent intent = getIntent();
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            if (uri != null) {
                Set<String> values = uri.getQueryParameterNames();
                JSONObject obj = new JSONObject();
                try {
                    for (String key : values) {
                        String val  = uri.getQueryParameter(key);
                        obj.put(key,val);
                        Log.e("URL  print____","name is "+ key +"   value...."+ val);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                SDKManager.getInstance().setStartUpData(obj.toString());
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        SDKManager.getInstance().activityOnResume();

        try {
            // The 600000 ms timeout lets the lock release itself even if onPause never runs;
            // failures to acquire are ignored.
            wakeLock.acquire(10 * 60 * 1000L);
        } catch (Exception ignored) {

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isInPause = true;
        SDKManager.getInstance().activityOnPause();
        try {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        SDKManager.getInstance().activityOnStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SDKManager.getInstance().activityOnDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        SDKManager.getInstance().activityOnStop();
    }

    @Override
    public void onBackPressed() {
        SDKManager.getInstance().activityOnBackPressed();
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SDKManager.getInstance().activityOnActivityResult(requestCode, resultCode, data);
        // Empty hook for subclasses, called after SDKManager has received the same result.
        onHandleActionManageUnknownAppSources(requestCode, resultCode, data);
    }

    protected void onHandleActionManageUnknownAppSources(int requestCode, int resultCode, Intent data) {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SDKManager.getInstance().activityOnRestart();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SDKManager.getInstance().activityOnNewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SDKManager.getInstance().activityOnRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("keyCode", keyCode);
                    // Sends {"keyCode": keyCode} to the game script and returns true to mark the
                    // back key handled, so the superclass onKeyDown does not run for it; other
                    // keys go to the superclass.
                    SDKManager.getInstance().callTsCommon(obj.toString(), SDKManager.SDKCOMND_TYPE_KEYDOWN);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    private double widthHeightRatio =0;
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        double currentWidthHeightRatio = (double)newConfig.screenWidthDp /
                newConfig.screenHeightDp;

        // Outside multi-window mode the loading view is hidden. EgretSDK.init runs only for a
        // wider-than-tall screen whose ratio differs from the last recorded one, for example
        // 800/360 ≈ 2.22 after 640/360 ≈ 1.78. A ratio at or below 1.0 is neither acted on nor
        // recorded.
        if (!isInMultiWindowMode()) {
            EgretSDK.getInstance().hideLoadingView();
            if (currentWidthHeightRatio > 1.0) {
                if (widthHeightRatio != currentWidthHeightRatio) {
                    EgretSDK.getInstance().init();
                    widthHeightRatio = currentWidthHeightRatio;
                }
            }
        }
    }

    /**
     * Rounds to the nearest pixel, for example 10 dp at density 2.75 gives 27.5 + 0.5 = 28.
     */
    public int dpToPx(float dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return (int) (dp * displayMetrics.density + 0.5F);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        Log.e("屏幕LSGame", "onMultiWindowModeChanged " );
        // Only entering multi-window shows the loading view; onConfigurationChanged hides it again
        // once the activity is outside multi-window mode.
        if (isInMultiWindowMode) {
            EgretSDK.getInstance().showLoadingView();
        }
    }
}
