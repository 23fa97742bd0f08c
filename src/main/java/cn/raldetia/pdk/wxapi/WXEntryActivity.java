/*
 * Places the library WeChat entry activity under this app's package, unchanged.
 */
package cn.raldetia.pdk.wxapi;

public class WXEntryActivity extends com.raldetia.sdk.weixin.WXEntryActivity {

}
