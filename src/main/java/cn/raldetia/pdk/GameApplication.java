/*
 * Sets up process-wide state at startup. attachBaseContext, which Android calls before onCreate,
 * sets SDKManager's boInitMSA flag. onCreate then forces the light theme, turns on Lua account
 * data loading, hands this application and a game id to SDKManager, and requests audio focus
 * before marking audio focus as initialized.
 */
package cn.raldetia.pdk;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;

import com.raldetia.egret.sdk.UtilTools;
import com.raldetia.egret.sdk.bjd.SDKManager;

public class GameApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        UtilTools.isLoadLuaAccData=true;
        SDKManager.getInstance().setMainApplication(this);
        SDKManager.getInstance().setGameid("2102");

        Log.d("AudioFocus", "onCreate");
        UtilTools.requestAudioFocus(true);
        UtilTools.initAudioFocus=true;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        try {
            SDKManager.getInstance().boInitMSA = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
