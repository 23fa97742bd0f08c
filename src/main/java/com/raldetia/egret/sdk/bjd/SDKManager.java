/*
 * Routes JSON commands from the Egret script side to registered SDK handlers and returns their
 * results through the native bridge. One lazily created instance holds the main activity, the
 * bridge and a name-keyed map of handlers. sendSDKComnd picks a handler by the command's
 * "sdkname", or broadcasts event messages to all handlers. Activity lifecycle callbacks are
 * forwarded to every handler, and results go back as a "sendSdkCmd" call. The bridge field must be
 * assigned before pause, resume or any callback is used, and setMainActivity must be called before
 * the exit dialog is shown.
 */
package com.raldetia.egret.sdk.bjd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.raldetia.egret.EgretSDK;
import com.raldetia.egret.sdk.tools.JSONHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.json.JSONException;
import org.json.JSONObject;

public class SDKManager {
    public static final String TAG = "SDKManager";

    /**
     * These command numbers are shared with the script side. The value in "sdkcmd" selects the
     * action, and each handler decides which of these numbers it serves.
     */
    public static final int SDKCOMND_TYPE_LOGIN = 1;
    public static final int SDKCOMND_TYPE_CREATEORDER = 2;
    public static final int SDKCOMND_TYPE_PAY = 3;
    public static final int SDKCOMND_TYPE_SHARE = 4;
    public static final int SDKCOMND_TYPE_PUSH = 5;
    public static final int SDKCOMND_TYPE_SWITCHACCOUNT = 6;
    public static final int SDKCOMND_TYPE_LOCATION = 7;
    public static final int SDKCOMND_TYPE_MOBAD = 8;
    public static final int SDKCOMND_TYPE_MINIPROGRAM = 9;
    public static final int SDKCOMND_TYPE_KEYDOWN = 10;
    public static final int SDKCOMND_TYPE_EVENTMSG = 11;
    public static final int SDKCOMND_TYPE_WEBVIEW = 12;
    public static final int SDKCOMND_TYPE_MSGPUSH = 13;
    public static final int SDKCOMND_TYPE_EXITGAME = 14;
    public static final int SDKCOMND_TYPE_LOADACC = 15;
    public static final int SDKCOMND_TYPE_LOGIN_TOKEN = 16;
    public static final int SDKCOMND_TYPE_CHANGE_INDEX = 17;
    public static final int SDKCOMND_TYPE_PLAY_VIDEO= 18;
    public static final int SDKCOMND_TYPE_CLOSE_VIDEO = 19;
    public static final int SDKCOMND_TYPE_WIN_WEBVIEW = 20;
    public static final int SDKCOMND_TYPE_WIN_WEBVIEW_CLOSE = 21;
    public static final int SDKCOMND_TYPE_PICKIMAGE = 22;
    public static final int SDKCOMND_TYPE_SDKLIST = 26;
    public static final int SDKCOMND_TYPE_LOGIN_QRCODE = 27;

    public static final int REQUESTCODE_SCREENSHOT = 10001;


    /**
     * The Egret bridge, used for callbacks to the script and by activityOnResume and
     * activityOnPause. It is public and has no setter here, so the host assigns it directly.
     */
    public EgretNativeAndroid nativeAndroid;

    private static SDKManager instance = null;
    private Application mainApplication = null;
    private Activity mainActivity = null;
    public HashMap<String, String> sdkPars_  = new HashMap<>();
    /**
     * Keys are handler names. Registration never replaces an existing key, so the first handler
     * under a name keeps it.
     */
    private HashMap<String, SDKSup> sdks_map = null;
    private String gameid = "";

    public boolean boInitMSA = true;
    public String MSAIMEI = "";
    public String startData = "";

    // 手机电量接收者
    private BatteryInfo batteryInfo = null;

    private ExitGameListener m_exitGameListener = null;

    private SDKManager() {
        sdks_map = new HashMap<>(3);
    }

    public static SDKManager getInstance() {
        if (instance == null) {
            instance = new SDKManager();
        }
        return instance;
    }

    public String getGameid() {
        return gameid;
    }

    public void setGameid(String gameid) {
        this.gameid = gameid;
    }

    public Application getMainApplication() {
        return mainApplication;
    }

    public void setMainApplication(Application mainApplication) {
        this.mainApplication = mainApplication;
    }

    /**
     * Only the first activity is kept. Later calls, even with another activity, change nothing, so
     * the battery receiver is registered and EgretSDK is initialised only once.
     */
    public void setMainActivity(Activity _activity) {
        Log.e(TAG, "！！！setMainActivity");
        if (this.mainActivity == null) {
            this.mainActivity = _activity;

            //获取手机电量
            registerReceivers();

            EgretSDK.getInstance().init();

            Log.e(TAG, "！！！setMainActivity,get");

        }
    }

    public Activity getMainActivity() {
        return mainActivity;
    }

    public void setStartUpData(String values) {
        Log.e(TAG, "启动参数");
        Log.d(TAG, values);
        this.startData = values;
    }

    /**
     * Parses the command and fills a bean from the "data" object, or from the whole command when
     * there is none, then stamps it with the command number. With "sdkname", the named handler
     * runs it. Without it, event messages go to every handler, exit requests go to the listener or
     * the confirmation dialog, and any other command is ignored. Malformed JSON or a missing or
     * non-integer "sdkcmd" is printed and the command dropped. For example,
     * {"sdkcmd":21,"sdkname":"WINDOWWEBVIEW"} reaches the window web view handler, which closes
     * its window.
     */
    public void sendSDKComnd(final String _json) {
        try {
            JSONObject cmdjson =  new JSONObject(_json);
            int sdkcmd = cmdjson.getInt("sdkcmd");
            SDKBean sdkBean = null;
            if(cmdjson.has("data")) {
                sdkBean = JSONHelper.parseObjectWithJo((JSONObject) cmdjson.get("data"), SDKBean.class);
            } else {
                sdkBean = JSONHelper.parseObjectWithJo(cmdjson, SDKBean.class);
            }

            // A null parse result still yields an empty bean, so handlers always receive a
            // non-null bean.
            if (sdkBean == null) {
                sdkBean = new SDKBean();
            }
            sdkBean.setSdkcmd(sdkcmd);
            // The bean keeps the command's "data" object, which handlers read with getCmdJson for
            // keys outside the bean's fields.
            sdkBean.setCmdJson(cmdjson);

            if(cmdjson.has("sdkname")) {
                String sdkKey = cmdjson.getString("sdkname");
                sdkBean.setSdkname(sdkKey);

                SDKSup sup = sdks_map.get(sdkKey);
                if (sup != null) {
                    sup.exeSDKFun(sdkcmd, sdkBean);
                } else {
                    Log.e(TAG, "SDKManager exeSDKCommand not find sdkKey:" + sdkKey);
                }
            }else {
                if (sdkcmd == SDKCOMND_TYPE_EVENTMSG) {
                    //循环调用
                    for (Map.Entry<String, SDKSup> entry : sdks_map.entrySet()) {
                        SDKSup sup = entry.getValue();
                        sup.exeSDKFun(sdkcmd, sdkBean);
                    }
                } else if (sdkcmd == SDKCOMND_TYPE_EXITGAME) {
                    if(null != m_exitGameListener) {
                        m_exitGameListener.onExitGame();
                    } else {
                        exitGameDialog();
                    }
                    Log.d(TAG, "退出游戏");
            }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the handler's own name as the key. A null name or a name already taken returns false
     * and leaves the map unchanged.
     */
    public boolean regSDK(SDKSup sup) {
        String sdkKey = sup.getSdkName();
        if(sdkKey == null) {
            Log.e(TAG, "SDKManager Error sdk name is null");
            return false;
        }

        if(sdks_map.containsKey(sdkKey)) {
            Log.v(TAG, "regSDK Error " + sdkKey + " is Have!!!!");
            return false;
        }

        sup.setSdkName(sdkKey);

        sdks_map.put(sdkKey, sup);

        return true;
    }

    /**
     * Registers under the given key and overwrites the handler's own name with it, so later
     * lookups and the SDK list use this key. When the key is taken, it returns false without
     * renaming the handler.
     */
    public boolean regSDK(String sdkKey, SDKSup sup) {
        if(sdks_map.containsKey(sdkKey)) {
            Log.v(TAG, "regSDK Error " + sdkKey + " is Have!!!!");
            return false;
        }

        sup.setSdkName(sdkKey);

        sdks_map.put(sdkKey, sup);

        return true;
    }

    /**
     * Initialisation runs only when registration succeeds, so a duplicate handler is neither
     * stored nor initialised.
     */
    public boolean regAndInitSDK(SDKSup sup, String ... args) {
        if(regSDK(sup)) {
            initSDK(sup, args);
            return true;
        }
        return false;
    }

    public boolean regAndInitSDK(String sdkKey, SDKSup sup, String ... args) {
        if(regSDK(sdkKey, sup)) {
            initSDK(sup, args);
            return true;
        }
        return false;
    }

    /**
     * Skipped when the handler is already initialised. With two or more arguments, the first is
     * the app ID and the second the key. Every argument, including these two, is also copied into
     * m_argPar. The handler's initSDK result is stored, so a false result leaves it marked
     * uninitialised. For example, ("a1", "k", "extra") sets appid "a1", key "k" and m_argPar [a1,
     * k, extra].
     */
    private void initSDK(SDKSup sup, String ... args) {
        if(sup.bisInit) {
            // 初始化完成
            return;
        }

        if(args != null) {
            if(args.length >= 2) {
                sup.setAppid(args[0]);
                sup.setKey(args[1]);
            }

            sup.m_argPar = new ArrayList<String>();
            Collections.addAll(sup.m_argPar, args);
        }

        sup.bisInit = sup.initSDK();
    }

    public SDKSup getSDKObj(String sdkKey ) {
        if (!sdks_map.containsKey(sdkKey)) {
            return null;
        }
        return sdks_map.get(sdkKey);
    }

    /**
     * Ends the process at once with status 0, without running any handler's destroy hook.
     */
    public void exitGame() {
        System.exit(0);
    }

    //退出游戏二次确认弹窗
    public void exitGameDialog() {
        // Needs the main activity set by setMainActivity. Confirming ends the process through
        // exitGame, and cancelling only closes the dialog.
        AlertDialog.Builder builder = new  AlertDialog.Builder( getInstance().getMainActivity() );
        builder.setTitle("确定结束游戏吗？");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                getInstance().exitGame();
            }
        });
        builder.setNegativeButton("取消",  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    public static boolean onExitGame() {
        return false;
    }

    public void activityOnStop() {
        for (Map.Entry<String, SDKSup> entry : sdks_map.entrySet()) {
            SDKSup sup = entry.getValue();
            sup.activityOnStop();
        }
    }
    public void activityOnBackPressed() {
        for (Map.Entry<String, SDKSup> entry : sdks_map.entrySet()) {
            SDKSup sup = entry.getValue();
            sup.activityOnBackPressed();
        }
    }
    public void activityOnRestart() {
        for (Map.Entry<String, SDKSup> entry : sdks_map.entrySet()) {
            SDKSup sup = entry.getValue();
            sup.activityOnRestart();
        }
    }
    public void activityOnNewIntent(Intent intent) {
        for (Map.Entry<String, SDKSup> entry : sdks_map.entrySet()) {
            SDKSup sup = entry.getValue();
            sup.activityOnNewIntent(intent);
        }
    }
    /**
     * The bridge resumes before the handlers here and pauses before them below. Both throw a
     * NullPointerException if nativeAndroid was never assigned.
     */
    public void activityOnResume() {
        getInstance().nativeAndroid.resume();
        for (Map.Entry<String, SDKSup> entry : sdks_map.entrySet()) {
            SDKSup sup = entry.getValue();
            sup.activityOnResume();
        }
    }
    public void activityOnPause() {
        getInstance().nativeAndroid.pause();
        for (Map.Entry<String, SDKSup> entry : sdks_map.entrySet()) {
            SDKSup sup = entry.getValue();
            sup.activityOnPause();
        }
    }
    public void activityOnStart() {
        for (Map.Entry<String, SDKSup> entry : sdks_map.entrySet()) {
            SDKSup sup = entry.getValue();
            sup.activityOnStart();
        }
    }
    /**
     * Handlers are destroyed first. Then the battery receiver registered in setMainActivity is
     * unregistered from the same activity and cleared, so a second call does not unregister it
     * twice.
     */
    public void activityOnDestroy() {
        for (Map.Entry<String, SDKSup> entry : sdks_map.entrySet()) {
            SDKSup sup = entry.getValue();
            sup.activityOnDestroy();
        }
        if(batteryInfo != null) {
            mainActivity.unregisterReceiver(batteryInfo);
            batteryInfo = null;
        }
    }
    public void activityOnCreate() {
        for (Map.Entry<String, SDKSup> entry : sdks_map.entrySet()) {
            SDKSup sup = entry.getValue();
            sup.activityOnCreate();
        }

    }

    public void activityOnActivityResult(int requestCode, int resultCode, Intent data) {
        for (Map.Entry<String, SDKSup> entry : sdks_map.entrySet()) {
            SDKSup sup = entry.getValue();
            sup.activityOnActivityResult(requestCode, resultCode, data);
        }

    }

    public void activityOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (Map.Entry<String, SDKSup> entry : sdks_map.entrySet()) {
            SDKSup sup = entry.getValue();
            sup.activityOnRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * A null JSON or message becomes "", so the script always gets both keys as strings. The three
     * wrappers below set the result code: 0 for success, -1 for failure and -2 for cancel. For
     * example, callBackFailed(3, "PAYSDK", null, "timeout") sends
     * {"code":-1,"sdkcmd":3,"sdkname":"PAYSDK","retjson":"","retmsg":"timeout"}.
     */
    private void callBack_ts(int _code, int _type, String _sdkname, String _json, String _msg) {
        if (_json  == null) {
            _json = "";
        }
        if (_msg == null) {
            _msg = "";
        }

        JSONObject t = new JSONObject();
        try {
            t.put("code", _code);
            t.put("sdkcmd", _type);
            t.put("sdkname", _sdkname);
            t.put("retjson", _json);
            t.put("retmsg", _msg);
            nativeAndroid.callExternalInterface("sendSdkCmd", t.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void callBackSuccess(int _type, String _sdkname, String _json, String _msg) {
        callBack_ts(0, _type, _sdkname, _json, _msg);
    }

    public void callBackFailed(int _type, String _sdkname, String _json, String _msg) {
        callBack_ts(-1, _type, _sdkname, _json, _msg);
    }

    public void callBackCancel(int _type, String _sdkname, String _json, String _msg) {
        callBack_ts(-2, _type, _sdkname, _json, _msg);
    }

    /**
     * Forces the pay command and routes by the bean's sdkname, so the caller must set that name.
     * An unknown or null name is only logged.
     */
    public void doPayCmd(SDKBean bean) {
        bean.setSdkcmd(SDKCOMND_TYPE_PAY);
        String sdkKey = bean.getSdkname();

        SDKSup sup = sdks_map.get(sdkKey);
        if (sup != null) {
            sup.exeSDKFun(bean.getSdkcmd(), bean);
        } else {
            Log.e(TAG, "SDKManager exeSDKCommand not find sdkKey:" + sdkKey);
        }
    }

    /**
     * Sends only the command number and result text, with no code or handler name.
     */
    public void callTsCommon(String _json, int _type) {
        JSONObject t = new JSONObject();
        try {
            t.put("sdkcmd", _type);
            t.put("retjson", _json);
            nativeAndroid.callExternalInterface("sendSdkCmd", t.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * With a listener set, an exit command without sdkname calls the listener instead of showing
     * the confirmation dialog. Passing null restores the dialog.
     */
    public void setExitGameListener(ExitGameListener _listener) {
        this.m_exitGameListener = _listener;
    }

    // 注册接收者
    private void registerReceivers()
    {
        // Sticky battery-change broadcasts go to BatteryInfo for as long as the main activity
        // holds the registration.
        batteryInfo = new BatteryInfo();
        IntentFilter mBatteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        mainActivity.registerReceiver(batteryInfo, mBatteryFilter);

    }


    /**
     * Reports every registered handler to the script as one JSON object keyed by handler name,
     * each entry holding its app ID. A null or empty app ID is written as the text "null". For
     * example, one handler "WINDOWWEBVIEW" without an app ID gives
     * {"WINDOWWEBVIEW":{"appid":"null"}}, sent with command 26. An empty map sends nothing.
     */
    public void reportSDKList(){
        Set<Map.Entry<String, SDKSup>> entries = sdks_map.entrySet();
        if(sdks_map==null || sdks_map.size()==0) {
            return;
        }
        JSONObject mRootJO = new JSONObject();

        for(Map.Entry<String, SDKSup> entry:entries){
            String type = entry.getValue().getSdkName();
            JSONObject mJO = new JSONObject();
            try {
                String appId = entry.getValue().getAppid();
                if(appId == null) {
                    appId = "null";
                } else{
                    if(appId.equals("")){
                        appId = "null";
                    }
                }
                mJO.put("appid", appId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                mRootJO.put(type, mJO);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.d(TAG,type);
        }

        if(mRootJO.length()>0){
            callTsCommon(mRootJO.toString(), SDKCOMND_TYPE_SDKLIST);
        }
    }

    public static interface ExitGameListener {
        void onExitGame();
    }
}
