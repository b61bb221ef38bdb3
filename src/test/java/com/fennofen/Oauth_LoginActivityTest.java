/*
 * Tests the web sign-in path, taken when no companion package is installed. start() launches
 * Oauth_LoginActivity, and each test builds that activity from the very intent start() produced.
 * The tests then check the authorize URL it loads and the "AuthFunction" JavaScript bridge. They
 * also check the progress bar and which URLs the WebView may open. A cancel reaches the listener
 * only when a cancelled activity is destroyed, not when it is recreated.
 */
package com.fennofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Oauth_LoginActivityTest {

	OauthTest.Recorder listener = new OauthTest.Recorder();
	ActivityController<Oauth_LoginActivity> controller;
	WebView webView;

	/** 无客户端时 start(...) 打开网页版认证 */
	void open(boolean istest) {
		// A fresh host with no companion packages forces start() onto the web path.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		oauth.getInstance().setOAuthlisener(listener);
		// The redirect URI has its own query so the test can check that "?" and "=" are
		// percent-encoded in the loaded URL.
		oauth.getInstance().start(host, "cid", "http://host/cb?a=1", "st", "cgj", istest);
		Intent intent = shadowOf(host).getNextStartedActivity();
		assertEquals(Oauth_LoginActivity.class.getName(), intent.getComponent().getClassName());
		controller = Robolectric.buildActivity(Oauth_LoginActivity.class, intent).setup();
		webView = controller.get().findViewById(ResourceUtil.getId(controller.get(), "webView_oauth"));
	}

	Oauth_LoginActivity.MyJavascriptInterface bridge() {
		// The page calls into the activity through the object registered under the name
		// "AuthFunction".
		return (Oauth_LoginActivity.MyJavascriptInterface) shadowOf(webView).getJavascriptInterface("AuthFunction");
	}

	@Test
	public void opensAuthorizeUrl() {
		// Both "scope=read%20write" and "comefrom=app" are fixed, and the redirect URI arrives
		// fully encoded, e.g. "?a=1" becomes "%3Fa%3D1".
		String query = "/authorize?response_type=code&scope=read%20write&client_id=cid"
				+ "&redirect_uri=http%3A%2F%2Fhost%2Fcb%3Fa%3D1&state=st&accountType=cgj&comefrom=app";
		open(false);
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertEquals("http://oauth.example:9999/oauth" + query, shadowOf(webView).getLastLoadedUrl());
		// With istest true only the host and port change; the path and query are identical.
		open(true);
		assertEquals("http://203.0.113.10:9999/oauth" + query, shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void pageSignsIn() {
		open(false);
		// The arguments follow the Oauth2AccessToken constructor order, and the call both delivers
		// the token and finishes the activity.
		bridge().closeWeb("at", "bearer", "rt", "read", "3600", "czy", "li");
		OauthTest.assertToken(listener.token);
		assertTrue(controller.get().isFinishing());
		// Destroying the activity after a successful sign-in must not also report a cancel.
		controller.destroy();
		assertEquals(0, listener.cancels);
	}

	@Test
	public void pageCancels() {
		open(false);
		controller.recreate();		// 转屏不是取消
		assertEquals(0, listener.cancels);
		// recreate() builds a new activity and WebView, so the view and its bridge must be looked
		// up again.
		webView = controller.get().findViewById(ResourceUtil.getId(controller.get(), "webView_oauth"));
		bridge().cancel();
		assertTrue(controller.get().isFinishing());
		// cancel() only finishes the activity; onCancel fires later, when the activity is
		// destroyed.
		assertEquals(0, listener.cancels);
		controller.destroy();
		assertEquals(1, listener.cancels);
	}

	@Test
	public void progressBarFollowsThePage() {
		open(false);
		ProgressBar bar = controller.get().findViewById(ResourceUtil.getId(controller.get(), "myProgressBar"));
		WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
		// Below 100 the bar shows the value, at 100 it hides, and a later 10 shows it again, as
		// for a second page load.
		chrome.onProgressChanged(webView, 40);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(40, bar.getProgress());
		chrome.onProgressChanged(webView, 100);
		assertEquals(View.GONE, bar.getVisibility());
		chrome.onProgressChanged(webView, 10);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(10, bar.getProgress());
	}

	@Test
	public void onlyServerAndCallbackPagesLoadInTheWebView() {
		open(false);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// Server URLs are loaded by the activity into the same WebView, which is why the call
		// returns true.
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://oauth.example:9999/oauth/next"));
		assertEquals("http://oauth.example:9999/oauth/next", shadowOf(webView).getLastLoadedUrl());
		// URLs under the redirect URI also load in the WebView, so the page can finish the code
		// exchange.
		client.shouldOverrideUrlLoading(webView, "http://host/cb?a=1&code=c");
		assertEquals("http://host/cb?a=1&code=c", shadowOf(webView).getLastLoadedUrl());
		// Any other URL is not loaded. It is handed to another activity as the intent's data.
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://other.example/page"));
		assertEquals("http://host/cb?a=1&code=c", shadowOf(webView).getLastLoadedUrl());
		assertEquals("http://other.example/page", shadowOf(controller.get()).getNextStartedActivity().getDataString());
	}
}
