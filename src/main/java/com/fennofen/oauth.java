/*
 * Single shared entry point that starts an authorization and relays its result to one listener.
 * start validates the arguments, then either launches a login activity inside an installed client
 * app and waits for its result broadcast, or opens this library's web-based Oauth_LoginActivity
 * when that app is missing. Both paths end in success or cancel, which forward to the listener, so
 * setOAuthlisener has to be called before the flow finishes. myReceiver and mReceiverTag track a
 * pending broadcast between a start and its reply, and that pending receiver is cleared either by
 * the reply or by the next start.
 */
package com.fennofen;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class oauth {
	
	/**
	 * Created lazily by getInstance and kept for the life of the process; Oauth_LoginActivity and
	 * MyReceiver both report through this one instance.
	 */
	private static oauth instance= null; 	// 单例模式
	private Context mContext;  				// 上下文
	private ColorfulLifeOAuthListener listener;
	
	private static final String ColorHolderPackageName = "com.ewit.colourlifepmnew.activity";	// 彩管家包名
	private static final String CZYPackageName = "cn.net.cyberway";				// 彩之云包名
	private static final String BroadcastAction = "OAuth2.0_callback";			// 广播action
	private MyReceiver myReceiver;
	private boolean mReceiverTag = false;		// 广播接受者标识
	
	// 同步
	public static synchronized oauth getInstance(){
		if(instance == null){
			instance = new oauth();
		}
		return instance;
	}
	
	/**
	 * 启动oauth认证
	 * @param context 认证发起方上下文
	 * @param client_id 客户端ID
	 * @param redirect_uri 回调地址
	 * @param state 事务ID
	 * @param accountType	用户系统
	 */
	public void start(Context context , String client_id , String redirect_uri , String state , String accountType , Boolean istest) {
		mContext = context.getApplicationContext();	// 单例不留住发起方 Activity
		Intent intent = new Intent(context, Oauth_LoginActivity.class);
		//校验并传递参数给LoginActivity
		if(client_id==null||redirect_uri==null||state==null||accountType==null||istest==null){
			Toast.makeText(context, "传参错误", Toast.LENGTH_SHORT).show();
			return;
		}
		// At most one receiver is registered at a time: one left over from a start whose broadcast
		// never arrived is removed before the new flow begins.
		if(mReceiverTag){		// 上次认证的广播未到：先注销其广播接收者
			mReceiverTag = false;
			mContext.unregisterReceiver(myReceiver);
		}
		intent.putExtra("client_id", client_id);
		intent.putExtra("redirect_uri", redirect_uri);
		intent.putExtra("state", state);
		intent.putExtra("accountType", accountType);
		intent.putExtra("istest", istest);
		// 判断用户系统(判断彩之云、彩管家应用包名) ， 应用程序不存在则调用网页版认证，否则执行其应用程序
		if("czy".equals(accountType)){
			if(isAvilible(context, CZYPackageName)){
				try {
					// 开启　cn.net.cyberway 下  LoginActivity 认证
					ComponentName comp = new ComponentName(CZYPackageName, CZYPackageName+".activity.Oauth_LoginActivity");
					intent.setComponent(comp);
					intent.setAction(Intent.ACTION_VIEW);
					// If this throws, for example because the target activity does not exist in
					// the installed version, the catch shows a toast and no receiver is
					// registered, since registration comes after this call.
					context.startActivity(intent);
					mReceiverTag = true;   // 标识注册了广播接收者
					// 实例化过滤器并设置要过滤的广播
					IntentFilter intentFilter = new IntentFilter(BroadcastAction);
					// 实例化广播监听
					myReceiver = new MyReceiver();
					// 注册广播
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {	// 须标明导出：广播来自客户端应用
						mContext.registerReceiver(myReceiver, intentFilter, Context.RECEIVER_EXPORTED);
					} else {
						mContext.registerReceiver(myReceiver, intentFilter);
					}
				} catch (Exception e) {
					Toast.makeText(mContext, "请安装最新的彩之云客户端", Toast.LENGTH_SHORT).show();
				}
			}else {
				// 打开Oauth网页版认证
				context.startActivity(intent);
			}
		}else {
			if(isAvilible(context, ColorHolderPackageName)){
				try {
					// 开启　com.ewit.colourlifepmnew.activity 下  LoginActivity 认证
					ComponentName comp = new ComponentName(ColorHolderPackageName, ColorHolderPackageName+".Oauth_LoginActivity");
					intent.setComponent(comp);
					intent.setAction(Intent.ACTION_VIEW);
					context.startActivity(intent);
					mReceiverTag = true;   // 标识注册了广播接收者
					// 实例化过滤器并设置要过滤的广播
					IntentFilter intentFilter = new IntentFilter(BroadcastAction);
					// 实例化广播监听
					myReceiver = new MyReceiver();
					// 注册广播
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {	// 须标明导出：广播来自客户端应用
						mContext.registerReceiver(myReceiver, intentFilter, Context.RECEIVER_EXPORTED);
					} else {
						mContext.registerReceiver(myReceiver, intentFilter);
					}
				} catch (Exception e) {
					Toast.makeText(mContext, "请安装最新的彩管家客户端", Toast.LENGTH_SHORT).show();
				}
			}else {
				// 打开Oauth网页版认证
				context.startActivity(intent);
			}
		}
	}
	
	/**
	 * 检查应用是否已安装
	 */
	private static boolean isAvilible(Context context, String packageName) {  
        //获取packagemanager  
        final PackageManager packageManager = context.getPackageManager();  
        //获取所有已安装程序的包信息  
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);  
        //用于存储所有已安装程序的包名  
        List<String> packageNames = new ArrayList<String>();  
        //从packageInfos中将包名字逐一取出，压入packageNames中  
        if(packageInfos != null){  
            // Collects every installed package name and then checks membership; a null list leaves
            // the collection empty, so the result is false.
            for(int i = 0; i < packageInfos.size(); i++){  
                String packName = packageInfos.get(i).packageName;  
                packageNames.add(packName);  
            }  
        }  
        //判断packageNames中是否有目标程序的包名，有TRUE，没有FALSE  
        return packageNames.contains(packageName);  
	}
	
	
	/**
	 * Replaces any earlier listener; success and cancel call it directly, so it must be set before
	 * start is used.
	 */
	public void setOAuthlisener(ColorfulLifeOAuthListener listener) {
		this.listener = listener;
	}
	
	// 调用授权成功后的结果
	public void success(Oauth2AccessToken oauth2AccessToken){
		listener.onComplete(oauth2AccessToken);
	}
	// 调用取消认证后的结果
	public void cancel(){
		listener.onCancel();
	}
	
	public class MyReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if (BroadcastAction.equals(intent.getAction())) {
				// A missing isok extra defaults to false and is treated as a cancel.
				boolean isok = intent.getBooleanExtra("isok", false);
				if(isok){
					String access_token = intent.getStringExtra("access_token");
					String tokenType = intent.getStringExtra("tokenType");
					String refreshToken = intent.getStringExtra("refreshToken");
					String callback_scope = intent.getStringExtra("callback_scope");
					String expiresIn = intent.getStringExtra("expiresIn");
					String account_type = intent.getStringExtra("account_type");
					String username = intent.getStringExtra("username");
					// Each field comes from a string extra; an absent extra gives null in the
					// token rather than an error.
					Oauth2AccessToken oauth2AccessToken = new Oauth2AccessToken(access_token, tokenType, refreshToken,
							callback_scope, expiresIn, account_type, username);
					oauth.this.success(oauth2AccessToken);
				}else {
					oauth.this.cancel();
				}
				
				// Unregisters after the result is dispatched; the tag check stops the same
				// receiver from being unregistered twice, which would throw
				// IllegalArgumentException.
				if(myReceiver != null && mReceiverTag){
					mReceiverTag = false;		// 标识广播接收者已注销
					oauth.this.mContext.unregisterReceiver(myReceiver);		// 注销广播
				}
			}
			
		}
		
	}

}
