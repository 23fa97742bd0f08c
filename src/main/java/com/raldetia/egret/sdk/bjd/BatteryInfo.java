/*
 * Turns each battery-changed broadcast into a whole percentage held in a static field, which
 * UtilTools.getBatteryPow reads.
 */
package com.raldetia.egret.sdk.bjd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * Receiver for Intent.ACTION_BATTERY_CHANGED; keeps the last battery level in percent.
 */
public class BatteryInfo extends BroadcastReceiver {
    // 当前电量（百分比）
    public static int batteryLevel = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Integer division, e.g. level 37 on scale 50 gives 74.
        batteryLevel = level * 100 / scale;
    }
}
