/*
 * Downloads a file from a URL on a background thread, reports whole-percent progress and
 * completion through UtilTools.downloadCallBack, then unpacks a zip beside the downloaded file or
 * hands an apk to UtilTools.installAPK. The constructor first makes sure a preload directory
 * exists, built from Const.PRELOAD_PATH plus a path that getFileDirByUrl derives from
 * EgretSDK.GAME_URL. downloadGameRes removes any old target file on the calling thread. The worker
 * then streams the response into that file and closes the streams. Only after a 200 response and a
 * clean close does it pick the next step by the suffix parseSuffix reads from the target name.
 */
package com.raldetia.egret.sdk;

import android.Manifest;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.raldetia.egret.EgretSDK;

import org.json.JSONException;

public class Download {

    private static String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Matches any string holding a '?', since both \S* runs may be empty; parseSuffix uses it only
     * to decide whether to strip a query part.
     */
    final Pattern pattern = Pattern.compile("\\S*[?]\\S*");

    private String gameUrl = "";

    public Download() {
        preloadGameDir();
    }

    /**
     * Creates the directory, with parents, only if it is not there yet; an existing directory is
     * left as is.
     */
    private void preloadGameDir() {
        gameUrl = EgretSDK.GAME_URL;
        String preloadDirPath = Const.PRELOAD_PATH + getFileDirByUrl(gameUrl);

        File dir = new File(preloadDirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Returns at once and does the work on a new thread, so progress and completion arrive later
     * through UtilTools.downloadCallBack, keyed by fileUrl. tempZipFileName is the local target
     * path, and its suffix decides what happens after the download.
     */
    public void downloadGameRes(final String fileUrl, final String tempZipFileName) {
        Log.d("download ","downloadGameRes  fileUrl "  + fileUrl  + " tempZipFileName "+ tempZipFileName);
        File tempZipFile = new File(tempZipFileName);
        if (tempZipFile.exists()) {
            Log.e("download ","exists");

            boolean deleted = tempZipFile.delete();
            if (!deleted) {
                System.out.println("Failed to delete the file: " + tempZipFileName);
            }
        }

        Runnable down = new Runnable() {
            @Override
            public void run() {
                boolean finished = true;
                File file = new File(tempZipFileName);

                HttpURLConnection conn = null;
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    int fileSize;
                    URL url = new URL(fileUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    // This is -1 when the server sends no length; the ratio below is then
                    // negative, so no progress callback fires before completion.
                    fileSize = conn.getContentLength();
                    int rc = conn.getResponseCode();
                    // a non-200 response is no download: nothing is unzipped or installed
                    finished = rc == HttpURLConnection.HTTP_OK;
                    if (finished) {
                        is = conn.getInputStream();
                        // Opened in append mode, so bytes go after anything still in the file; the
                        // delete before the thread starts exists to begin from an empty file.
                        fos = new FileOutputStream(file, true);
                        int count;
                        int newPercent;
                        byte buffer[] = new byte[4096];
                        int numReadSoFar = 0;
                        int percent = 0;
                        while ((count = is.read(buffer)) != -1) {
                            fos.write(buffer, 0, count);
                            numReadSoFar += count;
                            double pct = ((double) numReadSoFar / fileSize) * 100.0;
                            newPercent = (int) Math.floor(pct);
                            // Progress is sent as code 1 only when the whole percent rises. For
                            // example, 4096 of 100000 bytes gives 4.096, floored to 4 and sent; a
                            // later total of 8192 gives 8.192, sent as 8.
                            if (newPercent > percent) {
                                percent = newPercent;
                                try {
                                    Log.d("download", "run: loading " + percent + "--" + newPercent);
                                    UtilTools.downloadCallBack(fileUrl, 1, newPercent);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    finished = false;
                } finally {

                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            return;
                        }
                    }

                    try {
                        if (is != null)
                            is.close();
                        if (conn != null)
                            conn.disconnect();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return;
                    }
                }

                // Code 2 with 100 marks completion and is sent for any suffix, but for a zip only
                // after unzip succeeded.
                if (finished) {
                    Log.d("download ","download finish-----");
                    String fileType = parseSuffix(tempZipFileName);
                    if (fileType.equals("zip")) {
                        // a broken archive is no finished update: no completion is reported
                        if (!unzip(file)) {
                            return;
                        }
                    }else if(fileType.equals("apk")) {
                        UtilTools.installAPK(tempZipFileName);
                    }
                    try {
                        UtilTools.downloadCallBack(fileUrl, 2, 100);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        Thread downThread = new Thread(down);
        downThread.start();
    }

    /**
     * Extracts each entry into the directory that holds the archive, then deletes the archive. The
     * first failing entry or read error returns false and keeps the archive, leaving already
     * extracted files in place.
     */
    private boolean unzip(File file) {
        Log.d("download ","unzip: start-----");
        String parentDirPath = file.getParent() + "/";
        try (FileInputStream fis = new FileInputStream(file.getAbsolutePath());
             ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                try {

                    int count;
                    byte[] buffer = new byte[4096];
                    String entryName = entry.getName();
                    // Canonical paths resolve '..', so an entry like '../x' falls outside the
                    // prefix; the appended separator also stops a sibling such as 'dir2' from
                    // matching 'dir'.
                    File entryFile = new File(parentDirPath + entryName);
                    // entries resolving outside the target directory are skipped
                    if (!entryFile.getCanonicalPath().startsWith(
                            new File(parentDirPath).getCanonicalPath() + File.separator)) {
                        continue;
                    }
                    if (entryName.endsWith("/")) {
                        entryFile.mkdirs();
                        continue;
                    } else {
                        File parentDir = new File(entryFile.getParent());
                        if (!parentDir.exists()) {
                            parentDir.mkdirs();
                        }
                    }

                    try (FileOutputStream fos = new FileOutputStream(entryFile);
                         BufferedOutputStream bos = new BufferedOutputStream(fos, 4096)) {
                        // zis.read returns -1 at the end of the current entry, not the archive, so
                        // this loop copies exactly one entry.
                        while ((count = zis.read(buffer, 0, 4096)) != -1) {
                            bos.write(buffer, 0, count);
                        }
                        bos.flush();
                    }
                    Log.d("download ","unzip: finish-----");
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        file.delete();
        return true;
    }

    public static String getFileDirByUrl(String url) {
        String endUrl = url.substring(0, url.lastIndexOf('/') + 1);
        endUrl = endUrl.replaceFirst("://", "/");
        return endUrl.replace(":", "#0A");
    }


    /**
     * Takes the text after the last '.' of the last '/' segment, first dropping a query part when
     * a '?' is present. For example, 'p/a.zip?v=2' gives 'a.zip', then 'zip'. A segment without
     * '.' is returned whole, because lastIndexOf gives -1 and the substring starts at 0.
     */
    private String parseSuffix(String url) {
        Matcher matcher = pattern.matcher(url);
        String[] urls = url.split("/");
        String urlTemp = urls[urls.length - 1];
        String suffix = "";
        if (matcher.find()) {
            urlTemp = urlTemp.split("\\?")[0];
            suffix = urlTemp.substring(urlTemp.lastIndexOf('.') + 1);
        } else {
            suffix = urlTemp.substring(urlTemp.lastIndexOf('.') + 1);
        }
        return suffix;
    }
}
