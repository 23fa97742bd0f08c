/*
 * Hosts the Egret native runtime for the game and bridges messages between its JavaScript side and
 * Android. getInstance lazily creates one shared instance whose constructor builds
 * EgretNativeAndroid on SDKManager's main activity and publishes it through SDKManager. init is
 * called next: it sets paths and engine options, loads the game page, makes the engine layout the
 * activity content, registers the JS-callable interfaces and shows a splash image. When the engine
 * reports the running state, the splash is removed and setOption pushes device and launch data to
 * JS. The other callbacks hand sharing, payment, URL opening and update requests to UtilTools and
 * SDKManager.
 */
package com.raldetia.egret;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.raldetia.egret.sdk.Const;
import com.raldetia.egret.sdk.UtilTools;
import com.raldetia.egret.sdk.bjd.BjdVideoView;
import com.raldetia.egret.sdk.bjd.PickImage;
import com.raldetia.egret.sdk.bjd.SDKBean;
import com.raldetia.egret.sdk.bjd.SDKManager;
import com.raldetia.egret.sdk.bjd.WindowWebView;
import com.raldetia.sdk.alipay.AlipaySDK;

import org.cocos2dx.lib.WebActivity;
import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONException;
import org.json.JSONObject;

public class EgretSDK {
    /**
     * Game entry page passed to the engine's initialize call in init.
     */
    public static final String GAME_URL = "https://cdn.gamehall.example/h5game/hall/miniGame/index.html";
    private static EgretSDK instance;
    private final String TAG = "EgretSDK";
    private EgretNativeAndroid nativeAndroid = null;
    private ImageView launchScreenImageView = null;
    public FrameLayout rootLayout = null;
    /**
     * Builds the engine wrapper on the main activity SDKManager holds at the first getInstance
     * call, and stores it in SDKManager.nativeAndroid so other code shares the same engine.
     */
    private EgretSDK() {
        Activity activity=SDKManager.getInstance().getMainActivity();
        nativeAndroid = new EgretNativeAndroid(activity);

        SDKManager.getInstance().nativeAndroid=nativeAndroid;
    }

    public static EgretSDK getInstance() {
        // Created on the first call only; every later call returns the same instance and engine.
        if (instance == null) {
            instance = new EgretSDK();
        }
        return instance;
    }


    public void init() {

        // Cache and preload directories are kept in Const and copied into the engine config below;
        // the preload one is a preload folder under the app's disk file directory.
        Const.CACHE_PATH= UtilTools.getDiskCacheDir(SDKManager.getInstance().getMainActivity());
        Const.PRELOAD_PATH=UtilTools.getDiskFileDir(SDKManager.getInstance().getMainActivity()) +"/preload/";

        nativeAndroid.config.showFPS = false;
        nativeAndroid.config.fpsLogTime = 30;
        nativeAndroid.config.disableNativeRender = false;
        nativeAndroid.config.clearCache = false;
        nativeAndroid.config.loadingTimeout=0; //0永不会触发任何超时逻辑，将会一直加载。
        nativeAndroid.config.immersiveMode = true;
        nativeAndroid.config.useCutout = true;
        nativeAndroid.config.preloadPath= Const.PRELOAD_PATH;
        nativeAndroid.config.cachePath=Const.CACHE_PATH;
        // If the engine fails to start with GAME_URL, a toast is shown and init returns before the
        // content view, callbacks, splash and SDK components are set up.
        if (!nativeAndroid.initialize(GAME_URL)) {
            Toast.makeText(SDKManager.getInstance().getMainActivity(), "Initialize native failed.", Toast.LENGTH_LONG).show();
            Log.d(TAG,"---- nativeAndroid: initialize ");
            return;
        }

        // The engine's root layout becomes the activity content and is kept in rootLayout, which
        // the splash is added to and removed from, so this has to come before showLoadingView.
        SDKManager.getInstance().getMainActivity().setContentView(nativeAndroid.getRootFrameLayout());
        rootLayout = nativeAndroid.getRootFrameLayout();
        setExternalInterfaces();
        // The splash sits on top of the engine view until the @onState callback sees the running
        // state.
        showLoadingView();
        //注册支持的三方控件到Engret
        SDKManager.getInstance().regAndInitSDK(new BjdVideoView());
        SDKManager.getInstance().regAndInitSDK(new WindowWebView());
        SDKManager.getInstance().regAndInitSDK(new PickImage());
    }

    //显示加载画面
    public void showLoadingView() {
        // A new splash is made only when none is shown, so repeated calls do not stack images; it
        // fills the layout, and FIT_XY stretches the image without keeping its aspect ratio.
        if (launchScreenImageView == null) {
            launchScreenImageView = new ImageView(SDKManager.getInstance().getMainActivity());
            Resources resources= SDKManager.getInstance().getMainActivity().getResources();
            launchScreenImageView.setImageDrawable(resources.getDrawable(R.drawable.splash_bjd));
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            launchScreenImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            rootLayout.addView(launchScreenImageView, layoutParams);
        }
    }

    //隐藏加载画面
    public void hideLoadingView() {
        if (launchScreenImageView != null) {
            rootLayout.removeView(launchScreenImageView);
            Drawable drawable = launchScreenImageView.getDrawable();
            launchScreenImageView.setImageDrawable(null);
            // Detaching the drawable's callback and clearing the field drop the references to the
            // removed view; the null field also lets showLoadingView create a fresh splash later.
            drawable.setCallback(null);
            launchScreenImageView = null;
        }
    }

    /**
     * doUpdatePack acts only while this is 0 and raises it first, so only the first update request
     * of this instance is handled.
     */
    public int up_num =0; //控制更新代码走多次
    /**
     * Sends device, build and window details to JS through the setOption interface; deviceCode,
     * imei and mac all carry the same getIMEI value.
     */
    private  void setOption() throws JSONException {
        JSONObject opts = new JSONObject();
        opts.put("channel", UtilTools.getChannelName());
        opts.put("buildVer", String.valueOf(UtilTools.getVersionBuild()));
        opts.put("buildVerName", UtilTools.getVersionBuildName(SDKManager.getInstance().getMainApplication()));
        opts.put("deviceCode", UtilTools.getIMEI(SDKManager.getInstance().getMainApplication()));
        opts.put("imei", UtilTools.getIMEI(SDKManager.getInstance().getMainApplication()));
        opts.put("mac", UtilTools.getIMEI(SDKManager.getInstance().getMainApplication()));
        opts.put("platform", "android");
        opts.put("support_float_video", true);

        // The size is the decor view's current size in pixels; before the first layout pass both
        // values read 0.
        View rv=SDKManager.getInstance().getMainActivity().getWindow().getDecorView();
        int rect_w=rv.getWidth();
        int rect_h=rv.getHeight();
        opts.put("windowWidth",rect_w);
        opts.put("windowHeight",rect_h);

        opts.put("support_chooseImg", true); //是否支持选择图片
        // startData is sent once and then cleared, so later setOption calls leave it out; it must
        // be non-null here because equals is called on it.
        if (!SDKManager.getInstance().startData.equals("")) {
            opts.put("startdata",SDKManager.getInstance().startData);
            SDKManager.getInstance().startData="";
        }
        opts.put("batterylevel",UtilTools.getBatteryPow());

        Log.e(TAG, "start setOption: " + opts.toString());
        nativeAndroid.callExternalInterface(Const.EXT_INTERFACE.setOption.toString(), opts.toString());
    }


    //处理引擎发送的事件。通知主测执行指定方法。
    private void setExternalInterfaces() {

        // sendToNative is the general command channel. A message with an sdkcmd key is forwarded
        // whole to SDKManager and takes precedence over cmd. Otherwise only the cmd values
        // exitGame and batteryinfo are handled, and any other value, or unparsable JSON, is
        // ignored.
        nativeAndroid.setExternalInterface("sendToNative", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.d(TAG, "Get message: " + message);
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(message);
                    if (jsonObject.has("sdkcmd") ) {//sdk命令，转交给sdk处理
                        SDKManager.getInstance().sendSDKComnd(message);
                    } else if (jsonObject.has("cmd") ) {
                        Log.d(TAG, "cmd:" + jsonObject.get("cmd"));
                        String cmd= jsonObject.getString("cmd");
                        if (cmd.equals("exitGame")) {
                            // Finishing the activity and then exiting ends the whole process, not
                            // just this screen.
                            SDKManager.getInstance().getMainActivity().finish();
                            System.exit(0);
                        } else if (cmd.equals("batteryinfo")) {
                            // Replies through sendToJS with the level as a string, so a level of
                            // 80 is sent as {"cmd":"batteryinfo","level":"80"}.
                            int level=UtilTools.getBatteryPow();
                            JSONObject js = new JSONObject();
                            js.put("cmd", "batteryinfo");
                            js.put("level",""+level);
                            nativeAndroid.callExternalInterface("sendToJS", js.toString());
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        nativeAndroid.setExternalInterface("@onState", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.e(TAG, "Get @onState: " + message);
                // The message must equal this exact text; with extra spaces or fields the splash
                // stays and setOption is not sent.
                if(message.equals("{\"state\":\"running\"}")){//游戏开始运行时隐藏加载画面
                    try {
                        hideLoadingView();
                        setOption(); //收到js状态running时，告诉js设置选项
                        // Lua account data loads only when isLoadLuaAccData is set, as
                        // GameApplication does at startup, and only after the options are sent.
                        if(UtilTools.isLoadLuaAccData){
                            UtilTools.loadLuaAccData();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Engine errors and JS errors are only logged; nothing is reported back or retried.
        nativeAndroid.setExternalInterface("@onError", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.e(TAG, "Get @onError: " + message);
            }
        });
        nativeAndroid.setExternalInterface("@onJSError", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.e(TAG, "Get @onJSError: " + message);
            }
        });


        Log.e(TAG, "setExternalInterfaces: startLogin");
        // startLogin and startGetLocation are registered so JS calls to them are accepted, but
        // here they only log.
        nativeAndroid.setExternalInterface(Const.EXT_INTERFACE.startLogin.toString(), new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.e(TAG, "Get @startLogin: " + message);
            }
        });


        Log.e(TAG, "setExternalInterfaces: startGetLocation");
        nativeAndroid.setExternalInterface(Const.EXT_INTERFACE.startGetLocation.toString(), new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.e(TAG, "Get @startGetLocation: ");
            }
        });

        Log.e(TAG, "setExternalInterfaces: cleanUpdatePath");
        nativeAndroid.setExternalInterface(Const.EXT_INTERFACE.cleanUpdatePath.toString(), new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.e(TAG, "Get @cleanUpdatePath: ");
                UtilTools.cleanUpdatePath(); //清除更新路径
            }
        });

        Log.e(TAG, "setExternalInterfaces: shareToWx");
        nativeAndroid.setExternalInterface(Const.EXT_INTERFACE.shareToWx.toString(), new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.d(TAG, "Get @shareToWx: " + message);

                // Missing keys keep these defaults; if parsing fails partway, the fields read
                // before the failure keep their values and wxShare is still called.
                int shareType = 0;
                int session = 0;
                String url = "";
                String title ="";
                String desc ="";
                String base64="";
                JSONObject object;
                try {
                    object = new JSONObject(message);
                    if (object.has("type")) shareType = object.getInt("type"); //分享类型
                    if (object.has("session")) session = object.getInt("session"); //分享场景
                    if (object.has("call_url")) url = object.getString("call_url");//分享的链接地址
                    if (object.has("title")) title = object.getString("title"); //分享标题
                    if (object.has("des")) desc = object.getString("des"); //分享描述
                    if (object.has("img_base64")) base64 = object.getString("img_base64"); //分享图片

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                UtilTools.wxShare(shareType,session,url,title,desc,base64);
            }
        });

        Log.e(TAG, "setExternalInterfaces: startPayment");
        nativeAndroid.setExternalInterface(Const.EXT_INTERFACE.startPayment.toString(), new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.d(TAG, "Get @startPayment: " + message);
                JSONObject object;
                try {
                    object = new JSONObject(message);
                    // type picks the payment path: wxPay passes prepayId to UtilTools.wxPay,
                    // aliPay wraps orderInfo in an SDKBean named for Alipay and hands it to
                    // SDKManager, and any other type does nothing. A missing key throws, and the
                    // request is dropped.
                    String payType = object.getString("type");
                    if (payType.equals("wxPay")) {
                        String prepayId = object.getString("prepayId");
                        UtilTools.wxPay(prepayId);
                    } else if(payType.equals("aliPay")){
                        String orderinfo = object.getString("orderInfo");
                        SDKBean bean = new SDKBean();
                        bean.setSdkname(AlipaySDK.SDK_NAME);
                        bean.setOrderInfo(orderinfo);
                        SDKManager.getInstance().doPayCmd(bean);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        Log.e(TAG, "setExternalInterfaces: openUrl");
        nativeAndroid.setExternalInterface(Const.EXT_INTERFACE.openUrl.toString(), new INativePlayer.INativeInterface() {
            @Override
            public void callback(String url) {//启用浏览器打开url
                Log.d(TAG, "Get @openUrl: " + url);
                openUrl(url);
            }
        });

        nativeAndroid.setExternalInterface(Const.EXT_INTERFACE.openWebView.toString(), new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {//启用系统webview打开url
                Log.d(TAG, "Get @openUrl: " + message);
                openWebView(message);
            }
        });

        nativeAndroid.setExternalInterface(Const.EXT_INTERFACE.updatePack.toString(), new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.e(TAG, "Get @updatePack: " + message);
                JSONObject object;
                try {
                    object = new JSONObject(message);
                    doUpdatePack(object);
                } catch (JSONException e) {
                    // Malformed JSON is answered on updatePackProgress with code 1 and percent
                    // 100.
                    nativeAndroid.callExternalInterface(Const.EXT_INTERFACE.updatePackProgress.toString(), "{\"code\":1,\"percent\":100}");
                    e.printStackTrace();
                }
            }
        });

    }


    /**
     * A pack entry starts an APK download from its downUrl; otherwise a res entry passes its
     * resindex to UtilTools.updateRes; with neither, JS gets code 2 at percent 100. pack is
     * checked first, so a message with both only updates the APK.
     */
    private void doUpdatePack(JSONObject object) throws JSONException {
        // up_num is raised before any key is read, so a request that throws below still blocks
        // every later one.
        if(up_num>0) return;
        up_num ++;
        if (object.has("pack")) {
            JSONObject packInfo = object.getJSONObject("pack");
            UtilTools.updateAPK(packInfo.getString("downUrl"),1); //启动升级下载
        }else if (object.has("res")) {
            JSONObject packInfo = object.getJSONObject("res");
            String resindex=packInfo.getString("resindex");
            Log.d(TAG, "doUpdatePack: resindex "+resindex);
            UtilTools.updateRes(resindex);
        }else{
            nativeAndroid.callExternalInterface(Const.EXT_INTERFACE.updatePackProgress.toString(), "{\"code\":2,\"percent\":100}");
        }
    }

    //打开外部浏览器
    public static void openUrl(String url){
        // Hands the URL to whatever app handles ACTION_VIEW; if none does, the exception is logged
        // and nothing opens.
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            SDKManager.getInstance().getMainActivity().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    //打开内部浏览器
    public void openWebView(String message){
        // Parsing and launching are posted to the main activity's UI thread. All six keys are
        // required; a missing one throws, is logged, and no page opens.
        SDKManager.getInstance().getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSONObject object;
                try {
                    object = new JSONObject(message);
                    Activity mainActivity=SDKManager.getInstance().getMainActivity();

                    boolean isPortrait = object.getBoolean("isPortrait");
                    boolean showbar = object.getBoolean("showbar");
                    boolean showClose = object.getBoolean("showClose");
                    String strtitle = object.getString("title");
                    String url = object.getString("url");
                    String referurl = object.getString("referurl");
                    Bundle b = new Bundle();
                    b.putString("url", url);
                    b.putString("title", strtitle);
                    b.putBoolean("showbar", showbar);
                    b.putBoolean("showClose", showClose);
                    b.putBoolean("isPortrait", isPortrait);
                    b.putString("referurl", referurl);

                    Intent intent = new Intent(mainActivity, WebActivity.class);
                    intent.putExtras(b);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Log.d(TAG, "openUrl:" + url);
                    mainActivity.startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }
}
