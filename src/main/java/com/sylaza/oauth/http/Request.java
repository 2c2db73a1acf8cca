/*
 * Wraps a scribe OAuthRequest behind the app's own verb type; Scribe signs it through
 * getOAuthRequest before send.
 */
package com.sylaza.oauth.http;

import org.scribe.model.OAuthRequest;

/**
 * A request to an OAuth protected resource.
 */
public class Request {
	public enum Verb {
		GET, POST
	}

	private final OAuthRequest mRequest;

	public Request(Verb pVerb, String pUrl) {
		// Maps the verb by constant name, so each Verb here must also exist in scribe's Verb.
		mRequest = new OAuthRequest(org.scribe.model.Verb.valueOf(pVerb.name()), pUrl);
	}

	public void addBodyParameter(String pKey, String pValue) {
		mRequest.addBodyParameter(pKey, pValue);
	}

	public OAuthRequest getOAuthRequest() {
		return mRequest;
	}

	public Response send() {
		return new Response(mRequest.send());
	}
}
