/*
 * Robolectric tests for oauth.getInstance().start(...) run from a bare Activity. Each test fakes
 * which companion packages are installed, then checks which activity start() launches and with
 * which extras. It then sends the "OAuth2.0_callback" broadcast and checks what reaches the
 * Recorder. The singleton's listener is replaced in setUp before every test, so counts never carry
 * over between tests.
 */
package com.fennofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OauthTest {

	/** 记录回调的监听 */
	static class Recorder implements ColorfulLifeOAuthListener {
		/**
		 * Holds the last token delivered; the counters let a test prove that a second broadcast is
		 * not delivered again.
		 */
		Oauth2AccessToken token;
		int completes, cancels;

		public void onComplete(Oauth2AccessToken token) {
			this.token = token;
			completes++;
		}

		public void onCancel() {
			cancels++;
		}
	}

	Activity activity;
	Recorder listener = new Recorder();

	@Before
	public void setUp() {
		// setup() drives the activity through create, start and resume, so it can start activities
		// and register receivers.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// 宿主以 Android 14 为目标：动态注册的广播接收者须标明是否导出
		System.setProperty("robolectric.validateReceiverExportFlags", "true");
		activity.getApplicationInfo().targetSdkVersion = 34;
		// The singleton outlives each test, so the fresh Recorder must be installed here every
		// time.
		oauth.getInstance().setOAuthlisener(listener);
	}

	void install(String packageName) {
		// A PackageInfo with only a package name is enough to make the package count as installed.
		// It declares no activities.
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(activity.getPackageManager()).installPackage(info);
	}

	void callback(boolean isok) {
		// The extras carry the same values that assertToken expects; "isok" selects completion
		// (true) or cancel (false).
		activity.sendBroadcast(new Intent("OAuth2.0_callback").putExtra("isok", isok)
				.putExtra("access_token", "at").putExtra("tokenType", "bearer").putExtra("refreshToken", "rt")
				.putExtra("callback_scope", "read").putExtra("expiresIn", "3600")
				.putExtra("account_type", "czy").putExtra("username", "li"));
		// The broadcast is queued on the main looper, and idling it delivers the broadcast before
		// the assertions run.
		ShadowLooper.idleMainLooper();
	}

	/** 回调的七个值（与 callback 所发相同） */
	static void assertToken(Oauth2AccessToken token) {
		assertEquals("at", token.getAccessToken());
		assertEquals("bearer", token.getTokenType());
		assertEquals("rt", token.getRefreshToken());
		assertEquals("read", token.getScope());
		assertEquals("3600", token.getExpiresIn());
		assertEquals("czy", token.getAccountType());
		assertEquals("li", token.getUsername());
	}

	@Test
	public void nullParameterIsRefused() {
		// A null redirect URI must give the error toast and start no activity at all.
		oauth.getInstance().start(activity, "cid", null, "st", "czy", false);
		assertEquals("传参错误", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void czyAppSignsInAndItsBroadcastCompletes() {
		install("cn.net.cyberway");
		oauth.getInstance().start(activity, "cid", "http://host/cb", "st", "czy", true);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("cn.net.cyberway/cn.net.cyberway.activity.Oauth_LoginActivity",
				intent.getComponent().flattenToString());
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("cid", intent.getStringExtra("client_id"));
		assertEquals("http://host/cb", intent.getStringExtra("redirect_uri"));
		assertEquals("st", intent.getStringExtra("state"));
		assertEquals("czy", intent.getStringExtra("accountType"));
		assertEquals(true, intent.getBooleanExtra("istest", false));

		callback(true);
		assertToken(listener.token);

		// A second identical broadcast leaves completes at 1, so one start() yields at most one
		// callback.
		callback(true);
		assertEquals(1, listener.completes);
	}

	@Test
	public void colourHolderAppCancels() {
		// The second companion package, with account type "cgj", must be routed to its own login
		// activity.
		install("com.ewit.colourlifepmnew.activity");
		oauth.getInstance().start(activity, "cid", "http://host/cb", "st", "cgj", false);
		assertEquals("com.ewit.colourlifepmnew.activity/com.ewit.colourlifepmnew.activity.Oauth_LoginActivity",
				shadowOf(activity).getNextStartedActivity().getComponent().flattenToString());
		// With isok false the listener gets onCancel once and onComplete never.
		callback(false);
		assertEquals(1, listener.cancels);
		assertEquals(0, listener.completes);
	}

	@Test
	public void companionAppThatCannotStartAsksForUpdate() {
		// With activity checking on, starting an activity that nothing declares throws. Because
		// the installed packages declare none, start() must fall back to a per-app update toast.
		shadowOf(activity.getApplication()).checkActivities(true);
		install("cn.net.cyberway");
		oauth.getInstance().start(activity, "cid", "http://host/cb", "st", "czy", false);
		assertEquals("请安装最新的彩之云客户端", ShadowToast.getTextOfLatestToast());
		install("com.ewit.colourlifepmnew.activity");
		oauth.getInstance().start(activity, "cid", "http://host/cb", "st", "cgj", false);
		assertEquals("请安装最新的彩管家客户端", ShadowToast.getTextOfLatestToast());
	}
}
