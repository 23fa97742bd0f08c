/*
 * Robolectric tests that start the game through GameHost, send the zfb plug-in a create-order
 * command aimed at a local GameServer, and then read what the engine passed to the script. A
 * priced order must produce a create-order reply with code 0, then a payment reply with code -1.
 * Refused, unanswered and non-JSON orders must each produce exactly one failing create-order reply
 * and no payment reply. The after-test hook resets the singletons so each test builds its own
 * SDKManager.
 */
package cn.raldetia.pdk;

import static org.junit.Assert.*;

import host.GameServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The zfb plug-in's create order, and startPayment aliPay. */
@RunWith(RobolectricTestRunner.class)
public class AlipayTest {
    @After
    public void endProcess() throws Exception {
        GameHost.endProcess();
    }

    /**
     * Builds the sendToNative message {"sdkcmd":2,"sdkname":"zfb","data":{...}}; only a priced
     * order carries price=6, and the server refuses an order without it.
     */
    private static String order(String url, boolean priced) throws Exception {
        JSONObject data = new JSONObject().put("createorderurl", url)
                .put("goods_number", 3).put("account", "a1").put("toolname", "gold");
        return new JSONObject().put("sdkcmd", 2).put("sdkname", "zfb")
                .put("data", priced ? data.put("price", 6) : data).toString();
    }

    /**
     * Counts create-order replies by text, so it matches only where sdkcmd is followed by another
     * key in the serialized reply.
     */
    private static long orderReplies() {
        return GameHost.engine().sentToScript().stream().filter(m -> m.contains("\"sdkcmd\":2,")).count();
    }

    /** PayTask answers 5000 or 4000 here (NOTES.md), a failure reported with its status. */
    private static void assertPayFailed() throws Exception {
        GameHost.await(() -> GameHost.engine().sentToScript().stream().anyMatch(m -> m.contains("\"sdkcmd\":3,")));
        JSONObject pay = GameHost.lastReply(3);
        assertEquals(-1, pay.getInt("code"));
        assertEquals("zfb", pay.getString("sdkname"));
        assertTrue(pay.getString("retmsg"), pay.getString("retmsg").matches("支付失败:(5000|4000)"));
    }

    @Test
    public void zfbOrderStartsAlipay() throws Exception {
        GameHost.startGame();
        try (GameServer server = new GameServer()) {
            GameHost.sendToNative(order(server.url("/aliorder?"), true));
            assertPayFailed();
            // The first request the server saw must carry every expected parameter in any
            // position; goodsname comes from toolname, and game_id matches the game id that
            // applicationStart checks.
            String request = server.requests().get(0);
            for (String par : new String[] {"price=6", "goods_number=3", "account=a1", "goodsname=gold", "game_id=2102"}) {
                assertTrue(request, request.matches("/aliorder\\?(.*&)?" + par + "(&.*)?"));
            }
            JSONObject created = GameHost.lastReply(2);
            assertEquals(0, created.getInt("code"));
            // total_amount in the returned orderInfo repeats the price that was sent.
            assertTrue(new JSONObject(created.getString("retjson")).getString("orderInfo").contains("total_amount=6"));
        }
    }

    @Test
    public void failedOrdersAreReportedOnceAndNotPaid() throws Exception {
        GameHost.startGame();
        try (GameServer server = new GameServer()) {
            // refused (code 1), not answered (404), answered but not JSON
            String[][] cases = {{"/aliorder?", "no price"}, {"/none?", ""}, {"/files/res.zip?", "PK"}};
            for (int i = 0; i < cases.length; i++) {
                // After case i, exactly i + 1 create-order replies must exist; the equality check
                // afterwards shows that no case replied twice.
                long n = i + 1;
                GameHost.sendToNative(order(server.url(cases[i][0]), false));
                GameHost.await(() -> orderReplies() >= n);
                JSONObject failed = GameHost.lastReply(2);
                assertEquals(-1, failed.getInt("code"));
                assertEquals("zfb", failed.getString("sdkname"));
                assertTrue(failed.getString("retjson"), failed.getString("retjson").contains(cases[i][1]));
                assertEquals(n, orderReplies());
            }
            // None of the failed orders may reach payment.
            assertNull(GameHost.lastReply(3));
        }
    }

    @Test
    public void startPaymentAliPayStartsAlipay() throws Exception {
        GameHost.startGame();
        // Passes orderInfo directly, so payment starts without any create-order round trip, as the
        // null reply below confirms.
        GameHost.script("startPayment", "{\"type\":\"aliPay\",\"orderInfo\":\"app_id=2102&out_trade_no=42&total_amount=6\"}");
        assertPayFailed();
        assertNull(GameHost.lastReply(2));
    }
}
