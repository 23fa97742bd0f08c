package cn.raldetia.pdk;

import android.os.Bundle;

import com.raldetia.egret.sdk.UtilTools;
import com.raldetia.egret.sdk.bjd.GameActivity;
import com.raldetia.egret.sdk.bjd.SDKManager;
import com.raldetia.sdk.alipay.AlipaySDK;
import com.raldetia.sdk.weixin.WeiChatSDK;

/**
 * The game screen: starts the engine through SDKManager and registers the pay and login plug-ins.
 */
public class LSGame extends GameActivity {
    // 微信支付的密钥和商户号; 商户号由每笔订单返回的 partnerid 覆盖
    private static final String WEICHAT_KEY = "YOUR_API_KEY";
    private static final String WEICHAT_MCH_ID = "YOUR_MCH_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SDKManager.getInstance().setMainActivity(this);
        SDKManager.getInstance().regAndInitSDK(new WeiChatSDK(),
                UtilTools.getMetaData("WEICHAT_ID", this), WEICHAT_KEY, WEICHAT_MCH_ID);
        SDKManager.getInstance().regAndInitSDK(new AlipaySDK());
    }
}
