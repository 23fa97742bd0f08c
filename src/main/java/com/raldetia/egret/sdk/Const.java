package com.raldetia.egret.sdk;

/**
 * Shared paths and the names of the engine's external interfaces.
 */
public class Const {
    // 引擎缓存目录，EgretSDK.init 时设置
    public static String CACHE_PATH = "";
    // 预加载（热更新）目录，EgretSDK.init 时设置
    public static String PRELOAD_PATH = "";

    /**
     * Interface names registered with / called on the engine; use toString() as the name.
     */
    public enum EXT_INTERFACE {
        setOption,
        startLogin,
        startGetLocation,
        cleanUpdatePath,
        shareToWx,
        startPayment,
        openUrl,
        openWebView,
        updatePack,
        updatePackProgress
    }
}
