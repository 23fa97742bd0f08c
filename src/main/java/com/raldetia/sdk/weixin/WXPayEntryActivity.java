/*
 * Activity that the WeChat SDK opens with payment results. It passes each response to a static
 * handler set by other code, then closes.
 */
package com.raldetia.sdk.weixin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.raldetia.egret.sdk.UtilTools;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";

    private IWXAPI api;

    /**
     * Separate from WXEntryActivity's handler, so pay results only reach code registered through
     * this class.
     */
    private static IWXAPIEventHandler callBackHandler;

    protected static void setCallBackHandler(IWXAPIEventHandler handler) {
        callBackHandler = handler;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, UtilTools.getMetaData("WEICHAT_ID",this), false);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Unlike WXEntryActivity, this does not finish here; closing is left to onResp.
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        if (callBackHandler != null) {
            callBackHandler.onResp(baseResp);
        }
        finish();
    }

}
