package com.raldetia.sdk.weixin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.raldetia.egret.sdk.UtilTools;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Activity that WeChat opens to deliver results. It hands responses to the shared handler and then
 * closes itself.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final int TIMELINE_SUPPORTED_VERSION = 553779201;

    private IWXAPI api;

    /**
     * Static, so it has to be set before a WeChat request is made. While it is null, responses are
     * dropped.
     */
    private static IWXAPIEventHandler callBackHandler;

    protected static void setCallBackHandler(IWXAPIEventHandler handler) {
        callBackHandler = handler;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The app id comes from the WEICHAT_ID meta-data.
        api = WXAPIFactory.createWXAPI(this, UtilTools.getMetaData("WEICHAT_ID",this), false);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent returning the newest intent.
        setIntent(intent);
        api.handleIntent(intent, this);
        finish();
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // 4: 微信展示消息请求
        if (baseReq.getType() == 4 && baseReq instanceof ShowMessageFromWX.Req) {
            ShowMessageFromWX.Req showReq = (ShowMessageFromWX.Req) baseReq;
            WXMediaMessage wxMsg = showReq.message;
            Log.e("WXEntryActivity", String.valueOf(wxMsg.messageExt));
        }
        finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {

        if (baseResp.getType() == 19) {
            // 19 is the type of the mini program reply, a WXLaunchMiniProgram.Resp.
            WXLaunchMiniProgram.Resp launchMiniProgramResp = (WXLaunchMiniProgram.Resp) baseResp;
            Log.e("WEICHATSdk", String.valueOf(launchMiniProgramResp.extMsg));
        }//回调返回的code判断成功与否
        if (callBackHandler != null) {
            callBackHandler.onResp(baseResp);
        }
        finish();
    }



}
