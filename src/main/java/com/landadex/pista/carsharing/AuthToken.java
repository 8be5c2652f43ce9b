package com.landadex.pista.carsharing;

/**
 * OAuth session as the token endpoint returns it: the access token sent as bearer, the refresh
 * token that renews it, and when it expires (epoch milliseconds).
 */
public class AuthToken {

	private final String token;
	private final String refreshToken;
	private final long expires;

	public AuthToken(String token, String refreshToken, long expires) {
		this.token = token;
		this.refreshToken = refreshToken;
		this.expires = expires;
	}

	public String getToken() {
		return token;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public long getExpires() {
		return expires;
	}
}
