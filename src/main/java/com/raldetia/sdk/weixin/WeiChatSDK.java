/*
 * Connects game commands to the WeChat open SDK for login, account switching, order creation,
 * payment, sharing and mini-program launch. exeSDKFun dispatches each command id. Login goes
 * through the installed client or a QR-code flow, and both paths end in doAuth, which trades an
 * auth code or a saved refresh token with the login server and reports the outcome through
 * SDKManager callbacks. A successful order fills shared fields (prepayId, mch_id, sign, timeStamp,
 * nonceStr) that onPay later copies into the pay request. Client responses reach this class
 * through a one-shot handler placed on WXEntryActivity or WXPayEntryActivity just before each
 * sendReq, and initSDK must run first because it creates msgApi and loads the stored token.
 */
package com.raldetia.sdk.weixin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.raldetia.egret.sdk.UtilTools;
import com.raldetia.egret.sdk.bjd.SDKBean;
import com.raldetia.egret.sdk.bjd.SDKManager;
import com.raldetia.egret.sdk.bjd.SDKSup;
import com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory;
import com.tencent.mm.opensdk.diffdev.IDiffDevOAuth;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import javax.crypto.Cipher;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes the app id, signing key, main activity and the m_argPar argument list from SDKSup; initSDK
 * reads index 2 of m_argPar, so that list needs at least three entries when it runs.
 */
public class WeiChatSDK extends SDKSup {
	public static final String TAG = "WeiChatSDK";
	public static final String SDK_NAME = "weichat";

	/**
	 * makeShareBitmap loads a local file or asset for 1 and downloads for 2; any other value gives
	 * no bitmap. Image shares also use 3 for inline Base64 data.
	 */
	public static final byte SHARE_IMGTYPE_LOCAL = 1;
	public static final byte SHARE_IMGTYPE_URL = 2;

	/**
	 * Stays null until initSDK runs; every login, pay, share and mini-program call sends through
	 * it.
	 */
	private IWXAPI msgApi = null;
	/**
	 * Kept so activityOnDestroy can unregister the same receiver instance.
	 */
	private BroadcastReceiver refreshReceiver = null;
	
	public IWXAPI getMsgApi() {
		return msgApi;
	}

	public WeiChatSDK() {
		// getSdkName later tags every SDKManager callback with this name.
		setSdkName(SDK_NAME);
	}

	@Override
	public boolean initSDK() {
		msgApi = WXAPIFactory.createWXAPI(getMainActivity(), getAppid(), true);
		msgApi.registerApp(getAppid());
		// Starting merchant id; a successful order response overwrites it with the server's
		// partnerid.
		mch_id = m_argPar.get(2);

		// 微信刷新广播到达时重新注册
		final String appid = getAppid();
		refreshReceiver = new BroadcastReceiver(){

			@Override
			public void onReceive(Context context, Intent intent) {
				msgApi.registerApp(appid);      
			}
		};
		// Pairs with the unregisterReceiver in activityOnDestroy; the receiver lives as long as
		// the main activity.
		getMainActivity().registerReceiver(refreshReceiver, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
		
		// 初始话账户信息
		loadAccountInfo();

		// Reports success unconditionally; failures in the calls above would surface as exceptions
		// rather than a false return.
		return true;
	}

	/**
	 * Decrypts Base64 RSA (PKCS#1 v1.5 padded) ciphertext with a Base64 PKCS#8 private key.
	 * Base64.DEFAULT accepts line breaks in both inputs. A malformed key, wrong key or bad
	 * ciphertext throws, and the plaintext bytes become a string in the platform default charset.
	 */
	public static String decrypt(String data, String privateKey)
			throws Exception {
		byte[] encryptedData = Base64.decode(data, Base64.DEFAULT);
		byte[] key = Base64.decode(privateKey, Base64.DEFAULT);

		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		RSAPrivateKey privateK = (RSAPrivateKey) keyFactory
				.generatePrivate(new PKCS8EncodedKeySpec(key));
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, privateK);
		byte[] result = cipher.doFinal(encryptedData);

		return new String(result);
	}

	@Override
	public boolean exeSDKFun(int funid, SDKBean sdkBean) {
		// Returns true for every id, including ids no case handles. Actual results arrive later
		// through SDKManager success, cancel or failure callbacks.
		switch (funid) {
		
		case SDKManager.SDKCOMND_TYPE_LOGIN: { // 登录
			String url = sdkBean.getLoginurl();
			// A blank login URL keeps the current one. loginUrl is static, so a new value applies
			// to every instance.
			if (url != null && !url.equals("")) {
				loginUrl = url;
			}
			// With the client installed, login uses app authorization; without it, login falls
			// back to the QR-code flow, which needs no client on this device.
			if (UtilTools.isWeixinAvailable()) {
				onLogin();
			} else {
				startLoginQrcode();
			}
			break;
		}
		case SDKManager.SDKCOMND_TYPE_SWITCHACCOUNT: { // 切换账号
			onSwitchAccount();
			break;
		}
		case SDKManager.SDKCOMND_TYPE_CREATEORDER: { // 创建订单
			onCreateOrder(sdkBean);
			break;
		}
		case SDKManager.SDKCOMND_TYPE_PAY: { // 支付
			// Without the client only a toast appears and no SDKManager callback is sent for this
			// pay command.
			if (UtilTools.isWeixinAvailable()) {
				onPay(sdkBean);
			}else{
				Toast.makeText(getMainActivity(), "未检测到微信客户端,请安装微信客户端", Toast.LENGTH_LONG).show();
			}
			break;
		}
		case SDKManager.SDKCOMND_TYPE_SHARE: { // 分享
			if (UtilTools.isWeixinAvailable()) {
				shareToWeiChat(sdkBean);
			}else{
				Toast.makeText(getMainActivity(), "未检测到微信客户端,请安装微信客户端", Toast.LENGTH_LONG).show();
			}
			break;
		}
		case SDKManager.SDKCOMND_TYPE_MINIPROGRAM: { // 打开小程序
			if (UtilTools.isWeixinAvailable()) {
				JSONObject json = sdkBean.getCmdJson();
				// All three keys must exist; a missing one throws JSONException, nothing is
				// launched, and only the stack trace is printed.
				try {
					String userName = json.getString("appId");
					String path = json.getString("path");
					String ext = json.getString("extraData");
					// launchMiniProgram sets the release mini-program type itself, whatever value
					// is passed here.
					launchMiniProgram(userName, path, ext, 0);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				Toast.makeText(getMainActivity(), "未检测到微信客户端,请安装微信客户端", Toast.LENGTH_LONG).show();
			}
			break;
		}
		}
		return true;
	}
	
	//切换账号
	private void onSwitchAccount(){
		// Clearing the token in memory and in preferences makes the next login skip the refresh
		// shortcut and ask for full authorization.
		saveAccountInfo("");
	}

	// 微信授权登录
	private void onLogin() {
		// A saved refresh token skips the client round trip: doAuth gets an empty code and the
		// token.
		if (refresh_token != null && !refresh_token.equals("")) {
			doAuth("", refresh_token);
		} else {
			final SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			// 设置返回值
			WXEntryActivity.setCallBackHandler(new IWXAPIEventHandler() {
				@Override
				public void onResp(BaseResp resp) {
					onLoginResp(resp);
					WXEntryActivity.setCallBackHandler(null);
				}

				@Override
				public void onReq(BaseReq req) {

				}
			});
			msgApi.sendReq(req);
		}
	}

	// 已获取的二维码图片数据
	private String sQrcodeImgData = null;

	private void startLoginQrcode() {
		Log.d("二维码:", "startLoginQrcode  " + 0);

		// Same refresh-token shortcut as onLogin, so a returning user never sees a QR code.
		if (refresh_token != null && !refresh_token.equals("")) {
			doAuth("", refresh_token);
		} else {
			JSONObject resultJ = new JSONObject();
			try {
				// Flag values sent to the script side: 0 means the QR flow started, 1 carries
				// image data, 2 means scanned, and 3 means finished, with the error code.
				resultJ.put("flag", 0);
				SDKManager.getInstance().callTsCommon(resultJ.toString(), SDKManager.SDKCOMND_TYPE_LOGIN_QRCODE);

				// A cached image is sent right after flag 0 and the method returns, so no new
				// request is made.
				if (sQrcodeImgData != null) {
					resultJ.put("flag", 1); // qrcode
					resultJ.put("data", sQrcodeImgData);
					SDKManager.getInstance().callTsCommon(resultJ.toString(), SDKManager.SDKCOMND_TYPE_LOGIN_QRCODE);
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Log.d("二维码:", "startLoginQrcode  " + 1);

			HashMap<String, String> param = new HashMap<String, String>();
			param.put("game_id", SDKManager.getInstance().getGameid());
			param.put("app_id", getAppid());
			// Seconds since the epoch; rand lies in 0 to 9999.
			param.put("time", "" + System.currentTimeMillis() / 1000);
			param.put("rand", "" + (int) (Math.random() * 10000));
			param.put("channel", UtilTools.getChannelName());
			// The signature is computed over the map before the sign key is added, so "sign" never
			// signs itself; entries added after this line would not be covered.
			param.put("sign", UtilTools.getSortSign(param));
			String url = "https://auth.qrlogin.example/account/login/getWxSDKSMLoginParams?"
					+ UtilTools.mapToUrlGetPar(param);
			
			// The request runs asynchronously. On code 0 the four values from the response data
			// feed the QR auth in onLoginQrcode; any other code or a parse error only shows a
			// toast.
			UtilTools.sendHttpRequestBack(getMainActivity(), url, new UtilTools.HttpResponseCallback(){

				@Override
				public void success(byte[] data) {
					String result = new String(data);
					try {
						JSONObject resReJson = new JSONObject(result);
						if (resReJson.getInt("code") == 0) {
							JSONObject dataJ = resReJson.getJSONObject("data");
							String appid = dataJ.getString("appId");
							String noncestr = dataJ.getString("noncestr");
							String timestamp = dataJ.getString("timestamp");
							String signature = dataJ.getString("signature");
							onLoginQrcode(appid, noncestr, timestamp, signature);
						} else {
							Toast.makeText(getMainActivity(),"微信登录失败" + resReJson.getString("msg"), Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(getMainActivity(), "微信登录失败,请稍后重试！", Toast.LENGTH_SHORT).show();
					}					
				}

				@Override
				public void failed(int errorCode) {
					Toast.makeText(getMainActivity(), "微信登录失败,网络异常,请稍后重试！", Toast.LENGTH_SHORT).show();
				}
			});
			// Shown as soon as the request starts, whatever the request's outcome.
			Toast.makeText(getMainActivity(), "未检测到微信客户端,请安装微信客户端,或者使用扫码登录", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Built once and reused for every QR attempt, so it captures no per-call state.
	 */
	private OAuthListener authListener = null;

	private void onLoginQrcode(String appid, String noncestr, String timestamp,
			String signature) {
		if (authListener == null) {
			authListener = new OAuthListener() {

				@Override
				public void onQrcodeScanned() {
					Log.d("二维码:", "已扫");
					// Scanning makes the cached image stale, so the next login request fetches a
					// fresh one.
					sQrcodeImgData = null;
					JSONObject resultJ = new JSONObject();
					try {
						resultJ.put("flag", 2);
						SDKManager.getInstance().callTsCommon(
								resultJ.toString(),
								SDKManager.SDKCOMND_TYPE_LOGIN_QRCODE);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onAuthGotQrcode(String qrcodeImgPath, byte[] imgBuf) {
					Log.d("二维码", "获取成功!" + imgBuf.length);
					JSONObject resultJ = new JSONObject();
					try {
						resultJ.put("flag", 1);
						// The bytes become a bracketed, comma-separated list of signed values; for
						// example, bytes {1, -2} become the string "[1, -2]".
						sQrcodeImgData = Arrays.toString(imgBuf);
						resultJ.put("data", sQrcodeImgData);
						SDKManager.getInstance().callTsCommon(
								resultJ.toString(),
								SDKManager.SDKCOMND_TYPE_LOGIN_QRCODE);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onAuthFinish(OAuthErrCode errCode, String code) {
					Log.d("二维码:", "onAuthFinish");
					// An OK result trades the code via doAuth. Timeout or stop clears the cache
					// silently. Cancel does nothing. Any other error shows a toast. After cancel
					// and other errors the cached image stays, and every outcome then sends flag
					// 3.
					if (errCode == OAuthErrCode.WechatAuth_Err_OK) {
						doAuth(code, "");
						sQrcodeImgData = null;
					} else if (errCode != OAuthErrCode.WechatAuth_Err_Timeout
							&& errCode != OAuthErrCode.WechatAuth_Err_Auth_Stopped) {
						if (errCode != OAuthErrCode.WechatAuth_Err_Cancel) {
							Log.d("二维码:", "获取失败");
							Toast.makeText(getMainActivity(), "二维码获取失败",
									Toast.LENGTH_SHORT).show();
						}
					} else {
						sQrcodeImgData = null;
					}
					JSONObject resultJ = new JSONObject();
					try {
						resultJ.put("flag", 3);
						resultJ.put("data", errCode.getCode());
						SDKManager.getInstance().callTsCommon(
								resultJ.toString(),
								SDKManager.SDKCOMND_TYPE_LOGIN_QRCODE);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			};
		}

		// The factory result is null-checked before auth starts; a null shows an init-failure
		// toast and no flag-3 message follows.
		IDiffDevOAuth diffDevOAuth = DiffDevOAuthFactory.getDiffDevOAuth();
		if (diffDevOAuth != null) {
			// 获取二维码
			diffDevOAuth.auth(appid, "snsapi_userinfo", noncestr, timestamp,
					signature, authListener);
		} else {
			Toast.makeText(getMainActivity(), "初始化微信登录失败", Toast.LENGTH_SHORT)
					.show();
		}
	}

	// 微信登录授权返回
	private void onLoginResp(BaseResp resp) {
		// Only these three codes get a callback; any other code leaves the login command
		// unanswered.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			// An OK response that is not an auth response carries no code, so it is reported as a
			// cancel.
			if (resp instanceof SendAuth.Resp) {
				String code = ((SendAuth.Resp) resp).code;
				Toast.makeText(getMainActivity(), "授权成功！", Toast.LENGTH_LONG)
						.show();
				doAuth(code, "");
			} else {
				SDKManager.getInstance().callBackCancel(SDKManager.SDKCOMND_TYPE_LOGIN,
						this.getSdkName(), "", "无法授权");
				Toast.makeText(getMainActivity(), "无法授权！", Toast.LENGTH_LONG)
						.show();
			}
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			SDKManager.getInstance().callBackCancel(SDKManager.SDKCOMND_TYPE_LOGIN,
					this.getSdkName(), "", "授权取消");
			Toast.makeText(getMainActivity(), "授权取消！", Toast.LENGTH_LONG).show();
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			SDKManager.getInstance().callBackFailed(SDKManager.SDKCOMND_TYPE_LOGIN,
					this.getSdkName(), "", "授权失败");
			Toast.makeText(getMainActivity(), "授权失败！", Toast.LENGTH_LONG).show();
			break;
		}
	}

	// 用於登入的接口定义
	public static String loginUrl = "https://auth.gamelogin.example/account/login/doLogin?";
	String mch_id = "YOUR_MCH_ID"; // 商户号
	/**
	 * Empty until an order succeeds or payPrepayId runs; onPay refuses to send while it is empty.
	 */
	private String prepayId = "";
	String nonceStr = "";
	String sign = "";
	String loginlink = "";
	String timeStamp = "";

	/**
	 * Callers pass either a code or a refresh token and leave the other empty; both keys are
	 * always sent so the server can tell which exchange applies.
	 */
	private void doAuth(String code, String refresh_token) {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("account_plat", "0");
		param.put("login_type", "0");
		param.put("appid", getAppid());
		param.put("gameid", SDKManager.getInstance().getGameid());
		param.put("code", code);
		param.put("refresh_token", refresh_token);
		param.put("channel", UtilTools.getChannelName());
		param.put("sign_plat", "2");
		// The "mac" parameter carries whatever UtilTools.getIMEI returns.
		param.put("mac", UtilTools.getIMEI(getMainActivity()));
		param.put("ver", "" + UtilTools.getVersionBuild(getMainActivity()));

		// Parameters are appended directly, so loginUrl must already end with the query separator,
		// as the default does.
		String requestUrl = loginUrl + UtilTools.mapToUrlGetPar(param);
		Log.e("SDKManager", loginUrl);
		
		UtilTools.HttpResponseCallback httpResponseCallback = new UtilTools.HttpResponseCallback(){
			@Override
			public void success(byte[] data) {
				Log.e("SDKManager", "login success..");

				// result data
				String result = "";
				// A null or empty body counts as a failed login.
				if (data != null && data.length != 0) {
					try {
						result = new String(data, "utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						Log.e("SDKManager", "weixin request failed. UnsupportedEncodingException." + "");
						// An encoding failure is reported as a cancel, not a failure.
						SDKManager.getInstance().callBackCancel(SDKManager.SDKCOMND_TYPE_LOGIN, getSdkName(), "", "登录失败");
						return;
					}

					Log.d("SDKManager", "request data_______");
					// The stored token is cleared before parsing, so any error leaves no token.
					// Only code 0 with a refresh_token in the response stores a new one; a missing
					// refresh_token throws and lands in the failure branch.
					saveAccountInfo("");

					try {
						JSONObject resReJson = new JSONObject(result);
						int code = resReJson.getInt("code");
						if (code == 0) {
							saveAccountInfo(resReJson.getString("refresh_token"));
							SDKManager.getInstance().callBackSuccess(SDKManager.SDKCOMND_TYPE_LOGIN, getSdkName(), result, "登录成功");
						} else {
							String msg = "";
							if (resReJson.has("msg")) {
								msg = resReJson.getString("msg");
							}
							Toast.makeText(getMainActivity(), "获取登录信息失败！code:" + String.valueOf(code) + "msg:" + msg,
									Toast.LENGTH_LONG).show();
							SDKManager.getInstance().callBackFailed(SDKManager.SDKCOMND_TYPE_LOGIN, getSdkName(), result, msg);
						}
					} catch (JSONException e) {
						Toast.makeText(getMainActivity(), "获取登录信息参数异常！", Toast.LENGTH_LONG).show();
						SDKManager.getInstance().callBackFailed(SDKManager.SDKCOMND_TYPE_LOGIN, getSdkName(), result, "获取登录信息参数异常！");
						e.printStackTrace();
					}
				} else {
					Log.e("SDKManager", "login failed.. data = 0");
					SDKManager.getInstance().callBackFailed(SDKManager.SDKCOMND_TYPE_LOGIN, getSdkName(), "", "登录失败");
				}
			}

			@Override
			public void failed(int errorCode) {
				Log.e("WeiChatSDK", "weixin request failed.  err code is : " + errorCode);
				Toast.makeText(getMainActivity(), "登录失败，请检查您的网络！", Toast.LENGTH_LONG).show();
				SDKManager.getInstance().callBackFailed(SDKManager.SDKCOMND_TYPE_LOGIN, getSdkName(), "", "登录失败，请检查您的网络！");
			}
		};
		
		UtilTools.sendHttpRequestBack(getMainActivity(), requestUrl, httpResponseCallback);
	}

	// 创建订单
	private void onCreateOrder(final SDKBean bean) {
		String strClientID = SDKManager.getInstance().getGameid();
		// With no game id only a toast appears; no create-order callback is sent.
		if (strClientID == null || strClientID.equals("")) {
			Toast.makeText(getMainActivity(), "请设置游戏编号", Toast.LENGTH_LONG).show();

		} else { // 有clientid 才能获取订单号
			String strCreateOrderUrl = bean.getCreateorderurl();

			String strOrderid = bean.createOrderNo();

			HashMap<String, String> param = new HashMap<String, String>();
			param.put("app_id", getAppid());
			param.put("order_id", strOrderid);
			param.put("goods_number", bean.getGoodsID());
			param.put("price", "" + bean.getMoney());
			param.put("account", bean.getAccount());
			param.put("game_id", SDKManager.getInstance().getGameid() + "");
			param.put("soft_code", strClientID);
			param.put("body", bean.getGoodsname());
			param.put("detail", "");
			param.put("fee_type", "");
			param.put("goods_tag", "");
			param.put("channel", UtilTools.getChannelName(getMainActivity()));
			
			// Like loginUrl, the create-order URL must carry its own query separator, because
			// parameters are appended directly.
			String requestUrl = strCreateOrderUrl + UtilTools.mapToUrlGetPar(param);
			Log.d("SDKManager", "onCreateOrder URL is:" + requestUrl);
			
			UtilTools.HttpResponseCallback httpResponseCallback = new UtilTools.HttpResponseCallback(){

				@Override
				public void success(byte[] data) {
					String result = new String(data);
					try {
						JSONObject resReJson = new JSONObject(result);
						int code = resReJson.getInt("code");

						// On code 0 the pay fields are filled before the success callback, then
						// SDKManager is asked to run the pay command for the same bean; onPay
						// reads the fields set here.
						if (code == 0) {
							prepayId = resReJson.getString("prepay_id");
							JSONObject appArgsJson = resReJson.getJSONObject("app_args");
							mch_id = appArgsJson.getString("partnerid");
							sign = appArgsJson.getString("sign");
							timeStamp = appArgsJson.getString("timestamp");
							nonceStr = appArgsJson.getString("noncestr");

							SDKManager.getInstance().callBackSuccess(SDKManager.SDKCOMND_TYPE_CREATEORDER, getSdkName(), result, "创建订单成功");

							SDKManager.getInstance().doPayCmd(bean);
						} else {
							SDKManager.getInstance().callBackFailed(SDKManager.SDKCOMND_TYPE_CREATEORDER, getSdkName(), result,
									"创建订单失败！" + resReJson.getString("msg"));
							Toast.makeText(getMainActivity(), "创建订单失败！" + resReJson.getString("msg"),
									Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						Toast.makeText(getMainActivity(), "创建订单异常！", Toast.LENGTH_LONG).show();
						SDKManager.getInstance().callBackFailed(SDKManager.SDKCOMND_TYPE_CREATEORDER, getSdkName(), result, "创建订单失败！");
						e.printStackTrace();
					}					
				}

				@Override
				public void failed(int errorCode) {
					Toast.makeText(getMainActivity(), "创建订失败！", Toast.LENGTH_LONG).show();
					SDKManager.getInstance().callBackFailed(SDKManager.SDKCOMND_TYPE_CREATEORDER, getSdkName(), "", "创建订单失败！");					
				}
			};
			
			UtilTools.sendHttpRequestBack(getMainActivity(), requestUrl, httpResponseCallback);
		}
	}

	// 支付服务端已下单的 prepayId：在客户端签名后调起微信支付
	public void payPrepayId(String prepayId) {
		// The server has already placed the order, so the client builds nonce, timestamp and
		// signature itself. The nonce is the MD5 of a random number from 0 to 9999, and the
		// timestamp is in seconds.
		this.prepayId = prepayId;
		nonceStr = UtilTools.encodeMD5MessageDigest(String.valueOf(new Random().nextInt(10000)).getBytes());
		timeStamp = String.valueOf(System.currentTimeMillis() / 1000);

		// genAppSign joins pairs in list order without sorting, so these keys must stay
		// alphabetical; reordering them changes the signature.
		List<NameValuePair> signParams = new LinkedList<NameValuePair>();
		signParams.add(new BasicNameValuePair("appid", getAppid()));
		signParams.add(new BasicNameValuePair("noncestr", nonceStr));
		signParams.add(new BasicNameValuePair("package", "Sign=WXPay"));
		signParams.add(new BasicNameValuePair("partnerid", mch_id));
		signParams.add(new BasicNameValuePair("prepayid", prepayId));
		signParams.add(new BasicNameValuePair("timestamp", timeStamp));
		sign = genAppSign(signParams);

		// onPay never reads its bean, so null is accepted.
		onPay(null);
	}

	// 调用支付
	private void onPay(SDKBean bean) {
		// With no prepay id only a toast appears and no pay callback is sent.
		if (prepayId != null && !prepayId.equals("")) {
			// 调用微信支付
			PayReq request = new PayReq();
			request.appId = getAppid();
			request.partnerId = mch_id;
			request.prepayId = prepayId;
			request.packageValue = "Sign=WXPay";
			request.nonceStr = nonceStr;
			request.timeStamp = timeStamp;
			request.sign = sign;

			// 设置返回值
			WXPayEntryActivity.setCallBackHandler(new IWXAPIEventHandler() {
				@Override
				public void onResp(BaseResp resp) {
					onPayResp(resp);
					WXPayEntryActivity.setCallBackHandler(null);
				}

				@Override
				public void onReq(BaseReq req) {

				}
			});
			msgApi.sendReq(request);
		} else {
			Toast.makeText(getMainActivity(), "创建订单失败！", Toast.LENGTH_LONG).show();
		}

	}

	// 生成sign
	private String genAppSign(List<NameValuePair> params) {

		// Joins the pairs as name=value&, appends key=<getKey()>, and upper-cases the MD5 result.
		// For example, [appid=a, noncestr=n] with key K hashes "appid=a&noncestr=n&key=K".
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < params.size(); i++) {

			sb.append(params.get(i).getName());
			sb.append('=');
			sb.append(params.get(i).getValue());
			sb.append('&');
		}
		sb.append("key=");
		sb.append(getKey());

		String appSign = UtilTools.encodeMD5MessageDigest(sb.toString()
				.getBytes()).toUpperCase();

		Log.e("orion", appSign);
		return appSign;
	}

	// 微信支付返回
	private void onPayResp(BaseResp resp) {
		Log.e("SDKManager", "支付回调___" + resp.errCode);

		// Only success, user cancel and the general error code produce a pay callback; other codes
		// are logged only.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			SDKManager.getInstance().callBackSuccess(SDKManager.SDKCOMND_TYPE_PAY, this.getSdkName(), "", "支付成功");
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			Log.e("SDKManager", "支付取消回调~~~~~~~~~~~");
			SDKManager.getInstance().callBackCancel(SDKManager.SDKCOMND_TYPE_PAY, this.getSdkName(), "", "支付取消");
			break;
		case BaseResp.ErrCode.ERR_COMM:
			SDKManager.getInstance().callBackFailed(SDKManager.SDKCOMND_TYPE_PAY, this.getSdkName(), "", "支付失败");
			break;
		}
	}

	// 分享回调
	private void onShareResp(BaseResp resp) {
		// Only success, cancel and auth-denied produce a share callback.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			SDKManager.getInstance().callBackSuccess(SDKManager.SDKCOMND_TYPE_SHARE,
					this.getSdkName(), "", "分享成功");
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			SDKManager.getInstance().callBackCancel(SDKManager.SDKCOMND_TYPE_SHARE,
					this.getSdkName(), "", "分享取消");
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			SDKManager.getInstance().callBackFailed(SDKManager.SDKCOMND_TYPE_SHARE,
					this.getSdkName(), "", "分享失败");
			break;
		}
	}

	// 保存账户信息
	private String refresh_token = "";

	private void loadAccountInfo() {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(getMainActivity());
		// Falls back to an empty string when nothing has been saved, which sends every login
		// through full authorization.
		refresh_token = pref.getString("refresh_token", "");
	}

	/**
	 * Updates the field and the preference together, so the in-memory value and storage always
	 * match after a save.
	 */
	private void saveAccountInfo(String token) {
		refresh_token = token;
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
				getMainActivity()).edit();
		editor.putString("refresh_token", token);
		editor.commit();
		editor.apply();
	}

	private void shareToWeiChat(final SDKBean bean) {

		Log.e("SDKManager", "bean.getShareType()___" + bean.getShareType());
		// Runs off the main thread because makeShareBitmap may download the image; for that reason
		// the share methods post their toasts through runOnUiThread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				int scene = bean.getShareScene();
				switch (bean.getShareType()) {
				// Type 0 or any unknown type shares a web page, 1 an image (imgType 3 means inline
				// Base64), 2 the title as text, 3 music and 4 video.
				case 0: // url
				default:
					shareToWeiChatUrl(bean.getPicPath(), bean.getImgType(), bean.getTitle(), bean.getContents(), bean.getLink(),
							scene);
					break;
				case 1:
					if (bean.getImgType() == 3) {
						shareToWeiChatImageData(bean.getPicPath(), bean.getImgType(), bean.getTitle(), bean.getContents(), scene);
					} else {
						shareToWeiChatImage(bean.getPicPath(), bean.getImgType(), bean.getTitle(), bean.getContents(), scene);
					}
						
					break;
				case 2:
					shareToWeiChatText(bean.getTitle(), scene);

					break;
				case 3:
					shareToWeiChatMusicUrl(bean.getPicPath(), bean.getImgType(), bean.getTitle(), bean.getContents(), bean.getLink(),
							scene);
					break;
				case 4:
					shareToWeiChatVideoUrl(bean.getPicPath(), bean.getImgType(), bean.getTitle(), bean.getContents(), bean.getLink(),
							scene);
					break;
				}

			}
		}).start();
	}

	// 分享连接
	private void shareToWeiChatUrl(String picPath, int imgType, String title,
			String description, String url, int scene) {

		// A missing or empty link ends in an error toast and no share callback; a missing
		// thumbnail is allowed.
		if (url != null && !url.equals("")) {
			WXWebpageObject webpage = new WXWebpageObject(url);
			WXMediaMessage msg = new WXMediaMessage();

			Bitmap bitmap = makeShareBitmap(picPath, imgType);
			if (bitmap != null) {
				msg.setThumbImage(makeThumbBitmap(bitmap));
			}

			msg.title = title;
			msg.description = description;
			msg.mediaObject = webpage;

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("webpage");
			req.message = msg;
			// Scene 0 picks a chat session; any other value posts to the timeline.
			if (scene == 0) {
				req.scene = SendMessageToWX.Req.WXSceneSession;
			} else {
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
			}

			WXEntryActivity.setCallBackHandler(new IWXAPIEventHandler() {
				@Override
				public void onResp(BaseResp resp) {
					onShareResp(resp);
					WXEntryActivity.setCallBackHandler(null);

				}

				@Override
				public void onReq(BaseReq req) {

				}
			});

			msgApi.sendReq(req);
		} else {
			getMainActivity().runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(getMainActivity(), "参数错误！", Toast.LENGTH_LONG)
							.show();
				}
			});
		}
	}

	// 分享图片
	private void shareToWeiChatImage(String picPath, int imgType, String title,
			String description, int scene) {
		WXMediaMessage msg = new WXMediaMessage();

		// Unlike link shares, an image share needs the bitmap: without it the error toast appears
		// and nothing is sent.
		Bitmap bitmap = makeShareBitmap(picPath, imgType);
		if (bitmap != null) {
			msg.setThumbImage(makeThumbBitmap(bitmap));
			WXImageObject imageObject = new WXImageObject(bitmap);
			msg.title = title;
			msg.description = description;
			msg.mediaObject = imageObject;

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("image");
			req.message = msg;
			if (scene == 0) {
				req.scene = SendMessageToWX.Req.WXSceneSession;
			} else {
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
			}
			WXEntryActivity.setCallBackHandler(new IWXAPIEventHandler() {
				@Override
				public void onResp(BaseResp resp) {
					onShareResp(resp);
					WXEntryActivity.setCallBackHandler(null);
				}

				@Override
				public void onReq(BaseReq resp) {
				}

			});
			msgApi.sendReq(req);
		} else {
			getMainActivity().runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(getMainActivity(), "分享图片异常！", Toast.LENGTH_LONG)
							.show();
				}
			});
		}
	}

	// 分享图片
	private void shareToWeiChatImageData(String picData, int imgType, String title,
			String description, int scene) {
		WXMediaMessage msg = new WXMediaMessage();

		Bitmap bitmap = null;
		// Missing, non-Base64 or undecodable image data yields null and ends in the error toast below.
		if (picData != null) {
			try {
				// Only a PNG data-URI prefix is stripped; data with any other prefix fails to
				// decode, leaving bitmap null.
				byte[] data = Base64.decode(picData.replace("data:image/png;base64,", ""), Base64.DEFAULT);
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		if (bitmap != null) {
			msg.setThumbImage(makeThumbBitmap(bitmap));
			WXImageObject imageObject = new WXImageObject(bitmap);
			msg.title = title;
			msg.description = description;
			msg.mediaObject = imageObject;

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("image");
			req.message = msg;
			if (scene == 0) {
				req.scene = SendMessageToWX.Req.WXSceneSession;
			} else {
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
			}
			WXEntryActivity.setCallBackHandler(new IWXAPIEventHandler() {
				@Override
				public void onResp(BaseResp resp) {
					onShareResp(resp);
					WXEntryActivity.setCallBackHandler(null);
				}

				@Override
				public void onReq(BaseReq resp) {
				}

			});
			msgApi.sendReq(req);
		} else {
			getMainActivity().runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(getMainActivity(), "分享图片异常！", Toast.LENGTH_LONG)
							.show();
				}
			});
		}
	}
	
	// 分享文本
	private void shareToWeiChatText(String title, int scene) {
		// The title serves as both the text and the description; an empty title shows the error
		// toast instead.
		if (title != null && !title.equals("")) { // 文本
			// 初始化一个WXTextObject对象
			WXTextObject textObj = new WXTextObject();
			textObj.text = title;

			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = textObj;
			msg.description = title;

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("text");
			req.message = msg;
			if (scene == 0) {
				req.scene = SendMessageToWX.Req.WXSceneSession;
			} else {
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
			}
			WXEntryActivity.setCallBackHandler(new IWXAPIEventHandler() {
				@Override
				public void onResp(BaseResp resp) {
					onShareResp(resp);
					WXEntryActivity.setCallBackHandler(null);
				}

				@Override
				public void onReq(BaseReq resp) {
				}
			});
			msgApi.sendReq(req);
		} else {
			getMainActivity().runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(getMainActivity(), "参数错误！", Toast.LENGTH_LONG)
							.show();
				}
			});
		}

	}

	// 分享音乐
	private void shareToWeiChatMusicUrl(String picPath, int imgType, String title,
			String description, String url, int scene) {
		// The music link is required, while the thumbnail is optional, just as for link shares.
		if (url != null && !url.equals("")) {
			WXMusicObject music = new WXMusicObject();
			music.musicUrl = url;

			WXMediaMessage msg = new WXMediaMessage();

			Bitmap bitmap = makeShareBitmap(picPath, imgType);
			if (bitmap != null) {
				msg.setThumbImage(makeThumbBitmap(bitmap));
			}

			msg.title = title;
			msg.description = description;
			msg.mediaObject = music;
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("music");
			req.message = msg;
			if (scene == 0) {
				req.scene = SendMessageToWX.Req.WXSceneSession;
			} else {
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
			}
			WXEntryActivity.setCallBackHandler(new IWXAPIEventHandler() {
				@Override
				public void onResp(BaseResp resp) {
					onShareResp(resp);
					WXEntryActivity.setCallBackHandler(null);

				}

				@Override
				public void onReq(BaseReq req) {

				}
			});
			msgApi.sendReq(req);
		} else {
			getMainActivity().runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(getMainActivity(), "参数错误！", Toast.LENGTH_LONG)
							.show();
				}
			});
		}
	}

	// 分享视频
	private void shareToWeiChatVideoUrl(String picPath, int imgType, String title,
			String description, String url, int scene) {
		// Same rules as the music share: the link is required and the thumbnail is optional.
		if (url != null && !url.equals("")) {
			WXVideoObject video = new WXVideoObject();
			video.videoUrl = url;

			WXMediaMessage msg = new WXMediaMessage();
			Bitmap bitmap = makeShareBitmap(picPath, imgType);
			if (bitmap != null) {
				msg.setThumbImage(makeThumbBitmap(bitmap));
			}

			msg.title = title;
			msg.description = description;
			msg.mediaObject = video;
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("video");
			req.message = msg;
			if (scene == 0) {
				req.scene = SendMessageToWX.Req.WXSceneSession;
			} else {
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
			}
			WXEntryActivity.setCallBackHandler(new IWXAPIEventHandler() {
				@Override
				public void onResp(BaseResp resp) {
					onShareResp(resp);
					WXEntryActivity.setCallBackHandler(null);
				}

				@Override
				public void onReq(BaseReq req) {

				}
			});
			msgApi.sendReq(req);
		} else {
			getMainActivity().runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(getMainActivity(), "参数错误！", Toast.LENGTH_LONG)
							.show();
				}
			});
		}
	}

	private Bitmap makeShareBitmap(String picPath, int imgType) {
		Bitmap bitmap = null;
		// Downloads synchronously, so this must run off the main thread; any IO failure or
		// undecodable data leaves null.
		if (imgType == SHARE_IMGTYPE_URL) {
			try {
				URL picurl = new URL(picPath);
				HttpURLConnection conn = (HttpURLConnection) picurl
						.openConnection();
				InputStream in = conn.getInputStream();
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
				conn.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (imgType == SHARE_IMGTYPE_LOCAL) {
			// 先查找文件路径, 不存在再从assets里读取
			if (picPath == null || "".equals(picPath)) {
				return null;
			}
			// An existing file path wins; otherwise the same string is tried as an asset name, and
			// a missing asset leaves null.
			if (new File(picPath).exists()) {
				bitmap = BitmapFactory.decodeFile(picPath);
			} else {
				AssetManager am = getMainActivity().getAssets();
				InputStream inputStream;
				try {
					inputStream = am.open(picPath);
					bitmap = BitmapFactory.decodeStream(inputStream);
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return bitmap;
	}

	private Bitmap makeThumbBitmap(Bitmap shareBmp) {
		// 缩略图
		int h = shareBmp.getHeight();
		int w = shareBmp.getWidth();

		// Width is fixed at 150 and height keeps the aspect ratio: a 600x400 image gives 150x100,
		// and a 300x900 image gives 150x450.
		int max_size = 150;
		int scale_w = max_size;
		float scale = (float) h / w;
		int scale_h = (int) (scale * scale_w);
		Bitmap bitmap_thumb = Bitmap.createScaledBitmap(shareBmp, scale_w, scale_h, true);
		return bitmap_thumb;
	}

	private String buildTransaction(final String type) {
		// Tags a request with its type plus the current milliseconds; for example, "image" at
		// 123456 ms gives "image123456".
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	/**
	 * Public so outside callers can launch a mini program directly; msgApi must already exist, so
	 * initSDK has to run first.
	 */
	public void launchMiniProgram(String userName, String path, String ext,
			int type) {
		WXLaunchMiniProgram.Req launchMiniProgramReq = new WXLaunchMiniProgram.Req();
		launchMiniProgramReq.userName = userName; // 填小程序原始id
		launchMiniProgramReq.extData = ext; // 拓展数据
		launchMiniProgramReq.path = path; // 填小程序路径
		launchMiniProgramReq.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选0-正式版，1-测试版， 2-体验版
		msgApi.sendReq(launchMiniProgramReq);
	}

	@Override
	public void activityOnDestroy() {
		super.activityOnDestroy();
		// Null when initSDK never ran, in which case no receiver was registered.
		if (refreshReceiver != null) {
			getMainActivity().unregisterReceiver(refreshReceiver);
		}
	}
}
