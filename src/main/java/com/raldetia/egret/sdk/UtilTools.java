/*
 * Static helpers that the game shell and its SDK plug-ins call for package and device facts, local
 * key-value storage, request encoding and MD5 signing, background HTTP GETs and update downloads.
 * Methods without a Context parameter reach the application through SDKManager, so SDKManager must
 * hold its application before they run. Results meant for the game script leave through
 * SDKManager, either straight to the engine's external interface or through callTsCommon. Share
 * and prepay requests look up the plug-in registered under WeiChatSDK.SDK_NAME and return quietly
 * when it is absent. APK and resource updates only compute a target path and hand the download to
 * Download.
 */
package com.raldetia.egret.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.raldetia.egret.EgretSDK;
import com.raldetia.egret.sdk.bjd.BatteryInfo;
import com.raldetia.egret.sdk.bjd.SDKBean;
import com.raldetia.egret.sdk.bjd.SDKManager;
import com.raldetia.egret.sdk.bjd.SDKSup;
import com.raldetia.sdk.weixin.WeiChatSDK;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers shared by the shell and the SDK plug-ins. Calls without a Context use the
 * application set on SDKManager.
 */
public class UtilTools {
    private static final String TAG = "UtilTools";

    public static boolean isLoadLuaAccData = false;
    public static boolean initAudioFocus = false;

    /**
     * Created on first use and then reused, so abandonAudioFocus receives the same listener object
     * that the earlier request registered; AudioManager identifies the request to drop by that
     * listener.
     */
    private static AudioManager.OnAudioFocusChangeListener audioFocusListener = null;

    private static Context getAppContext() {
        return SDKManager.getInstance().getMainApplication();
    }

    // 请求（true）或释放（false）音乐音频焦点
    public static void requestAudioFocus(boolean request) {
        AudioManager am = (AudioManager) getAppContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioFocusListener == null) {
            audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    Log.d("AudioFocus", "onAudioFocusChange " + focusChange);
                }
            };
        }
        if (request) {
            // Asks for lasting focus on the music stream; the listener above only logs focus
            // changes.
            am.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        } else {
            am.abandonAudioFocus(audioFocusListener);
        }
    }

    // 本地键值存储（默认 SharedPreferences）
    public static String loadKeyValueData(String key, String def) {
        // Load and save both use the application's default SharedPreferences, so these keys share
        // one file with anything else that uses that store.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getAppContext());
        return sp.getString(key, def);
    }

    public static void saveKeyValueData(String key, String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
        editor.putString(key, value);
        // apply updates the in-memory map at once and writes the file in the background, so a
        // loadKeyValueData right after this already sees the new value.
        editor.apply();
    }

    /**
     * 0 is the privacy policy, 1 the user agreement; any other type gives "".
     */
    public static String getPolicyUrl(int nType) {
        switch (nType) {
            case 0:
                return "https://cdn.gamehall.example/h5game/hall/policy/privacy.html";
            case 1:
                return "https://cdn.gamehall.example/h5game/hall/policy/agreement.html";
            default:
                return "";
        }
    }

    public static String getDiskCacheDir(Context context) {
        return context.getCacheDir().getPath();
    }

    public static String getDiskFileDir(Context context) {
        return context.getFilesDir().getPath();
    }

    // 渠道名（UMENG_CHANNEL）
    public static String getChannelName() {
        return getChannelName(getAppContext());
    }

    /**
     * Returns "" when the manifest sets no UMENG_CHANNEL meta-data, through getMetaData's
     * fallback.
     */
    public static String getChannelName(Context context) {
        return getMetaData("UMENG_CHANNEL", context);
    }

    /**
     * An application meta-data value as text, "" when there is none.
     */
    public static String getMetaData(String name, Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the application declares no meta-data at all; a name that is
            // not declared also falls through to "".
            if (appInfo.metaData != null) {
                Object value = appInfo.metaData.get(name);
                if (value != null) {
                    // Android stores a numeric meta-data value as a number type rather than a
                    // String, so String.valueOf is used instead of a cast; e.g. 556 comes back as
                    // "556".
                    return String.valueOf(value);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static int getVersionBuild() {
        return getVersionBuild(getAppContext());
    }

    public static int getVersionBuild(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // The integer build number; 0 comes back only when the package lookup throws.
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static String getVersionBuildName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    // MSA 获取的设备号优先，否则 ANDROID_ID
    public static String getIMEI(Context context) {
        // TextUtils.isEmpty treats null and "" alike, so either one falls back to ANDROID_ID.
        String msaId = SDKManager.getInstance().MSAIMEI;
        if (!TextUtils.isEmpty(msaId)) {
            return msaId;
        }
        return getDeviceId(context);
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getMacAddress(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm.getConnectionInfo().getMacAddress();
    }

    // 电量百分比
    public static int getBatteryPow() {
        // Reads the value cached by the BatteryInfo receiver, which stays 0 until that receiver
        // has handled a battery broadcast.
        return BatteryInfo.batteryLevel;
    }

    // 是否安装了微信
    public static boolean isWeixinAvailable() {
        try {
            // Only the presence of the package is tested: getPackageInfo throws
            // NameNotFoundException when it is not installed, and that becomes false.
            getAppContext().getPackageManager().getPackageInfo("com.tencent.mm", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * "k=v&k=v" with URL-encoded (UTF-8) values and no leading "?". A null value is sent empty.
     */
    public static String mapToUrlGetPar(HashMap<String, String> params) {
        StringBuilder sb = new StringBuilder();
        // Pairs come out in HashMap iteration order, which is neither insertion order nor key
        // order, so this string's order can differ from the one getSortSign signs.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // A null value is sent as an empty value, so {a=null} gives a=.
            String value = entry.getValue() == null ? "" : entry.getValue();
            try {
                // Only values are encoded and keys go in as given; URLEncoder turns a space into +
                // and & into %26, e.g. {q=a b&c} gives q=a+b%26c. If encoding throws, the raw
                // value is appended.
                value = URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            sb.append(entry.getKey()).append('=').append(value);
        }
        return sb.toString();
    }

    /**
     * MD5 (lower-case hex) of "k=v&k=v" over the key-sorted params, raw values.
     */
    public static String getSortSign(HashMap<String, String> params) {
        List<String> keys = new ArrayList<>(params.keySet());
        // Keys sort by String.compareTo, so upper-case letters come before lower-case ones; e.g.
        // {b=2, a=1, C=3} is signed as C=3&a=1&b=2.
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // Values are appended raw, not URL-encoded, and a null value is appended as the text
            // null.
            sb.append(key).append('=').append(params.get(key));
        }
        try {
            return encodeMD5MessageDigest(sb.toString().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }

    // MD5，小写十六进制
    public static String encodeMD5MessageDigest(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // b & 0xff maps the signed byte into 0..255, so a byte of -1 prints as ff; %02x
                // pads 10 to 0a. The 16-byte digest therefore gives 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Receives the outcome of sendHttpRequestBack on the main thread: success gets the whole body,
     * failed gets the HTTP status or -1.
     */
    public interface HttpResponseCallback {
        void success(byte[] data);

        void failed(int code);
    }

    /**
     * GET on a new thread. 200 gives success(body), another status failed(status), no answer
     * failed(-1). Callbacks run on the main thread.
     */
    public static void sendHttpRequestBack(Context context, final String url, final HttpResponseCallback callback) {
        // The handler is bound to the main looper rather than to the caller's thread, so callbacks
        // reach the main thread even when the request starts on another thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                int code;
                byte[] body = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("GET");
                    // Only a 200 body is read; any other status keeps its code and leaves body
                    // null.
                    code = conn.getResponseCode();
                    if (code == HttpURLConnection.HTTP_OK) {
                        InputStream is = conn.getInputStream();
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        int n;
                        while ((n = is.read(buffer)) != -1) {
                            bos.write(buffer, 0, n);
                        }
                        is.close();
                        body = bos.toByteArray();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception, including one thrown while reading a 200 body, replaces the
                    // code with -1, so success is only ever called with a fully read body.
                    code = -1;
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }

                // Copied into final locals because the posted anonymous Runnable can only capture
                // final values.
                final int retCode = code;
                final byte[] data = body;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (retCode == HttpURLConnection.HTTP_OK) {
                            callback.success(data);
                        } else {
                            callback.failed(retCode);
                        }
                    }
                });
            }
        }).start();
    }

    // 通过微信插件分享
    public static void wxShare(int type, int session, String url, String title, String desc, String base64) {
        SDKSup sup = SDKManager.getInstance().getSDKObj(WeiChatSDK.SDK_NAME);
        // With no plug-in registered under WeiChatSDK.SDK_NAME, the share is dropped and nothing
        // is reported back.
        if (sup == null) {
            return;
        }
        // The share is carried in a fresh SDKBean: type, scene, link, title and text are set, and
        // the base64 image is passed in as the picture path.
        SDKBean bean = new SDKBean();
        bean.setShareType(type);
        bean.setShareScene(session);
        bean.setLink(url);
        bean.setTitle(title);
        bean.setContents(desc);
        bean.setPicPath(base64);
        bean.setImgType(3);
        bean.setSdkname(WeiChatSDK.SDK_NAME);
        bean.setSdkcmd(SDKManager.SDKCOMND_TYPE_SHARE);
        sup.exeSDKFun(SDKManager.SDKCOMND_TYPE_SHARE, bean);
    }

    // 微信支付（服务端已下单的 prepayId）
    public static void wxPay(String prepayId) {
        SDKSup sup = SDKManager.getInstance().getSDKObj(WeiChatSDK.SDK_NAME);
        if (sup == null) {
            return;
        }
        ((WeiChatSDK) sup).payPrepayId(prepayId);
    }

    // 下载新安装包，完成后由 Download 调起安装
    public static void updateAPK(String url, int n) {
        // The file name inside the app's files directory depends on n, e.g. n = 3 saves to
        // <files>/update3.apk, so different n values keep separate files.
        new Download().downloadGameRes(url, getDiskFileDir(getAppContext()) + "/update" + n + ".apk");
    }

    // 调起系统安装器（在主线程启动）
    public static void installAPK(final String path) {
        final Context context = getAppContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // getUriForFile needs a FileProvider declared with the authority
                // <package>.fileprovider whose paths cover this file; without one it throws
                // IllegalArgumentException on the main thread.
                Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path));
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                // The read grant lets the installer open the content URI; NEW_TASK is needed
                // because the activity is started from the application context, not from an
                // activity.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
    }

    // 下载资源 zip 到游戏的预加载目录，由 Download 解压
    public static void updateRes(String resindex) {
        String fileName = resindex;
        // Strips any query and then keeps the text after the last slash: a/b/res.zip?v=3 gives
        // res.zip. A name with no slash is kept whole, because lastIndexOf returns -1 and the
        // substring then starts at 0.
        int q = fileName.indexOf('?');
        if (q >= 0) {
            fileName = fileName.substring(0, q);
        }
        fileName = fileName.substring(fileName.lastIndexOf('/') + 1);

        // The zip goes under PRELOAD_PATH, in the folder that Download.getFileDirByUrl derives
        // from the game URL, which is the tree that cleanUpdatePath empties.
        new Download().downloadGameRes(resindex,
                Const.PRELOAD_PATH + Download.getFileDirByUrl(EgretSDK.GAME_URL) + fileName);
    }

    // 下载进度通知引擎
    public static void downloadCallBack(String url, int code, int percent) throws JSONException {
        // The script receives a JSON text with code and percent on the updatePackProgress
        // interface, e.g. {"code":0,"percent":40}.
        JSONObject js = new JSONObject();
        js.put("code", code);
        js.put("percent", percent);
        SDKManager.getInstance().nativeAndroid.callExternalInterface(
                Const.EXT_INTERFACE.updatePackProgress.toString(), js.toString());
    }

    // 清除更新目录下的内容（保留目录本身）
    public static void cleanUpdatePath() {
        // Empties PRELOAD_PATH but keeps the directory itself, so later downloads can write into
        // it again.
        deleteContents(new File(Const.PRELOAD_PATH));
    }

    private static void deleteContents(File dir) {
        File[] files = dir.listFiles();
        // listFiles returns null when the path is missing or is not a directory.
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                // Children are removed before their parent because File.delete fails on a
                // directory that is not empty.
                deleteContents(f);
            }
            f.delete();
        }
    }

    // 读取旧版 cocos2d-x Lua 客户端保存的账号数据并交给脚本
    public static void loadLuaAccData() {
        SharedPreferences sp = getAppContext().getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
        Map<String, ?> all = sp.getAll();
        // When the old preferences file is absent or empty, nothing is sent and the script gets no
        // account message.
        if (all.isEmpty()) {
            return;
        }
        // Each stored entry becomes one JSON key, e.g. account=lua01 gives {"account":"lua01"},
        // which goes to the script with the load-account command.
        JSONObject json = new JSONObject(all);
        SDKManager.getInstance().callTsCommon(json.toString(), SDKManager.SDKCOMND_TYPE_LOADACC);
    }
}
