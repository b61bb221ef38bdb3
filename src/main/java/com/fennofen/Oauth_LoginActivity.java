/*
 * Runs the web-based authorization: it reads the request parameters from its launching intent,
 * builds the authorize URL and loads it in a WebView with JavaScript enabled. Pages from the
 * authorization server or the redirect address stay in the WebView, and any other link is handed
 * to an external viewer. The page reports the outcome through the AuthFunction bridge: closeWeb
 * passes a token to the oauth singleton and marks the activity authorized, while cancel only
 * finishes. Any other exit, except a configuration-change recreation, is reported as a cancel from
 * onDestroy.
 */
package com.fennofen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.net.URLEncoder;

public class Oauth_LoginActivity extends Activity {

	private String baseurl = "";		// oauth 服务器地址
	private static final String response_type = "code";	// 授权类型
	private static final String scope = "read%20write";
	private String client_id = ""; 						// 客户端ID
	private String redirect_uri = ""; 					// 授权回调地址
	private String state = "";  						//csrf防护
	private String accountType  = "";  					//用户系统（账号类型）
	private ProgressBar myProgressBar;
	private boolean istest;
	/**
	 * Set only by closeWeb; onDestroy reads it to decide whether to report a cancel.
	 */
	private Boolean authorized = false;
	
	private String url;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(this, "activity_oauth_login"));

		// initData must run first, because init loads the url field that initData builds.
		initData();
		init();
	}
	/**
	 * 初始化参数值
	 */
	private void initData() {
		
		// oauth.start puts these extras only after checking that none of them is null.
		Intent intent = getIntent(); 
		client_id = intent.getStringExtra("client_id");
		redirect_uri = intent.getStringExtra("redirect_uri");
		state = intent.getStringExtra("state");
		accountType = intent.getStringExtra("accountType");
		istest = intent.getBooleanExtra("istest",false);
		// istest picks between two fixed server bases; the chosen baseurl also decides which links
		// MyWebViewClient keeps inside the app.
		if (istest) {
			baseurl = "http://203.0.113.10:9999/oauth";
		} else {
			baseurl = "http://oauth.example:9999/oauth";
		}
		url = baseurl + "/authorize?response_type=" + response_type
				+ "&scope=" + scope 
				+ "&client_id=" + client_id
				+ "&redirect_uri=" + URLEncoder.encode(redirect_uri) 
				+ "&state=" + state
				+ "&accountType=" +accountType
				+ "&comefrom=app";
		Log.e("","url = "+url);
	}
	
	/**
	 * 初始化 Webview 组件
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void init() {
		WebView mWebView = findViewById(ResourceUtil.getId(this, "webView_oauth"));
		myProgressBar = findViewById(ResourceUtil.getId(this, "myProgressBar"));

		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);// 启用支持javascript
		
		// 添加js交互接口类，并起别名 AuthFunction
		mWebView.addJavascriptInterface(new MyJavascriptInterface(), "AuthFunction");
		mWebView.setWebViewClient(new MyWebViewClient());
		mWebView.setWebChromeClient(new MyWebChromeClient());
		mWebView.loadUrl(url);
	}
	
	/**
	 * 重载WebViewClient，确保认证服务器与回调地址的网页在应用程序内打开，其他网站交给浏览器（不可调用js交互接口）
	 */
	class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true in both branches means the WebView never navigates on its own:
			// allowed prefixes are reloaded here, and everything else goes to whatever app handles
			// ACTION_VIEW.
			if (url.startsWith(baseurl) || url.startsWith(redirect_uri)) {
				view.loadUrl(url);
			} else {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
			return true;
		}
	}
	
	/**
	 * 重载ChromeClient，可以在onProgressChanged方法中更新进度条
	 *
	 */
	class MyWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			// At 100 the bar hides; a later load below 100 shows it again before the progress
			// value is updated.
			if (newProgress == 100) {
				myProgressBar.setVisibility(ProgressBar.GONE);
			} else {
				if (ProgressBar.GONE == myProgressBar.getVisibility()) {
					myProgressBar.setVisibility(ProgressBar.VISIBLE);
				}
				myProgressBar.setProgress(newProgress);
			}
		}
	}
	
	/**
	 * js交互
	 *
	 */
	public class MyJavascriptInterface {
		
		/**
		 * 关闭WebView，并回调认证结果
		 */
		@JavascriptInterface	// 申明 js 可调用类型
		public void closeWeb(String access_token , String tokenType , String refreshToken ,
				String callback_scope , String expiresIn ,String account_type ,String username ) {
			
			Oauth2AccessToken oauth2AccessToken = new Oauth2AccessToken(access_token, tokenType, refreshToken,
					callback_scope, expiresIn, account_type, username);
			oauth.getInstance().success(oauth2AccessToken);
			
			// Must be set before finish so that onDestroy does not also report a cancel after the
			// success callback.
			authorized = true;
			finish();
		}
		
		/**
		 * 取消认证，关闭WebView
		 */
		@JavascriptInterface
		public void cancel() {
			// No callback is made here; the cancel reaches the listener through onDestroy, because
			// authorized is still false.
			finish();
		}
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(!authorized && !isChangingConfigurations()){	// 转屏等重建不是取消
			oauth.getInstance().cancel();
		}
	}
	
}
