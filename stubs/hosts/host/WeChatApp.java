/*
 * Stand-in for the WeChat app (it can't be had here). WeChat answers an app's request by starting
 * the app's entry activity, <package>.wxapi.WXEntryActivity (WXPayEntryActivity for a payment),
 * with the reply in the intent's extras and the open SDK's checksum over them; this does the same
 * under Robolectric. A pay reply is unpaid unless the caller says that it was paid. What the app
 * asks of WeChat reaches it as the open SDK sends it: an intent that starts WeChat (nextRequest),
 * or a query to WeChat's provider (queries).
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class WeChatApp {
    public static final String PACKAGE = "com.tencent.mm";
    private static final String PROVIDER = "com.tencent.mm.sdk.comm.provider";

    private static Provider provider;

    private WeChatApp() {
    }

    /**
     * Puts WeChat on the device, signed with the certificate that the open SDK checks for (read
     * from the SDK's jar), and naming its pay entry as WeChat does in its meta-data.
     */
    public static void install() throws Exception {
        Field cert = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        cert.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.signatures = new Signature[] {new Signature((String) cert.get(null))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", PACKAGE + ".PayEntry");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        provider = Robolectric.setupContentProvider(Provider.class, PROVIDER);
    }

    /** The next intent that started WeChat, or null (other started activities are passed over). */
    public static Intent nextRequest() {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && PACKAGE.equals(intent.getComponent().getPackageName())) {
                return intent;
            }
        }
        return null;
    }

    /** What WeChat's provider was asked so far, each as its path's last segment and the arguments. */
    public static List<String> queries() {
        return provider.queries;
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

    /** WeChat's provider: keeps each query and answers none. */
    public static final class Provider extends ContentProvider {
        final List<String> queries = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            queries.add(uri.getLastPathSegment() + " " + Arrays.toString(args));
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
