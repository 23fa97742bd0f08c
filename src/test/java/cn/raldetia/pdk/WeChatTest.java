/*
 * Checks the weichat plug-in end to end against two fakes. WeChatApp takes requests and sends
 * replies as the WeChat client, and GameServer answers login and order calls. Commands go in
 * through wx, and requests to WeChat are read back with received. Results are awaited as
 * sendSdkCmd replies through reply and code. The login token is kept in the default shared
 * preferences under refresh_token. The shareToWx and startPayment script calls are covered as
 * well.
 */
package cn.raldetia.pdk;

import static cn.raldetia.pdk.GameHost.*;
import static org.junit.Assert.*;
import static org.robolectric.shadows.ShadowToast.*;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.*;
import com.tencent.mm.opensdk.modelpay.PayReq;

import host.GameServer;
import host.WeChatApp;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.*;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/** The weichat plug-in: login, switch account, order and pay, share, mini programs; shareToWx and startPayment wxPay. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeChatTest {
    /**
     * Base64 image data, written to a file for the link share and sent as a data URL to shareToWx.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";

    /**
     * Like Runnable but allowed to throw, so steps can hold assertions and JSON reads.
     */
    private interface Step {
        void run() throws Exception;
    }

    @After
    public void endProcess() throws Exception {
        GameHost.endProcess();
    }

    /** The script's command to the weichat plug-in (data written with ' for "). */
    private static void wx(int cmd, String data) {
        // Replacing ' with " turns the compact text into JSON; it acts on the whole message, so
        // data must contain no real apostrophe.
        sendToNative(("{'sdkcmd':" + cmd + ",'sdkname':'weichat','data':" + data + "}").replace('\'', '"'));
    }

    private static void login(GameServer server, String path) {
        wx(1, "{'loginurl':'" + server.url(path) + "'}");
    }

    private static void order(GameServer server, int price) {
        // toolname reaches the order server as body, as orderIsPaidThroughWeChat checks.
        wx(2, "{'createorderurl':'" + server.url("/wxorder?") + "','price':" + price
                + ",'goods_number':3,'account':'a1','toolname':'gold'}");
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static String token() {
        return prefs().getString("refresh_token", null);
    }

    /** The server's i-th request had those parameters. */
    private static void asked(GameServer server, int i, String... params) {
        // The added & lets the last parameter match like the others. Each param is a regex
        // fragment that must sit between ? or & and the next &, so refresh_token= only matches an
        // empty value.
        String request = server.requests().get(i) + "&";
        for (String p : params) {
            assertTrue(request, request.matches(".*[?&]" + p + "&.*"));
        }
    }

    /** The script's reply (sendSdkCmd of that sdkcmd) that the step leads to, waited for. */
    private static JSONObject reply(int cmd, Step step) throws Exception {
        // The count taken before the step separates new messages from old ones, and the newest
        // sendSdkCmd must carry the expected sdkcmd.
        int n = engine().sentToScript().size();
        step.run();
        await(() -> engine().sentToScript().size() > n);
        JSONObject r = new JSONObject(lastSent("sendSdkCmd"));
        assertEquals(cmd, r.getInt("sdkcmd"));
        return r;
    }

    private static int code(int cmd, Step step) throws Exception {
        return reply(cmd, step).getInt("code");
    }

    /** The next request that WeChat gets (waited for), read back into req. */
    private static <T extends BaseReq> T received(T req) throws Exception {
        Intent[] got = new Intent[1];
        // Once an intent is found, the short-circuit keeps it across polls. Its command type extra
        // must match req's type before the extras are read back into req.
        await(() -> got[0] != null || (got[0] = WeChatApp.nextRequest()) != null);
        assertEquals(req.getType(), got[0].getIntExtra("_wxapi_command_type", 0));
        req.fromBundle(got[0].getExtras());
        return req;
    }

    private static void startWithWeChat() throws Exception {
        WeChatApp.install();
        startGame();
    }

    @Test
    public void loginAsksWeChatThenTheServerAndKeepsTheToken() throws Exception {
        startWithWeChat();
        try (GameServer server = new GameServer()) {
            login(server, "/login?");
            // With no saved token, login first asks WeChat with scope snsapi_userinfo. Through an
            // activity that then finishes, the auth reply sends code c1 and an empty refresh_token
            // to the server. The server's token comes back in retjson and is saved.
            assertEquals("snsapi_userinfo", received(new SendAuth.Req()).scope);
            SendAuth.Resp auth = new SendAuth.Resp();
            auth.code = "c1";
            JSONObject r = reply(1, () -> assertTrue(WeChatApp.reply(auth).isFinishing()));
            assertEquals(0, r.getInt("code"));
            asked(server, 0, "code=c1", "refresh_token=");
            String saved = new JSONObject(r.getString("retjson")).getString("refresh_token");
            assertEquals(saved, token());

            assertEquals(0, code(1, () -> login(server, "/login?"))); // with the token: at once
            assertNull(WeChatApp.nextRequest());
            // No WeChat request is made this time, and the server gets an empty code along with
            // the saved token.
            asked(server, 1, "code=", "refresh_token=" + saved);
        }
    }

    @Test
    public void withoutWeChatLoginTurnsToTheQrCode() throws Exception {
        startGame();
        // Without the client, login replies as sdkcmd 27 with flag 0, and a toast suggests
        // installing WeChat or logging in by scanning a code.
        assertEquals(0, new JSONObject(reply(27, () -> wx(1, "{}")).getString("retjson")).getInt("flag"));
        assertTrue(showedToast("未检测到微信客户端,请安装微信客户端,或者使用扫码登录"));
        // the QR code's parameters come from WeChat's login service, out of reach here
        await(() -> showedToast("微信登录失败,网络异常,请稍后重试！"));
    }

    @Test
    public void switchingAccountForgetsTheSavedLogin() throws Exception {
        prefs().edit().putString("refresh_token", "rt_old").commit();
        startWithWeChat();
        try (GameServer server = new GameServer()) {
            // sdkcmd 6 sets the token to an empty string, so the next login goes to WeChat first
            // and the server is not asked yet.
            wx(6, "{}");
            assertEquals("", token());
            login(server, "/login?");
            received(new SendAuth.Req());
            assertTrue(server.requests().isEmpty());
        }
    }

    @Test
    public void orderIsPaidThroughWeChat() throws Exception {
        startWithWeChat();
        try (GameServer server = new GameServer()) {
            JSONObject order = reply(2, () -> order(server, 6));
            assertEquals(0, order.getInt("code"));
            // The prepay_id from the server becomes the PayReq's prepayId, with MCH_ID as the
            // partner, and a paid reply gives code 0 for sdkcmd 3.
            asked(server, 0, "price=6", "goods_number=3", "account=a1", "body=gold");
            String prepay = new JSONObject(order.getString("retjson")).getString("prepay_id");
            PayReq pay = received(new PayReq());
            assertEquals(prepay, pay.prepayId);
            assertEquals(GameServer.MCH_ID, pay.partnerId);
            assertEquals(0, code(3, () -> assertTrue(WeChatApp.replyToPay(prepay, true).isFinishing())));
        }
    }

    @Test // LEGACY: NATIVE's decodeFile needs --add-opens java.base/java.io
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void linkIsSharedToTheTimelineAndTheReplyReported() throws Exception {
        startWithWeChat();
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "share.png");
        Files.write(png.toPath(), Base64.getDecoder().decode(PNG));
        // shareType 0 with shareScene 1 shares a web page to the timeline, and imgType 1 reads the
        // thumbnail from the file at picPath.
        wx(4, "{'shareType':0,'shareScene':1,'link':'https://game.example/s','title':'t','imgType':1,'picPath':'" + png + "'}");
        SendMessageToWX.Req share = received(new SendMessageToWX.Req()); // share works on a worker thread
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, share.scene);
        assertEquals("https://game.example/s", ((WXWebpageObject) share.message.mediaObject).webpageUrl);
        assertNotNull(share.message.thumbData);
        assertEquals(0, code(4, () -> WeChatApp.reply(new SendMessageToWX.Resp())));
    }

    @Test // WeChat's reply too: WXEntryActivity logs its extMsg
    public void miniProgramIsOpenedAndItsReplyLogged() throws Exception {
        startWithWeChat();
        wx(9, "{'appId':'gh_123','path':'pages/index'}"); // no extraData: not opened
        wx(9, "{'appId':'gh_123','path':'pages/index','extraData':'room=7'}");
        // The first command lacks extraData, so exactly one launch is seen. Its arguments are the
        // weichat app id from the plug-in list, the mini program id, the path, 0 and the extra
        // data.
        assertEquals(Collections.singletonList("launchWXMiniprogram [wx0123456789abcdef, gh_123, pages/index, 0, room=7]"),
                WeChatApp.queries().stream().filter(q -> q.startsWith("launchWXMiniprogram")).collect(Collectors.toList()));
        WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp();
        resp.extMsg = "back from the mini program";
        assertTrue(WeChatApp.reply(resp).isFinishing());
        assertTrue(ShadowLog.getLogsForTag("WEICHATSdk").stream().anyMatch(l -> resp.extMsg.equals(l.msg)));
    }

    @Test
    public void shareToWxSharesTheScriptsImage() throws Exception {
        startWithWeChat();
        // type 1 with session 0 sends the data URL's image as a WXImageObject to a chat rather
        // than to the timeline.
        script("shareToWx", "{\"type\":1,\"session\":0,\"img_base64\":\"data:image/png;base64," + PNG + "\"}");
        SendMessageToWX.Req share = received(new SendMessageToWX.Req());
        assertEquals(SendMessageToWX.Req.WXSceneSession, share.scene);
        assertTrue(share.message.mediaObject instanceof WXImageObject);
        assertEquals(0, code(4, () -> WeChatApp.reply(new SendMessageToWX.Resp())));
    }

    @Test
    public void startPaymentWxPayAsksWeChatToPay() throws Exception {
        startWithWeChat();
        script("startPayment", "{\"type\":\"wxPay\",\"prepayId\":\"wx20161027200939552\"}");
        PayReq pay = received(new PayReq());
        assertEquals("wx20161027200939552", pay.prepayId);
        assertEquals("YOUR_MCH_ID", pay.partnerId); // LSGame's merchant id
        // The expected sign is built here as the fields sorted by name in key=value pairs joined
        // with &, with package fixed to Sign=WXPay and the API key appended. It is then compared
        // as an MD5 padded to 32 uppercase hex digits.
        String signed = "appid=" + pay.appId + "&noncestr=" + pay.nonceStr + "&package=Sign=WXPay&partnerid=" + pay.partnerId
                + "&prepayid=" + pay.prepayId + "&timestamp=" + pay.timeStamp + "&key=YOUR_API_KEY";
        assertEquals(String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(signed.getBytes()))), pay.sign);
        assertEquals(0, code(3, () -> WeChatApp.replyToPay(pay.prepayId, true)));
    }

    @Test
    public void loginRefusedInWeChatIsReported() throws Exception {
        startWithWeChat();
        try (GameServer server = new GameServer()) {
            // Each pair gives WeChat's error code and the code the script gets: a cancel becomes
            // -2 and a denial -1, and neither reaches the server.
            for (int[] c : new int[][] {{ErrCode.ERR_USER_CANCEL, -2}, {ErrCode.ERR_AUTH_DENIED, -1}}) {
                login(server, "/login?");
                SendAuth.Resp auth = new SendAuth.Resp();
                auth.errCode = c[0];
                assertEquals(c[1], code(1, () -> WeChatApp.reply(auth)));
            }
            assertEquals("授权失败！", getTextOfLatestToast());
            assertTrue(server.requests().isEmpty());
        }
    }

    @Test
    public void loginServerFailuresAreReported() throws Exception {
        prefs().edit().putString("refresh_token", "rt_old").commit();
        startWithWeChat();
        try (GameServer server = new GameServer()) {
            // A 404 gives -1 and a network toast but keeps the token. A reply the server marks as
            // failed gives -1 with its message in retmsg and clears the token, even though that
            // request carried rt_old.
            assertEquals(-1, code(1, () -> login(server, "/files/none?"))); // 404
            assertEquals("登录失败，请检查您的网络！", getTextOfLatestToast());
            assertEquals("rt_old", token());
            JSONObject r = reply(1, () -> login(server, "/wxorder?")); // answers code 1, "no price"
            assertEquals(-1, r.getInt("code"));
            assertEquals("no price", r.getString("retmsg"));
            assertEquals("", token());
            asked(server, 1, "refresh_token=rt_old");
        }
    }

    @Test
    public void refusedOrderAndUnpaidPaymentAreReported() throws Exception {
        startWithWeChat();
        try (GameServer server = new GameServer()) {
            // Paying with no order only shows the order-failed toast. An order at price 0 gets the
            // server's message added to that toast and sends no pay request. An unpaid reply gives
            // -1 for sdkcmd 3.
            wx(3, "{}"); // no order yet
            assertEquals("创建订单失败！", getTextOfLatestToast());
            assertEquals(-1, code(2, () -> order(server, 0)));
            assertEquals("创建订单失败！no price", getTextOfLatestToast());
            assertNull(WeChatApp.nextRequest());
            JSONObject order = new JSONObject(reply(2, () -> order(server, 6)).getString("retjson"));
            assertEquals(-1, code(3, () -> WeChatApp.replyToPay(order.getString("prepay_id"), false)));
        }
    }

    @Test
    public void shareWithoutLinkTextOrImageIsRefused() throws Exception {
        startWithWeChat();
        // Types 0, 2, 3 and 4 with no other fields get the parameter-error toast. Type 1 with a
        // missing file, with data that is not an image, or with a cut-short image gets the
        // image-error toast.
        String[][] cases = {{"0", "参数错误！"}, {"2", "参数错误！"}, {"3", "参数错误！"}, {"4", "参数错误！"},
                {"1,'imgType':1,'picPath':'none.png'", "分享图片异常！"},
                {"1,'imgType':3,'picPath':'data:image/png;base64,AAAA'", "分享图片异常！"},
                {"1,'imgType':3,'picPath':'data:image/png;base64,iVBORw0KG'", "分享图片异常！"}}; // cut short
        for (String[] c : cases) {
            // Each case waits for one more toast than before, since the share works on a worker
            // thread, and the case's type is the assertion message.
            int toasts = shownToastCount();
            wx(4, "{'shareType':" + c[0] + "}");
            await(() -> shownToastCount() > toasts);
            assertEquals(c[0], c[1], getTextOfLatestToast());
        }
        // No case ever reaches WeChat.
        assertNull(WeChatApp.nextRequest());
    }
}
