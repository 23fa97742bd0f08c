/*
 * Entry activity that the WeChat SDK opens with its requests and responses. It builds an IWXAPI
 * from the WEICHAT_ID meta-data and dispatches the intent back to itself. It forwards responses to
 * a static handler set by other code, then closes.
 */
package com.raldetia.sdk.weixin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.raldetia.egret.sdk.UtilTools;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final int TIMELINE_SUPPORTED_VERSION = Build.TIMELINE_SUPPORTED_SDK_INT;

    private IWXAPI api;

    /**
     * Static, so one handler is shared by every instance; while it is null, responses are only
     * logged and dropped.
     */
    private static IWXAPIEventHandler callBackHandler;

    protected static void setCallBackHandler(IWXAPIEventHandler handler) {
        callBackHandler = handler;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The app id is read from the manifest meta-data WEICHAT_ID, and handleIntent then calls
        // onReq or onResp on this activity.
        api = WXAPIFactory.createWXAPI(this, UtilTools.getMetaData("WEICHAT_ID",this), false);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(intent, this);
        // Closes after handling, even though onReq and onResp also call finish.
        finish();
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // 微信展示消息请求
        if (baseReq.getType() == ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX && baseReq instanceof ShowMessageFromWX.Req) {
            ShowMessageFromWX.Req showReq = (ShowMessageFromWX.Req) baseReq;
            WXMediaMessage wxMsg = showReq.message;
            Log.e("WXEntryActivity", String.valueOf(wxMsg.messageExt));
        }
        finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {

        // Mini-program launch responses also have their extMsg logged before being forwarded like
        // any other response.
        if (baseResp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
            WXLaunchMiniProgram.Resp launchMiniProgramResp = (WXLaunchMiniProgram.Resp) baseResp;
            Log.e("WEICHATSdk", String.valueOf(launchMiniProgramResp.extMsg));
        }//回调返回的code判断成功与否
        if (callBackHandler != null) {
            callBackHandler.onResp(baseResp);
        }
        finish();
    }



}
