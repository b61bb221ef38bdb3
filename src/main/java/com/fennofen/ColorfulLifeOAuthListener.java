/*
 * Callback contract through which the authorization result or its cancellation is delivered.
 */
package com.fennofen;

public interface ColorfulLifeOAuthListener {
	/**
	 * 第三方登录授权完成回调
	 * @param token 授权过程返回值
	 */
	public void onComplete(Oauth2AccessToken token);
	/**
	 * 第三方登录授权取消回调
	 */
	public void onCancel();
}
