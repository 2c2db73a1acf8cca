/*
 * Exposes only the body of a scribe response; only this package, through Request.send, builds one.
 */
package com.sylaza.oauth.http;

/**
 * The response to a Request.
 */
public class Response {
	private final org.scribe.model.Response mResponse;

	Response(org.scribe.model.Response pResponse) {
		mResponse = pResponse;
	}

	public String getBody() {
		return mResponse.getBody();
	}
}
