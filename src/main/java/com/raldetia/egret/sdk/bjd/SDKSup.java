/*
 * Base class for each SDK handler the manager drives. The manager sets its name, app ID, key and
 * extra arguments, calls initSDK on registration and passes commands to exeSDKFun. The lifecycle
 * hooks do nothing here, so a handler overrides only those it needs.
 */
package com.raldetia.egret.sdk.bjd;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

public abstract class SDKSup {
    private String m_sdkName = null;
    protected String appid = null;
    protected String key = null;
    /**
     * Holds every initialisation argument in order, including the app ID and key. It stays null
     * until the manager initialises the handler with arguments.
     */
    protected ArrayList<String> m_argPar = null;

    /**
     * Set by the manager from initSDK's result. A true value makes later initialisation requests
     * return early.
     */
    public boolean bisInit = false;

    /**
     * Stays -1 until a handler sets it.
     */
    private int nowComndType = -1;

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public String getSdkName() {
        return m_sdkName;
    }

    public void setSdkName(String sdkkey) {
        this.m_sdkName = sdkkey;
    }

    public abstract boolean initSDK();

    public Activity getMainActivity() {
        return SDKManager.getInstance().getMainActivity();
    }


    public int getNowComndType() {
        return nowComndType;
    }

    public void setNowComndType(int nowComndType) {
        this.nowComndType = nowComndType;
    }

    //实现具体的命令功能
    public abstract boolean exeSDKFun(int cmdType, SDKBean data);

    public void activityOnStop() {
    }
    public void activityOnBackPressed() {
    }
    public void activityOnRestart() {
    }
    public void activityOnNewIntent(Intent intent) {
    }
    public void activityOnResume() {
    }
    public void activityOnPause() {
    }
    public void activityOnStart() {
    }
    public void activityOnDestroy() {
    }
    public void activityOnCreate() {
    }

    public void activityOnActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void activityOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
