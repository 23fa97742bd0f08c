/*
 * Shows a consent screen before the game and decides whether it is needed at all. init wires the
 * buttons, hides the embedded web view and reads a stored flag under skey: "0" shows the consent
 * text, and any other value goes straight to LSGame. Agreeing stores "1" so later launches skip
 * this screen. Declining opens a confirmation dialog that can end the process. Links in the text
 * load a policy page into the web view, which the close button or Back hides again.
 */
package cn.raldetia.pdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.raldetia.egret.sdk.UtilTools;

public class PrivacyActivity extends Activity  {

	private WebView m_webView;
	private Button m_btnwebclose;
	/**
	 * Preference key for the consent flag; onbtnClick writes "1" on agreement, and init treats any
	 * stored value other than "0" as consent already given.
	 */
	private String skey="PrivacyActivity_FirstIn";

   @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy);
		init();
	}

	private void init()
	{
		m_webView = findViewById(R.id.webview);
		m_webView.getSettings().setJavaScriptEnabled(true);
		m_btnwebclose=findViewById(R.id.btnwebclose);
		Button btnclose=findViewById(R.id.dialog_button_cancel);
		Button btnok=findViewById(R.id.dialog_button_ok);
		m_btnwebclose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				closeWebView();
			}
		});
		btnclose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Cancel passes 4, but onbtnClick only tells 0 apart from the rest, so any
				// non-zero id leads to the decline dialog.
				onbtnClick(4);
			}
		});
		btnok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onbtnClick(0);
			}
		});

		closeWebView();

		String sFirstIn=UtilTools.loadKeyValueData(skey,"0");
		if(sFirstIn.equals("0")) {
			startDialog();
		}else{
			finishActivity();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed here: it hides an open policy page and otherwise does nothing,
		// so it can neither dismiss the consent nor leave the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(m_webView.getVisibility()==View.VISIBLE){
				closeWebView();
			}

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void startDialog() {
		TextView showText = this.findViewById(R.id.dialog_message);

		SpannableStringBuilder spannable = new SpannableStringBuilder();
		spannable.append("    感谢您对本游戏的支持!我们非常重视您的个人信息和隐私保护。为了更好地保障您的个人权益，在您使用我们的产品前，请务必审慎阅读《隐私政策》和《用户协议》内的所有条款，尤其是:\n 1.我们对您的个人信息的收集/保存/使用/对外提供/保护等规则条款，以及您的用户权利等条款;\n 2. 约定我们的限制责任、免责条款;\n如您对以上协议有任何疑问，可通过人工客服与我们联系。您点击“同意并继续”的行为即表示您已阅读完毕并同意以上协议的全部内容。");
		// Each span runs from the title's index for its full length, brackets included; the first
		// title passes type 0 to onTextClick and the second passes type 1.
		int index1=spannable.toString().indexOf("《隐私政策》");
		spannable.setSpan(new ClickableSpan() {
			@Override
			public void onClick(@NonNull View widget) {
				onTextClick(0);
			}

			@Override
			public void updateDrawState(@NonNull TextPaint ds) {
				super.updateDrawState(ds);
				ds.setColor(Color.RED);     //设置文字颜色
				ds.setUnderlineText(true);      //设置下划线
			}
		},index1 , index1+"《隐私政策》".length(), 0);
		int index2=spannable.toString().indexOf("《用户协议》");
		spannable.setSpan(new ClickableSpan() {
			@Override
			public void onClick(@NonNull View widget) {
				onTextClick(1);
			}

			@Override
			public void updateDrawState(@NonNull TextPaint ds) {
				super.updateDrawState(ds);
				ds.setColor(Color.RED);     //设置文字颜色
				ds.setUnderlineText(true);      //设置下划线
			}
		},index2, index2+"《用户协议》".length(), 0);

		// Without LinkMovementMethod the spans would be drawn in red but would not receive taps.
		showText.setMovementMethod(LinkMovementMethod.getInstance());
		showText.setText(spannable, TextView.BufferType.SPANNABLE);


	}

	public void onTextClick(int nType){
		String strUrl=UtilTools.getPolicyUrl(nType);
		openWebView(strUrl);
	}

	public void openWebView(String strurl){
		m_btnwebclose.setVisibility(View.VISIBLE);
		m_webView.setVisibility(View.VISIBLE);
		// A plain WebViewClient keeps followed links inside this view instead of handing them to a
		// browser.
		m_webView.setWebViewClient(new WebViewClient());
		m_webView.loadUrl(strurl);
	}
	public void closeWebView(){
		m_webView.setVisibility(View.INVISIBLE);
		m_btnwebclose.setVisibility(View.INVISIBLE);
	}

	private void onbtnClick(int nid){
		if(nid==0){
			UtilTools.saveKeyValueData(skey,"1");
			finishActivity();
		}else{
			onPrivacyCancel();
		}
	}

	private void onPrivacyCancel() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("确定不同意用户协议及隐私政策吗？将无法为您继续提供游戏服务");
		// The positive button only closes this dialog and returns to the consent screen; the
		// negative one ends the process without saving anything, so consent is asked again on the
		// next launch.
		builder.setPositiveButton("再看看", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("不同意并退出", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				System.exit(0);
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	private void finishActivity() {
		// Starts LSGame and finishes this activity so it is gone from the back stack; the fade
		// override applies to this switch.
		Intent intent = new Intent(this, LSGame.class);
		startActivity(intent);
		this.finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
