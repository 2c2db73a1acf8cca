package com.sylaza.oauth.proto;

/**
 * An OAuth token with its secret and the raw response it came in.
 */
public class Token extends org.scribe.model.Token {
	private static final long serialVersionUID = 1L;

	public Token(String pToken, String pSecret, String pRawResponse) {
		super(pToken, pSecret, pRawResponse);
	}
}
