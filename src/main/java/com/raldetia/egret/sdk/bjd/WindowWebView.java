/*
 * Shows a web page in a fixed-size overlay placed over the Egret root layout, opened and closed by
 * the two window web view commands. initSDK takes the root layout from the bridge, so the bridge
 * must be set before this handler is initialised. Only one window exists at a time, and closing it
 * lets the next show command build a new one.
 */
package com.raldetia.egret.sdk.bjd;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.tencent.smtt.sdk.WebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通过添加层来进行显示功能的实现
 */

public class WindowWebView extends SDKSup {
    public static final String TAG = "WINDOWWEBVIEW";
    public static final String SDK_NAME = "WINDOWWEBVIEW";

    // 帧布局
    private FrameLayout rootLayout = null;

    // 相对布局
    private RelativeLayout webLayout = null;
    private WebView webView = null;

    // 构造函数 设置名称
    public WindowWebView(){
        this.setSdkName(SDK_NAME);
    }

    // 获取根布局
    @Override
    public boolean initSDK() {
        rootLayout = SDKManager.getInstance().nativeAndroid.getRootFrameLayout();
        return true;
    }

    // 区分功能
    @Override
    public boolean exeSDKFun(int cmdType, SDKBean data) {
        if(cmdType == SDKManager.SDKCOMND_TYPE_WIN_WEBVIEW_CLOSE){
            closeWindowWeb();
        } else if(cmdType == SDKManager.SDKCOMND_TYPE_WIN_WEBVIEW){
            // Passes the command's "data" object, which holds url, x, y, width and height.
            showWindowWeb(data.getCmdJson());
        } else {
            Log.e(TAG,"type else");
        }
        return false ;}

    public void showWindowWeb(JSONObject data){
        if(data == null){
            return;
        }
        String url = "";
        int x = 350;
        int y = 66;
        int width = 862;
        int height = 485;

        // Keys are read in order, and the first missing or mistyped one stops the reads, keeping
        // the default for it and every later key. For example, with url and x present but y
        // absent, the window sits at the given x and y 66, with size 862 by 485.
        try {
            url = data.getString("url");
            x = data.getInt("x");
            y = data.getInt("y");
            width = data.getInt("width");
            height = data.getInt("height");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Activity activity = SDKManager.getInstance().getMainActivity();
        // While a window is open, a new show command is ignored, even with another URL or
        // position. The window is offset from the root layout's corner by x and y margins.
        if(webLayout == null){
            webLayout = new RelativeLayout(activity);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
            layoutParams.setMargins(x,y,0,0);
            webLayout.setLayoutParams(layoutParams);
            rootLayout.addView(webLayout);

            webView = new X5WebView(activity);
            // Lets an https page load http content.
            webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            webLayout.addView(webView);
            webView.loadUrl(url);
        }
    }

    // 移除webview
    public void closeWindowWeb(){
        // Removing the container removes the web view with it; the web view is destroyed and both
        // are nulled so the next show builds a new window.
        if(webLayout != null && webView != null){
            rootLayout.removeView(webLayout);
            webView.destroy();
            webLayout = null;
            webView = null;
        }
    }

    // activity 的生命周期
    @Override
    public void activityOnPause() {
        super.activityOnPause();
    }

    @Override
    public void activityOnResume() {
        super.activityOnResume();
    }
}
