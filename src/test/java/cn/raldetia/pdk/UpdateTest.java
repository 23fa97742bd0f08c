/*
 * Runs the script's updatePack and cleanUpdatePath against a local GameServer. A pack is
 * downloaded to update1.apk and handed to the installer through the file provider. A res archive
 * is unzipped into the game's preload folder and then deleted. Failures must never be reported as
 * done. Progress is read from updatePackProgress messages; code 2 at percent 100 marks completion,
 * which awaitDone waits for.
 */
package cn.raldetia.pdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.raldetia.egret.EgretSDK;
import com.raldetia.egret.sdk.Const;
import com.raldetia.egret.sdk.Download;

import host.GameServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipInputStream;

/** updatePack and cleanUpdatePath. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void endProcess() throws Exception {
        GameHost.endProcess();
    }

    private static List<String> progress() {
        // The payloads of the progress messages in send order, with the name and its space
        // stripped.
        return GameHost.engine().sentToScript().stream().filter(m -> m.startsWith("updatePackProgress "))
                .map(m -> m.substring("updatePackProgress ".length())).collect(Collectors.toList());
    }

    private static void awaitDone() throws Exception {
        // After the completion payload, GameHost.idle runs before any check reads its effects.
        GameHost.await(() -> progress().contains("{\"code\":2,\"percent\":100}"));
        GameHost.idle();
    }

    private static void updatePack(String kind, String key, String url) throws Exception {
        // Builds the argument {kind:{key:url}}, for instance {"res":{"resindex":url}}.
        GameHost.script("updatePack", new JSONObject().put(kind, new JSONObject().put(key, url)).toString());
    }

    /** Waits for the server's first request and for the download thread to end. */
    private static void joinDownload(GameServer server) throws Exception {
        GameHost.await(() -> !server.requests().isEmpty());
        // A thread counts as a download thread if any frame's class name starts with Download's,
        // which also matches its nested classes. Each such thread is joined for up to 10 seconds,
        // and break ends the scan of its stack.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement f : t.getStackTrace()) {
                if (f.getClassName().startsWith(Download.class.getName())) {
                    t.join(10000);
                    break;
                }
            }
        }
        GameHost.idle();
    }

    private static File gameDir() {
        // The preload folder for the game's URL, named by the getFileDirByUrl rule that RulesTest
        // checks.
        return new File(Const.PRELOAD_PATH + Download.getFileDirByUrl(EgretSDK.GAME_URL));
    }

    @Test
    public void packIsDownloadedAndInstalled() throws Exception {
        GameHost.startGame();
        try (GameServer server = new GameServer()) {
            updatePack("pack", "downUrl", server.url("/files/update.apk"));
            awaitDone();
            // The first payload must have code 1, and that payload doubles as the failure message.
            assertTrue(progress().get(0), progress().get(0).startsWith("{\"code\":1,"));
            Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            File apk = new File(app.getFilesDir(), "update1.apk");
            // The install intent views update1.apk from the files folder through the app's
            // fileprovider URI and grants read permission. The file is a real archive whose first
            // entry is AndroidManifest.xml.
            assertEquals("content://" + app.getPackageName() + ".fileprovider/files/" + apk.getName(), install.getDataString());
            assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(apk))) {
                assertEquals("AndroidManifest.xml", zip.getNextEntry().getName());
            }
        }
    }

    @Test
    public void resIsUnzippedIntoThePreloadFolder() throws Exception {
        GameHost.startGame();
        try (GameServer server = new GameServer()) {
            updatePack("res", "resindex", server.url("/files/res.zip?v=2"));
            awaitDone();
            for (Map.Entry<String, String> file : GameServer.RES_FILES.entrySet()) {
                // Each file in RES_FILES lands in the game folder with its content, the archive is
                // removed and nothing is installed.
                assertEquals(file.getValue(), Files.readString(new File(gameDir(), file.getKey()).toPath()));
            }
            assertFalse(new File(gameDir(), "res.zip").exists());
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        }
    }

    @Test
    public void onlyTheFirstUpdatePackIsActedOn() throws Exception {
        GameHost.startGame();
        try (GameServer server = new GameServer()) {
            // Text that is not JSON is answered with code 1 at 100 percent, and {} with code 2. A
            // valid pack sent after them makes no request within half a second and adds no
            // progress.
            GameHost.script("updatePack", "not json");
            assertEquals(List.of("{\"code\":1,\"percent\":100}"), progress());
            GameHost.script("updatePack", "{}");
            assertEquals("{\"code\":2,\"percent\":100}", progress().get(1));
            updatePack("pack", "downUrl", server.url("/files/update.apk"));
            Thread.sleep(500);
            GameHost.idle();
            assertEquals(List.of(), server.requests());
            assertEquals(2, progress().size());
        }
    }

    @Test
    public void refusedDownloadIsNotDoneNorInstalled() throws Exception {
        GameHost.startGame();
        try (GameServer server = new GameServer()) {
            updatePack("pack", "downUrl", server.url("/files/missing.apk"));
            // The file is requested but refused, so nothing is sent, installed or left behind;
            // joinDownload stands in for awaitDone because no completion comes.
            joinDownload(server);
            assertEquals(List.of(), progress());
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            assertFalse(new File(app.getFilesDir(), "update1.apk").exists());
        }
    }

    @Test
    public void brokenArchiveIsNotReportedDone() throws Exception {
        GameHost.startGame();
        try (GameServer server = new GameServer()) {
            updatePack("res", "resindex", server.url("/files/cut.zip"));
            joinDownload(server);
            // A truncated archive must not produce the completion payload; the whole list serves
            // as the failure message.
            assertFalse(progress().toString(), progress().contains("{\"code\":2,\"percent\":100}"));
        }
    }

    @Test
    public void resNamedWithSeveralDotsIsUnzipped() throws Exception {
        GameHost.startGame();
        try (GameServer server = new GameServer()) {
            // A name with several dots is still unzipped and then deleted.
            updatePack("res", "resindex", server.url("/files/res.v2.zip"));
            awaitDone();
            assertTrue(new File(gameDir(), "index.js").exists());
            assertFalse(new File(gameDir(), "res.v2.zip").exists());
        }
    }

    @Test
    public void resNamedWithoutADotIsKeptAndReportedDone() throws Exception {
        GameHost.startGame();
        try (GameServer server = new GameServer()) {
            // A name without a dot is not unzipped: it stays in the game folder, and completion is
            // still reported.
            updatePack("res", "resindex", server.url("/files/res"));
            awaitDone();
            assertTrue(new File(gameDir(), "res").exists());
        }
    }

    @Test
    public void cleanUpdatePathRemovesTheUpdate() throws Exception {
        GameHost.startGame();
        try (GameServer server = new GameServer()) {
            updatePack("res", "resindex", server.url("/files/res.zip"));
            awaitDone();
            assertTrue(new File(gameDir(), "index.js").exists());
            GameHost.script("cleanUpdatePath", "");
            // The preload root itself remains, but it holds no entries.
            assertArrayEquals(new String[0], new File(Const.PRELOAD_PATH).list());
        }
    }
}
