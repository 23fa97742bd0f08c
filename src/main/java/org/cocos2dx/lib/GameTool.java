/*
 * Bridges the native game code and Android: native methods are declared here, and the static
 * methods are meant to be called from the game layer. Work that must run on the UI thread is
 * packed into a Bundle inside a Message with a numeric `what` and sent to the shared mHandler;
 * handleMessage covers codes 0, 1, 2, 7 and 8. Most methods dereference mHandler and
 * GameActivity.activity without null checks, so both must be set first. Launch arguments come in
 * through initLogin and are read once by getStartParams. Downloads run from startDownLoad through
 * DownLoadService and its listener to Instanll.
 */
package org.cocos2dx.lib;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.raldetia.core.GameActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.math.BigDecimal;
import java.util.HashMap;

@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
public class GameTool {
	public static final int UNICOM_SDK_DATA_REQ = 1000;
	// Payment status codes are kept as strings, from "0" to "3".
	public static final String prcCancel = "3";
	public static final String prcFail = "2";
	public static final String prcReady = "0";
	public static final String prcSucceed = "1";
	// Copied into the pay10086 bundle under the key "ui_horizontal".
	public static boolean ui_horizontal=false;
	// Set by initLogin from the "arg" launch extra and cleared by getStartParams.
	public static String m_startParams = null;
	// Only holds the value that getStartParams is about to return.
	private static String m_startParam_ret = null;
	// Every Message built in this class is sent here; handleMessage dispatches on `what`.
	public static Handler mHandler = null;
	public static String m_pushUserId = "";
	// Implemented in the native library; smsPayStart and smsPayEnd report the progress of SMS
	// payments back to the game.
	public static native int gameChrId();
	public static native int gameID();
	public static native void smsCMCCAuthCode(String code);
	public static native void smsPayStart();
	public static native void smsPayEnd(String desc);
	public static native void payResponse(String orderNo);
	public static native String gameAccount();
	public static native void onGameResume();
	public static native void setPushUserId(String userId,String channelId);
	
	// Stores the "arg" extra only when it is non-empty, so a missing or empty extra leaves any
	// earlier value in place.
	public static void initLogin(Intent mIntent){
		Bundle b =mIntent.getExtras();
		if(b!=null){
			String info = b.getString("arg");
			if(info !=null && info.length()>0){
				GameTool.m_startParams = info;
			}
		}
	}
	// Returns 1 if the package is installed and 0 if NameNotFoundException is thrown; a bare name
	// such as "foo" gets the default package prefix added.
	public static int checkApp(String pkg){
		int nRet = 0;
		String fullpkg = "cn.raldetia.";
		// Trailing empty parts are dropped by split, so "foo." splits into one part and is still
		// prefixed; "a.b" splits into two and is used as given.
		if(pkg.split("\\.").length>1){
			fullpkg = pkg;
		}
		else{
			fullpkg += pkg;
		}		
		PackageManager packageManager = GameActivity.activity.getPackageManager();
		ApplicationInfo appInfo;
		try {
			appInfo = packageManager.getApplicationInfo(fullpkg, PackageManager.GET_META_DATA);
			if(appInfo!=null){
				nRet = 1;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return nRet;
	}
	// Builds the package name the same way as checkApp and launches its ".LSGame" activity. If
	// that fails, it returns 0 and sends message 1 so the UI thread offers to download from
	// downUrl.
	public static int openOtherApp(String pkg,String val,String downUrl,String name){
		int nRet = 1;
		String fullpkg = "cn.raldetia.";
		String activityName = ".LSGame";
		if(pkg.split("\\.").length>1){
			fullpkg = pkg;
		}
		else{
			fullpkg += pkg;
		}
		activityName = fullpkg + activityName;
		if(startOtherApp(fullpkg, activityName, val)==false){
			nRet = 0;
		    Bundle b=new Bundle();
			b.putString("name", name);
			b.putString("url", downUrl);
			Message mMsg = new Message();
			mMsg.what = 1;
			mMsg.setData(b);
			GameTool.mHandler.sendMessage(mMsg);
		}
		return nRet;
	}
	// Uses the "arg" extra key, the same key initLogin reads. Any exception, such as a missing
	// activity, makes it return false.
	public static boolean startOtherApp(String pkg,String activityName,String val){
		boolean nRet = false;
		Bundle b=new Bundle();
		b.putString("arg", val);
		try {
			if(activityName==null){
				activityName = pkg+".LSGame";
			}
			ComponentName componentName = new ComponentName(pkg,activityName);
			Intent intent = new Intent();
			intent.setComponent(componentName);
			intent.putExtras(b);
			Cocos2dxActivity.getContext().startActivity(intent);
			nRet = true;
		}
		catch(Exception e){
		}
		return nRet;
	}
	
	// GameActivity is finished only after startActivity returns without throwing, so on failure
	// the game stays open.
	public static boolean startGameCenter(String val){
		boolean nRet = false;
		Bundle b=new Bundle();
		b.putString("arg", val);
		try {
			ComponentName componentName = new ComponentName("cn.raldetia","cn.raldetia.GameCenter");
			Intent intent = new Intent();
			intent.setComponent(componentName);
			intent.putExtras(b);
			Cocos2dxActivity.getContext().startActivity(intent);
			GameActivity.activity.finish();
			nRet = true;
		}
		catch(Exception e){
		}
		return nRet;
	}
	
	// Runs on mHandler's thread; each case reads the Bundle that its sender packed.
	public static void handleMessage(Message msg){
		switch(msg.what){
		// Shows the download dialog and sets the static listener through which DownLoadService
		// reports progress, errors and completion.
		case 0:{
			Bundle b=msg.getData();
			final DownLoadDialog mDlg = new DownLoadDialog(GameActivity.activity);
			final String downloadAppName = b.getString("msg");
			mDlg.startDownload(b.getString("title"), b.getString("msg"), b.getString("url")); 
			DownLoadService.mListener = new DownLoadService.DownloadListener() {
				@Override
				public void onStop() {
					// Stops the service and shows a message that the install was interrupted by
					// the network.
					Intent intent = new Intent();
					intent.setClass(GameActivity.activity, DownLoadService.class);
					GameActivity.activity.stopService(intent);
					mDlg.setErrMsg("由于网络原因安装过程被中断，请您检查网络连接是否顺畅，修复后可以继续安装。");
				}
				@Override
				public void onStart(long size) {
					// Converts the byte count to MB, rounded up to two decimals; for example
					// 5,300,000 / 1,048,576 = 5.0545… gives 5.06.
					BigDecimal filesize = new BigDecimal(size);
					BigDecimal megabyte = new BigDecimal(1024 * 1024);
					mDlg.setMsg(downloadAppName + "(" + filesize.divide(megabyte,2, BigDecimal.ROUND_UP).floatValue() + "MB)");				
				}		
				@Override
				public void onOver() {
					// The dialog is dismissed before the system installer is opened for the
					// downloaded file.
					mDlg.dismiss();
					Instanll();	
				}
				@Override
				public void onFailed(String msg) {
					Intent intent = new Intent();
					intent.setClass(GameActivity.activity, DownLoadService.class);
					GameActivity.activity.stopService(intent);
					mDlg.setErrMsg("下载失败：" + msg);					
				}
				@Override
				public void onDownloading(int precent) {
					mDlg.setProess(precent);
				}
			};
		}break;
		// Asks whether to download the missing app; confirming calls startDownLoad with its name
		// and URL.
		case 1:{
			Bundle b=msg.getData();
			final String name = b.getString("name");
			final String downUrl =  b.getString("url");
			String str = "末找到【" + name + "】是否下载?";
			AlertDialog.Builder builder = new AlertDialog.Builder(GameActivity.activity).setTitle("消息").setMessage(str);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				GameTool.startDownLoad("下载", "【"+name+"】,正在下载中，请稍等\n(注意：下载安装完成后请回到原游戏大厅重新选择该游戏以共享账号)", downUrl);
			}
			});
			builder.setNegativeButton("取消", null).show();
		}break;
		case 2:{
			AlertDialog.Builder builder2 = new AlertDialog.Builder(GameActivity.activity).setTitle("消息").setMessage("抱歉！该游戏暂未发布，请关注游戏公告了解最新发布时间。");
			builder2.setPositiveButton("确定", null).show();
		}break;
		// Passes the whole bundle (url, title, showbar) to WebActivity.
		case 7:{//打开WEB页面
			try{
				Intent intent = new Intent(GameActivity.activity, WebActivity.class);
				intent.putExtras(msg.getData());
				GameActivity.activity.startActivity(intent);
			}catch(Exception e){
				e.printStackTrace();
			}
		}break;
		// Edits the embedded view's existing params and sets them back. The cast assumes its
		// parent is a FrameLayout; a ClassCastException is caught and only logged.
		case 8:{
			try{
				Bundle b=msg.getData();
				FrameLayout.LayoutParams lytp = (android.widget.FrameLayout.LayoutParams) GameActivity.mWebView.getLayoutParams();
				lytp.setMargins(b.getInt("left"), b.getInt("top"), b.getInt("right"), b.getInt("bottom"));
				GameActivity.mWebView.loadUrl(b.getString("url"));
				GameActivity.mWebView.setLayoutParams(lytp);
				GameActivity.mWebView.setVisibility(View.VISIBLE);
			}catch(Exception e){
				e.printStackTrace();
			}

		}break;
		}
	}
	
	// Sends message 0 so the dialog appears, then starts and binds DownLoadService with the URL as
	// an extra. It always returns true.
	static boolean startDownLoad(String title,String msg, String url){
		Log.e("GameTool","startDownloasd");
		Bundle b=new Bundle();
		b.putString("title", title);
		b.putString("msg", msg);	
		b.putString("url", url);
		Message mMsg = new Message();
		mMsg.what = 0;
		mMsg.setData(b);
		GameTool.mHandler.sendMessage(mMsg);		
		Intent intent = new Intent();
		intent.setClass(GameActivity.activity, DownLoadService.class);
		intent.putExtra("url", url);
		GameActivity.activity.startService(intent);
		GameActivity.activity.bindService(intent, conn, Context.BIND_AUTO_CREATE);	
		return true;
	}	
	// Opens the file named DownLoadService.downloadFile in the app's internal files directory with
	// the package-archive MIME type. NEW_TASK is set on the launch intent.
	static void Instanll(){
		Intent intent = new Intent(Intent.ACTION_VIEW); 
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
        intent.setAction(Intent.ACTION_VIEW); 
        File file = new File(GameActivity.activity.getFilesDir()+ File.separator+DownLoadService.downloadFile);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        GameActivity.activity.startActivity(intent);	
	}
	
	// Passed to bindService in startDownLoad; on connect it fetches the service from the binder,
	// and on disconnect it does nothing.
	private static ServiceConnection conn = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
		}
		public void onServiceConnected(ComponentName name, IBinder service) {
			DownLoadService.MyBinder binder = (DownLoadService.MyBinder) service;
			binder.getService();
		}
	};	
	
	// Reads the UMENG_CHANNEL meta-data and falls back to the built-in default when the key is
	// missing.
	public static String getChannelName(){
		String channelstr = "52bjd";
		try {
			ApplicationInfo appInfo = GameActivity.activity.getPackageManager().getApplicationInfo(GameActivity.activity.getPackageName(), PackageManager.GET_META_DATA);
			channelstr = appInfo.metaData.getString("UMENG_CHANNEL");
			if (channelstr==null){
				// The containsKey check is needed because getInt returns 0 for a missing key. A
				// digits-only manifest value such as 1001 is stored as an int, so getString gives
				// null and this yields "1001".
				Integer channel = appInfo.metaData.containsKey("UMENG_CHANNEL") ? appInfo.metaData.getInt("UMENG_CHANNEL") : null;
				if (channel != null) {
					channelstr = Integer.toString(channel);
				} else {
					channelstr = "52bjd";
				}
			}
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return channelstr;
	}
	// One-shot read: a second call returns null until initLogin stores a new value.
	public static String getStartParams(){
		m_startParam_ret = m_startParams;
		m_startParams = null;
		return m_startParam_ret;
	}
	
	// Opens the SMS composer with the body filled in and does not send anything itself. It returns
	// false if the intent cannot be started.
	public static boolean sendSMS(String phoneNum, String sms) {
		boolean ret = true;
		try {
			String phoneTo = "smsto:" + phoneNum;
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(phoneTo));
			intent.putExtra("sms_body", sms);
			GameActivity.activity.startActivity(intent);
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}
	// ACTION_CALL dials straight away and needs the CALL_PHONE permission; a thrown exception
	// gives false.
	public static boolean callTel(String phoneNum){
		boolean ret = true;
		try{
			Intent phoneIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNum));
			GameActivity.activity.startActivity(phoneIntent);
		}catch(Exception e){
			ret = false;
		}
		
		return ret;
	}
	
	public static boolean unicomPay(String ordStr){
		boolean ret = true;
		return ret;
	}
	
	// Expects at least 11 '|'-separated fields; for "a|b|…|k", softcode is "a" and goodsID is "k".
	// Fewer fields cause an ArrayIndexOutOfBoundsException, which is caught and gives false.
	public static boolean zfbPay(String ordStr){
		boolean ret = true;
		try {
			String[] info = ordStr.split("\\|");
			Bundle goodBundle=new Bundle();
			goodBundle.putCharSequence("softcode", info[0]);
			goodBundle.putCharSequence("keys", info[1]);
			goodBundle.putCharSequence("company", info[2]);
			goodBundle.putCharSequence("customer", info[3]);
			goodBundle.putCharSequence("softgood", info[4]);
			goodBundle.putCharSequence("money", info[5]);
			goodBundle.putCharSequence("gamename", info[6]);
			goodBundle.putCharSequence("softserver", info[7]);
			goodBundle.putCharSequence("playername", info[8]);
			goodBundle.putCharSequence("orderno", info[9]);
			goodBundle.putCharSequence("goodsID", info[10]);
			Message mMsg = new Message();
			mMsg.what = 5;
			mMsg.setData(goodBundle);
			GameTool.mHandler.sendMessage(mMsg);
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}
	
	// Returns null when the telephony service is unavailable.
	public static String getIMSI(){
		TelephonyManager tm = (TelephonyManager)GameActivity.activity.getSystemService(Context.TELEPHONY_SERVICE);
		if(tm == null) return null;
		return tm.getSubscriberId();
	}
	
	// Returns null if there is no telephony service and "" if the query throws.
	public static String getDeviceId(){
		String did = null;
		try {
			TelephonyManager tm = (TelephonyManager)GameActivity.activity.getSystemService(Context.TELEPHONY_SERVICE);
			if(tm == null) return null;
			did = tm.getDeviceId();
			Log.d("imei", String.valueOf(did));
		} catch (Exception e) {
			did = "";
		}
		return did;
	}
	
	public static String getDeviceModel(){
		return Build.MODEL;
	}
	
	// Maps the first five IMSI digits to a carrier-name string; null or unlisted prefixes give the
	// unknown label. cmccPay and ctccPay check the same prefix groups.
	public static String getProviderName(){
		String imsi = getIMSI();
		if(imsi == null) return "未知";
		if(imsi.startsWith("46000")||imsi.startsWith("46002")||imsi.startsWith("46007"))
			return "中国移动";
		else if(imsi.startsWith("46001")||imsi.startsWith("46006"))
			return "中国联通";
		else if(imsi.startsWith("46003")||imsi.startsWith("46004"))
			return "中国电信";
		else if(imsi.startsWith("46020"))
			return "中国铁通";
		else 
			return "未知";
	}
	
	// Returns null with no telephony service, "" on exception, and otherwise whatever
	// getLine1Number gives.
	public static String getPhoneNum(){
		String phoneNum = "";
		try {
			TelephonyManager tm = (TelephonyManager)GameActivity.activity.getSystemService(Context.TELEPHONY_SERVICE);
			if(tm == null) return null;
			phoneNum = tm.getLine1Number();
		} catch (Exception e) {
			phoneNum = "";
		}
		return phoneNum;
	}
	
	// Falls back to "1.00" if the package lookup throws.
	public static String getVersionName(){
		String ver = "1.00";
		try{
			PackageManager pm = GameActivity.activity.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(GameActivity.activity.getPackageName(), 0);
			ver = pi.versionName;
		}catch(Exception e){}
		return ver;
	}
	// Falls back to 0 if the package lookup throws.
	public static int getVersionBuild(){
		int ver = 0;
		try{
			PackageManager pm = GameActivity.activity.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(GameActivity.activity.getPackageName(), 0);
			ver = pi.versionCode;
		}catch(Exception e){}
		return ver;
	}
	
	// Truncates GameActivity.m_batteryLevel toward zero.
	public static int getBatteryLevel(){
		return (int)GameActivity.m_batteryLevel;
	}
	
	/**
	 * 获取当前网络类型
	 * 0: 无网络
	 * 1: 移动网络
	 * 2: WIFI
	 */
	public static int getNetType(){
		// Any other active network type, such as Ethernet, also returns 0, the same as having no
		// network.
		int ret = 0;
		try {
			ConnectivityManager connMgr = (ConnectivityManager) GameActivity.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			if(connMgr != null){
				NetworkInfo nii = connMgr.getActiveNetworkInfo();
				if(nii != null){
					int nType = nii.getType();
					if(nType == ConnectivityManager.TYPE_MOBILE){
						ret = 1;
					}else if(nType == ConnectivityManager.TYPE_WIFI){
						ret = 2;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	// Should be paired with onPageEnd for the same page name for Umeng page tracking. Exceptions
	// are only logged.
	public static void onPageStart(String pageName){
		try {
			Log.e("进入页面",pageName);
			MobclickAgent.onPageStart(pageName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void onPageEnd(String pageName){
		try {
			Log.e("离开页面",pageName);
			MobclickAgent.onPageEnd(pageName);
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}
	public static void installShortcut(){
		
	}
	// Has no try block, so fewer than 11 fields or a null string throws to the caller. Unlike
	// zfbPay, it also carries ui_horizontal and uses message code 3.
	public static boolean pay10086(String orderstr)
	{//支付
		boolean nRet = true;
		Log.e("pay10086-----init",orderstr);
		String[] info = orderstr.split("\\|");
		Bundle goodBundle=new Bundle();
		goodBundle.putCharSequence("softcode", info[0]);
		goodBundle.putCharSequence("keys", info[1]);
		goodBundle.putCharSequence("company", info[2]);
		goodBundle.putCharSequence("customer", info[3]);
		goodBundle.putCharSequence("softgood", info[4]);
		goodBundle.putBoolean("ui_horizontal", ui_horizontal);
		goodBundle.putCharSequence("money", info[5]);
		goodBundle.putCharSequence("gamename", info[6]);
		goodBundle.putCharSequence("softserver", info[7]);
		goodBundle.putCharSequence("playername", info[8]);
		goodBundle.putCharSequence("orderno", info[9]);
		goodBundle.putCharSequence("goodsID", info[10]);
		Message mMsg = new Message();
		mMsg.what = 3;
		mMsg.setData(goodBundle);
		GameTool.mHandler.sendMessage(mMsg);
		return nRet;
	}
	public static int mInit10086 = 0;
	// Runs only for the first IMSI prefix group in getProviderName. Field 1 is the SMS destination
	// and is stored in CMCC_PHONE. The body is field 10 zero-padded to three digits, then '#',
	// gameChrId, '_', gameID; for example, "7" with 12 and 3 gives "007#12_3". A non-numeric field
	// 10 throws.
	public static boolean cmccPay(String orderstr)
	{//支付
		boolean nRet = false;
		String imsi = getIMSI();
		if(imsi != null && (imsi.startsWith("46000")||imsi.startsWith("46002")||imsi.startsWith("46007"))){
			String[] info = orderstr.split("\\|");
			SmsManager manager = SmsManager.getDefault();
			GameActivity.activity.CMCC_PHONE = info[1];
			String goodsId = String.format("%03d#%d_%d", Integer.valueOf(info[10]),gameChrId(),gameID());
			Log.e("SMS",goodsId);
			manager.sendTextMessage(info[1], null, goodsId, null, null);
			smsPayStart();
			nRet = true;
		}else{
			smsPayEnd("您的SIM卡目前不支持此短信支付功能！");
		}
		return nRet;         
	}
	// Works like cmccPay for the third prefix group; the body is "cz" plus field 10 padded to two
	// digits, so "5" gives "cz05".
	public static boolean ctccPay(String orderstr)
	{//支付
		boolean nRet = false;
		String imsi = getIMSI();
		if(imsi != null && (imsi.startsWith("46003")||imsi.startsWith("46004"))){
			String[] info = orderstr.split("\\|");
			GameActivity.activity.CNTEL_PHONE = info[1];
			SmsManager manager = SmsManager.getDefault();
			String goodsId = String.format("cz%02d", Integer.valueOf(info[10]));
			manager.sendTextMessage(info[1], null, goodsId, null, null);
			Log.e("ctccpay --p -",info[10]);
			Log.e("ctccpay --电信短信 -",info[1]+"--price : "+goodsId);
			smsPayStart();
			nRet = true;
		}else{
			smsPayEnd("您的SIM卡目前不支持此短信支付功能！");
		}
		return nRet;         
	}
	// Sends message 7, which starts WebActivity with these extras.
	public static void WebBrowser(String url,String title,boolean showToolbar) {		
		try {			
			Bundle b=new Bundle();
			b.putString("url", url);
			b.putString("title", title);
			b.putBoolean("showbar", showToolbar);	
			Message mMsg = new Message();
			mMsg.what = 7;
			mMsg.setData(b);
			GameTool.mHandler.sendMessage(mMsg);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	// The four values are pixel margins from each edge of the parent, not a size. Message 8
	// applies them on the UI thread.
	public static void showWebView(int left,int top, int right,int bottom, String url) {		
		Bundle b=new Bundle();
		b.putInt("left", left);
		b.putInt("top", top);
		b.putInt("right", right);
		b.putInt("bottom", bottom);
		b.putString("url", url);
		Message mMsg = new Message();
		mMsg.what = 8;
		mMsg.setData(b);
		GameTool.mHandler.sendMessage(mMsg);
		Log.e("tag","showWebView ---" + url);
	}
	// Posts a Runnable instead of a Message; INVISIBLE keeps the view's layout space.
	public static void hideWebView()
	{
		GameTool.mHandler.post(new Runnable() {
			public void run() {
				GameActivity.mWebView.setVisibility(View.INVISIBLE);
			}
		});
	}
	// Uses the same string-or-int lookup as getChannelName, but returns "" for a missing key or
	// package.
	public static String getMetaData(String name)
	{
		try {
			ApplicationInfo appInfo = GameActivity.activity.getPackageManager().getApplicationInfo(GameActivity.activity.getPackageName(), PackageManager.GET_META_DATA);
			String string = appInfo.metaData.getString(name);
			if (string==null){
				Integer channel = appInfo.metaData.containsKey(name) ? appInfo.metaData.getInt(name) : null;
				if (channel != null) {
					string = Integer.toString(channel);
				} else {
					string = "";
				}
			}
			return string;
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}

	public static void shareToQQ(String title, String summary,String imagetype,String imgUrl,String targetUrl){
	}
	
	// The map holds one entry. du is parsed as the event's integer value, and a non-numeric du
	// throws NumberFormatException to the caller.
	public static void sendUmengEvent(String id,String du,String numKey,String value){
		HashMap<String,String> m = new HashMap<String, String>();
		m.put(numKey, value);
		MobclickAgent.onEventValue(Cocos2dxActivity.getContext(), id, m, Integer.parseInt(du));
		Log.e("umeng enent",id+":"+du+":"+numKey+":"+value);
	}
	// Sends the text directly to a fixed number, with no composer shown.
	public static void smsUnicom(String text){
		SmsManager manager = SmsManager.getDefault();
		manager.sendTextMessage("10655454", null, text, null, null);
	}
}
