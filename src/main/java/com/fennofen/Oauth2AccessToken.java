/*
 * Immutable holder for one OAuth 2.0 authorization result: the constructor stores seven strings
 * exactly as given, and the getters return them unchanged. No field is ever parsed or checked, so
 * a null or empty value passes straight through to callers.
 */
package com.fennofen;

/**
 * 授权结果
 */
public class Oauth2AccessToken {

	private String accessToken;
	private String tokenType;
	private String refreshToken;
	private String scope;
	/**
	 * Kept as text such as "3600" and never turned into a number or a time here.
	 */
	private String expiresIn;
	private String accountType;		// 用户系统（账号类型）
	private String username;

	/**
	 * The parameter order matches the seven extras the sign-in paths hand back, from access token
	 * through to username.
	 */
	public Oauth2AccessToken(String accessToken, String tokenType, String refreshToken,
			String scope, String expiresIn, String accountType, String username) {
		this.accessToken = accessToken;
		this.tokenType = tokenType;
		this.refreshToken = refreshToken;
		this.scope = scope;
		this.expiresIn = expiresIn;
		this.accountType = accountType;
		this.username = username;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getTokenType() {
		return tokenType;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public String getScope() {
		return scope;
	}

	public String getExpiresIn() {
		return expiresIn;
	}

	public String getAccountType() {
		return accountType;
	}

	public String getUsername() {
		return username;
	}
}
