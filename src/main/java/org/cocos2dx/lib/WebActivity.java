/*
 * Shows a full-screen XWebView that loads the URL from its launch extras, which GameTool's message
 * 7 supplies. An optional toolbar shows the title, an exit button and a reload button. The static
 * activity field points to the live instance. The back key closes the page rather than moving back
 * through web history.
 */
package org.cocos2dx.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.raldetia.core.R;

@SuppressLint("SetJavaScriptEnabled")
public class WebActivity extends Activity {
	public static WebActivity activity=null;
	private XWebView mWebView=null;
	
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		activity = this;		
		setContentView(R.layout.webview);
		
		mWebView = findViewById(R.id.webkit);		
		
		Bundle b=getIntent().getExtras();		
		String url=b.getString("url");
		
		View view = findViewById(R.id.toolbar);
		// When showbar is false the toolbar is made INVISIBLE, which still keeps its space.
		if(b.getBoolean("showbar")){
			view.setVisibility(View.VISIBLE);
			TextView text = findViewById(R.id.textTitle);
			text.setText(b.getString("title") + "");
		}
		else {
			view.setVisibility(View.INVISIBLE);
		}
		
		if(url!=null&&url.length()>0)
			openUrl(url);
		
		Button btnExit = findViewById(R.id.btn_exit);
		btnExit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		Button btnRefresh = findViewById(R.id.btn_refresh);
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mWebView.reload();
			}
		});
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// An older instance being destroyed must not clear a reference already taken by a newer
		// one.
		if (activity == this) {
			activity = null;
		}
	}
	public void openUrl(String url){
		mWebView.loadUrl(url);
	}
	
	//重写键盘回调
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isDown = false;
		if(KeyEvent.KEYCODE_BACK==keyCode){
			finish();
			isDown = true;
		}
		else{
			isDown = super.onKeyDown(keyCode, event);
		}
		return isDown;
	}
}
