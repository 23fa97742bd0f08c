package com.raldetia.egret.sdk.bjd;

import android.content.Context;

import com.tencent.smtt.sdk.WebView;

/**
 * WindowWebView's web window, on the X5 (TBS) web view.
 */
public class X5WebView extends WebView {
    public X5WebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
    }
}
