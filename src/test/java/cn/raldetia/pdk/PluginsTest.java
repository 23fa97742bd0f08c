/*
 * Checks three plug-ins that the script drives with sdkcmd messages. VIDEOVIEW and WINDOWWEBVIEW
 * each open a layer at a given place over the engine's root layout and close it again, while
 * PICKIMAGE starts the system picker and sends the chosen image's bytes back to the script in
 * Base64. layerAt holds the placement checks that both layer tests share.
 */
package cn.raldetia.pdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.raldetia.egret.sdk.bjd.X5WebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

/** The video, web window and image pick plug-ins. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    /**
     * Placement fields spliced into both open commands; layerAt expects exactly these numbers
     * back.
     */
    private static final String PLACE = "\"x\":10,\"y\":20,\"width\":300,\"height\":200";

    @After
    public void endProcess() throws Exception {
        GameHost.endProcess();
    }

    /**
     * Takes the root's first child as the layer and checks that x and y became its left and top
     * margins and that width and height became its size, all unchanged (10, 20, 300, 200). It
     * returns the layer so the caller can fetch the plug-in's view inside it.
     */
    private static RelativeLayout layerAt(FrameLayout root) {
        RelativeLayout layer = (RelativeLayout) root.getChildAt(0);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layer.getLayoutParams();
        assertEquals(10, params.leftMargin);
        assertEquals(20, params.topMargin);
        assertEquals(300, params.width);
        assertEquals(200, params.height);
        return layer;
    }

    @Test
    public void videoPlaysInALayerOverTheGame() {
        GameHost.startGame();
        FrameLayout root = GameHost.engine().getRootFrameLayout();
        // sdkcmd 18 opens the layer and starts playing the URL at once; sdkcmd 19 removes the
        // whole layer, so the root is left with no children.
        GameHost.sendToNative("{\"sdkcmd\":18,\"sdkname\":\"VIDEOVIEW\",\"data\":"
                + "{\"url\":\"https://cdn.gamehall.example/a.mp4\"," + PLACE + "}}");
        VideoView video = (VideoView) layerAt(root).getChildAt(0);
        assertEquals("https://cdn.gamehall.example/a.mp4", shadowOf(video).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        GameHost.sendToNative("{\"sdkcmd\":19,\"sdkname\":\"VIDEOVIEW\"}");
        assertEquals(0, root.getChildCount());
    }

    @Test
    public void webWindowOpensAndCloses() {
        GameHost.startGame();
        FrameLayout root = GameHost.engine().getRootFrameLayout();
        // The web window follows the same pattern, with sdkcmd 20 to open and 21 to close, and the
        // view in the layer is an X5WebView holding the URL.
        GameHost.sendToNative("{\"sdkcmd\":20,\"sdkname\":\"WINDOWWEBVIEW\",\"data\":"
                + "{\"url\":\"https://cdn.gamehall.example/rank.html\"," + PLACE + "}}");
        X5WebView web = (X5WebView) layerAt(root).getChildAt(0);
        assertEquals("https://cdn.gamehall.example/rank.html", web.getUrl());
        GameHost.sendToNative("{\"sdkcmd\":21,\"sdkname\":\"WINDOWWEBVIEW\"}");
        assertEquals(0, root.getChildCount());
    }

    @Test
    public void pickedImageGoesToTheScriptInBase64() throws Exception {
        Activity game = GameHost.startGame().get();
        // sdkcmd 22 starts an ACTION_PICK for images for result, and the test later answers that
        // same intent as the picker would.
        GameHost.sendToNative("{\"sdkcmd\":22,\"sdkname\":\"PICKIMAGE\"}");
        Intent pick = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());

        // the gallery holds one image
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "7.png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // The row is inserted and its stream registered with the shadow resolver, so reading the
        // returned URI yields these seven bytes; they reach the script in a sendToJS message with
        // cmd selectImage, as Base64 in fileContents.
        Uri image = game.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        shadowOf(game.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(bytes));
        shadowOf(game).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        JSONObject selected = new JSONObject(GameHost.lastSent("sendToJS"));
        assertEquals("selectImage", selected.getString("cmd"));
        assertArrayEquals(bytes, Base64.decode(selected.getString("fileContents"), Base64.DEFAULT));

        // a picker that gives a file: no provider row to log its path from
        File file = new File(game.getCacheDir(), "8.png");
        Files.write(file.toPath(), new byte[] {9, 8});
        shadowOf(game).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        selected = new JSONObject(GameHost.lastSent("sendToJS"));
        // The bytes 9 and 8 encode as CQg=, and trim drops any line break that the encoder
        // appends.
        assertEquals("CQg=", selected.getString("fileContents").trim());
    }
}
