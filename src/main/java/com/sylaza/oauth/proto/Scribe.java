package com.sylaza.oauth.proto;

import com.sylaza.oauth.http.Request;

import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

/**
 * OAuth 1.0a calls of one service, handed to org.scribe.
 */
public class Scribe {
	private final OAuthService mService;

	public Scribe(OAuthService pService) {
		mService = pService;
	}

	public Token getRequestToken() {
		org.scribe.model.Token token = mService.getRequestToken();
		return new Token(token.getToken(), token.getSecret(), token.getRawResponse());
	}

	/** Returns the raw body of the access token response. */
	public String getAccessToken(Token pRequestToken, String pVerifier) {
		return mService.getAccessToken(pRequestToken, new Verifier(pVerifier)).getRawResponse();
	}

	public void signRequest(Request pRequest, Token pToken) {
		mService.signRequest(pToken, pRequest.getOAuthRequest());
	}
}
