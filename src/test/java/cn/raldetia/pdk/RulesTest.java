/*
 * Checks the rules under the larger flows. It covers how JSONHelper fills an SDKBean from JSON,
 * how UtilTools builds a query string and a sorted MD5 sign, how SDKManager routes commands to
 * registered plug-ins, and how Download names the preload folder for a URL.
 */
package cn.raldetia.pdk;

import static org.junit.Assert.*;

import com.raldetia.egret.sdk.Download;
import com.raldetia.egret.sdk.UtilTools;
import com.raldetia.egret.sdk.bjd.SDKBean;
import com.raldetia.egret.sdk.bjd.SDKManager;
import com.raldetia.egret.sdk.tools.JSONHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/** The rules that the jobs rest on: beans from JSON, request parameters, plug-in routing, paths. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @After
    public void endProcess() throws Exception {
        GameHost.endProcess();
    }

    @Test
    public void beanTakesOnlyTheKeysThatFitItsFields() throws Exception {
        // Only keys whose value fits a field are copied. price and toolname land, chrid given as
        // the string "7" leaves the int at 0, cmdJson keeps its object and other is dropped, while
        // shareType, absent here, reads 1. Parsing into Integer gives null.
        SDKBean bean = JSONHelper.parseObjectWithJo(new JSONObject(
                "{\"price\":6,\"toolname\":\"gold\",\"chrid\":\"7\",\"cmdJson\":{\"k\":1},\"other\":2}"), SDKBean.class);
        assertEquals(6, bean.price);
        assertEquals("gold", bean.toolname);
        assertEquals(0, bean.chrid);
        assertEquals(1, bean.cmdJson.getInt("k"));
        assertEquals(1, bean.shareType);
        assertNull(JSONHelper.parseObjectWithJo(new JSONObject(), Integer.class));
    }

    @Test
    public void requestParametersAndSigns() {
        HashMap<String, String> params = new HashMap<>();
        params.put("b", "x y&z");
        params.put("a", "1");
        // No leading ?, and the values are form-encoded: a space becomes + and & becomes %26.
        String query = UtilTools.mapToUrlGetPar(params);
        assertFalse(query.startsWith("?"));
        assertTrue(query.contains("b=x+y%26z"));
        assertTrue(query.contains("a=1"));
        // The sign is the MD5 of the pairs sorted by key and joined with &, using raw values:
        // a=1&b=x y&z.
        assertEquals(UtilTools.encodeMD5MessageDigest("a=1&b=x y&z".getBytes(StandardCharsets.UTF_8)),
                UtilTools.getSortSign(params));
        // The digest comes out as 32 lowercase hex digits.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", UtilTools.encodeMD5MessageDigest("abc".getBytes()));
    }

    @Test
    public void firstPluginOfANameStaysAndCommandsWithoutDataReadTheEnvelope() {
        GameHost.startGame();
        ScriptCallsTest.Probe first = new ScriptCallsTest.Probe();
        ScriptCallsTest.Probe second = new ScriptCallsTest.Probe();
        // A second plug-in under the same name is refused, and the first one keeps its app id and
        // key.
        assertTrue(SDKManager.getInstance().regAndInitSDK(first, "app1", "key1"));
        assertFalse(SDKManager.getInstance().regAndInitSDK(second, "app2", "key2"));
        assertEquals("app1", SDKManager.getInstance().getSDKObj("probe").getAppid());
        assertEquals("key1", first.getKey());

        // Only the first message reaches the plug-in. With no data object, its bean is filled from
        // the envelope itself: price 5 becomes money and cmdJson stays null. The message without
        // sdkcmd and the text that is not JSON are dropped.
        GameHost.sendToNative("{\"sdkcmd\":2,\"sdkname\":\"probe\",\"price\":5}");
        GameHost.sendToNative("{\"sdkname\":\"probe\",\"price\":5}");
        GameHost.sendToNative("not json");
        assertEquals(1, first.beans.size());
        assertEquals(5, first.beans.get(0).getMoney());
        assertNull(first.beans.get(0).getCmdJson());
        assertTrue(second.beans.isEmpty());
    }

    @Test
    public void preloadFolderOfAGameUrl() {
        // The scheme stays, :// becomes /, the colon before the port becomes #0A, and the file
        // name is dropped, leaving a trailing /.
        assertEquals("https/cdn.x.example#0A8080/h5/", Download.getFileDirByUrl("https://cdn.x.example:8080/h5/index.html"));
    }
}
