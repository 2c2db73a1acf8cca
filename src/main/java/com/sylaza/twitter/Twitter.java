/*
 * Runs a three-step OAuth exchange with Twitter and then signs API calls with the result.
 * getOauthTokenURL must run first: it stores a request token in the shared static requestToken and
 * returns the authorize link. getAccessToken then trades that token and the user's verifier for
 * the static accessToken, which verifyAccount and updateStatus use to sign their GET and POST
 * requests. Each method builds its own Scribe from the properties file.
 */
package com.sylaza.twitter;

import android.util.Log;

import com.sylaza.oauth.encoders.URL;
import com.sylaza.oauth.http.Request;
import com.sylaza.oauth.http.Response;
import com.sylaza.oauth.proto.Scribe;
import com.sylaza.oauth.proto.Token;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * @Twitter.java This class contain all the method related to Twitter.
 * 
 */

public class Twitter extends Spec
{
	private static final String PROTECTED_RESOURCE_URL = "http://api.twitter.com/1/account/verify_credentials.xml";
	private static final String PROTECTED_STATUS_URL = "http://api.twitter.com/1/statuses/update.xml";
	private static final String PROPERTIES_FILE = "twitter.properties";

	/**
	 * The secret group is lazy, so any trailing parameters fall into the optional group; for
	 * example "oauth_token=a&oauth_token_secret=b&screen_name=c" gives token "a" and secret "b".
	 */
	private static final String TOKEN_REGEX = "oauth_token=(\\S*)&oauth_token_secret=(\\S*?)(&(.*))?";
	private static final String AUTHORIZE_URL = "https://twitter.com/oauth/authorize?oauth_token=";
	Scribe scribe;
	
	private static Token requestToken;

	public static Token accessToken = null;

	public static String getOauthTokenURL() {

		Log.e("Twitter ", " token url1:-"  );
		
		Scribe scribe = createFrom(PROPERTIES_FILE);
		Log.e("Twitter ", " Scribe " + scribe);
		
		// Kept in a static field because getAccessToken needs this same token in a later call.
		requestToken = scribe.getRequestToken(); 
		
		Log.e("Twitter:---->", "Request token :-" + requestToken.getToken());
			
			return AUTHORIZE_URL + requestToken.getToken();
		
	}

	public static String getAccessToken(String verifier)
	{
		Scribe scribe = createFrom(PROPERTIES_FILE);
		String resp = scribe.getAccessToken(requestToken, verifier);

		accessToken = parseTokens(resp);

		// Takes everything after the first "screen_name=" up to the end of the response, so the
		// result is just the name only when that parameter comes last.
		String username = resp.substring(resp.indexOf("screen_name=")
				+ "screen_name=".length());

		return username;
	}


	public static String verifyAccount() {

			Scribe scribe = createFrom(PROPERTIES_FILE);
			Request request = new Request(Request.Verb.GET, PROTECTED_RESOURCE_URL);
			scribe.signRequest(request, accessToken);

			Response response = request.send();

			return response.getBody();
	}

	
	private static Token parseTokens(String response)
	{
		Matcher matcher = Pattern.compile(TOKEN_REGEX).matcher(response);
		
		// matches() needs the whole response to fit the pattern; any other shape throws a
		// RuntimeException that carries the raw response.
		if (matcher.matches())
		{
			String token = URL.decode(matcher.group(1));
			String secret = URL.decode(matcher.group(2));

			return new Token(token, secret, response);
		}
		else
			throw new RuntimeException(
					"Could not find request token or secret in response: "
							+ response);
	}

	public static String updateStatus(String status) {
		

			Scribe scribe = createFrom(PROPERTIES_FILE);
			Request request = new Request(Request.Verb.POST, PROTECTED_STATUS_URL);
			request.addBodyParameter("status", status);
			scribe.signRequest(request, accessToken);

			Response response = request.send();

			return response.getBody();

		
	}	
}
