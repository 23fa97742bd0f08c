/*
 * Places the library WeChat pay entry activity under this app's package, unchanged.
 */
package cn.raldetia.pdk.wxapi;

public class WXPayEntryActivity extends com.raldetia.sdk.weixin.WXPayEntryActivity {

}
