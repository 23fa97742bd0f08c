/*
 * Stand-in for the WeChat app (it can't be had here). WeChat answers an app's request by starting
 * the app's entry activity, <package>.wxapi.WXEntryActivity (WXPayEntryActivity for a payment),
 * with the reply in the intent's extras and the open SDK's checksum over them; this does the same
 * under Robolectric. A pay reply is unpaid unless the caller says that it was paid.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class WeChatApp {
    public static final String PACKAGE = "com.tencent.mm";

    private WeChatApp() {
    }

    /** Puts WeChat on the device, signed with a certificate of its own. */
    public static void install() {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.signatures = new Signature[] {new Signature("5745436861742d7374616e642d696e")};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** WeChat's reply to a login, share or mini program request, delivered to WXEntryActivity. */
    public static Activity reply(BaseResp resp) throws Exception {
        return deliver(resp, "WXEntryActivity");
    }

    /** WeChat's reply to a payment, delivered to WXPayEntryActivity. */
    public static Activity replyToPay(String prepayId, boolean paid) throws Exception {
        PayResp resp = new PayResp();
        resp.prepayId = prepayId;
        resp.errCode = paid ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_COMM;
        return deliver(resp, "WXPayEntryActivity");
    }

    private static Activity deliver(BaseResp resp, String entry) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        String content = "weixin://sendresp?appid=" + app.getPackageName();
        int sdkVersion = Build.SDK_INT;
        extras.putString("wx_token_key", "com.tencent.mm.openapi.token");
        extras.putString("_mmessage_content", content);
        extras.putInt("_mmessage_sdkVersion", sdkVersion);
        extras.putString("_mmessage_appPackage", PACKAGE);
        extras.putByteArray("_mmessage_checksum",
                com.tencent.mm.opensdk.channel.a.b.a(content, sdkVersion, PACKAGE));
        Intent intent = new Intent().setClassName(app, app.getPackageName() + ".wxapi." + entry);
        intent.putExtras(extras);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activity =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(activity, intent).setup().get();
    }
}
