/* Stands in for Twitter's OAuth 1.0a sign-in and its version 1 API (api.twitter.com, twitter.com):
 * request token, the authorize (sign-in) page whose link goes to the app's callback with a
 * verifier, access token, account/verify_credentials.xml and statuses/update.xml. Every call
 * must carry an OAuth Authorization header whose HMAC-SHA1 signature checks out with the
 * consumer secret and the token's secret. Posted statuses are kept for the tests (statuses()). */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TwitterStandIn implements HttpHandler {
	/** The one client application known here: the app's placeholder consumer key and secret. */
	static final Map<String, String> CONSUMERS = Map.of("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
	/** The account that signs in on the authorize page. */
	static final String USER_ID = "1001", SCREEN_NAME = "radiolistener";
	/** token -> {secret, callback, verifier}; a request token is dropped once exchanged. */
	private static final Map<String, String[]> REQUEST_TOKENS = new HashMap<>();
	private static final Map<String, String> ACCESS_TOKENS = new HashMap<>(); // token -> secret
	private static final List<String> STATUSES = new ArrayList<>();

	/** The statuses posted so far, oldest first. */
	public static synchronized List<String> statuses() {
		return new ArrayList<>(STATUSES);
	}

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
		Map<String, String> params = new TreeMap<>();
		parse(ex.getRequestURI().getRawQuery(), params);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded"))
			parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
		synchronized (TwitterStandIn.class) {
			if (path.equals("/oauth/authorize") && method.equals("GET"))
				authorize(ex, params.get("oauth_token"));
			else if (path.equals("/oauth/request_token") && method.equals("POST"))
				requestToken(ex, params);
			else if (path.equals("/oauth/access_token") && method.equals("POST"))
				accessToken(ex, params);
			else if (path.equals("/1/account/verify_credentials.xml") && method.equals("GET")) {
				if (signedByUser(ex, params))
					reply(ex, 200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + user());
			} else if (path.equals("/1/statuses/update.xml") && method.equals("POST")) {
				if (signedByUser(ex, params))
					update(ex, params.get("status"));
			} else
				reply(ex, 404, "application/xml", error(path, "Not found"));
		}
	}

	private static void requestToken(HttpExchange ex, Map<String, String> params) throws IOException {
		Map<String, String> oauth = oauthHeader(ex);
		if (!signed(ex, oauth, params, "")) {
			reply(ex, 401, "text/plain", "OAuth signature does not check out");
			return;
		}
		String token = id(), secret = id(), callback = oauth.getOrDefault("oauth_callback", "oob");
		REQUEST_TOKENS.put(token, new String[] { secret, callback, null });
		reply(ex, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + secret
				+ "&oauth_callback_confirmed=true");
	}

	/** The sign-in page: its link grants access and goes to the callback with a new verifier. */
	private static void authorize(HttpExchange ex, String token) throws IOException {
		String[] t = token == null ? null : REQUEST_TOKENS.get(token);
		if (t == null) {
			reply(ex, 401, "text/html", "<html><body><p>Unknown request token.</p></body></html>");
			return;
		}
		// Unlike Twitter, there is no sign-in form: the fixed account counts as signed in, and
		// each fetch of this page issues a new verifier at once, replacing any earlier one.
		t[2] = id();
		String target = t[1].equals("oob") ? null
				: t[1] + (t[1].contains("?") ? "&" : "?") + "oauth_token=" + enc(token) + "&oauth_verifier=" + enc(t[2]);
		reply(ex, 200, "text/html", "<html><head><title>Sign in</title></head><body>"
				+ "<p>Signed in as @" + SCREEN_NAME + ". Allow this application to use your account?</p>"
				+ (target == null ? "<p>PIN: <code>" + t[2] + "</code></p>"
						: "<p><a id=\"allow\" href=\"" + target.replace("&", "&amp;") + "\">Allow</a></p>")
				+ "</body></html>");
	}

	private static void accessToken(HttpExchange ex, Map<String, String> params) throws IOException {
		Map<String, String> oauth = oauthHeader(ex);
		String token = oauth.get("oauth_token");
		String[] t = token == null ? null : REQUEST_TOKENS.get(token);
		if (t == null || !signed(ex, oauth, params, t[0]) || t[2] == null || !t[2].equals(oauth.get("oauth_verifier"))) {
			reply(ex, 401, "text/plain", "unknown token or verifier");
			return;
		}
		REQUEST_TOKENS.remove(token);
		String access = USER_ID + "-" + id(), secret = id();
		ACCESS_TOKENS.put(access, secret);
		reply(ex, 200, "text/plain", "oauth_token=" + access + "&oauth_token_secret=" + secret + "&user_id=" + USER_ID
				+ "&screen_name=" + SCREEN_NAME);
	}

	private static void update(HttpExchange ex, String status) throws IOException {
		// Twitter also answers 403 when a status duplicates a recent one from the same account,
		// while this stub stores repeated statuses without complaint.
		if (status == null || status.isEmpty() || status.length() > 140) {
			reply(ex, 403, "application/xml", error(ex.getRequestURI().getPath(), "Status is missing or over 140 characters."));
			return;
		}
		STATUSES.add(status);
		// The status id is just the number of statuses posted here, not a Twitter-style id, and
		// the user element carries only the id, name and screen name rather than Twitter's full
		// user record.
		reply(ex, 200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<status>\n<id>" + STATUSES.size()
				+ "</id>\n<text>" + esc(status) + "</text>\n" + user() + "</status>");
	}

	/** Checks the call is signed with a live access token; otherwise answers 401. */
	private static boolean signedByUser(HttpExchange ex, Map<String, String> params) throws IOException {
		Map<String, String> oauth = oauthHeader(ex);
		String secret = oauth.get("oauth_token") == null ? null : ACCESS_TOKENS.get(oauth.get("oauth_token"));
		if (secret != null && signed(ex, oauth, params, secret))
			return true;
		reply(ex, 401, "application/xml", error(ex.getRequestURI().getPath(), "unknown access token or bad signature"));
		return false;
	}

	/** The Authorization header's OAuth parameters, decoded; empty when there is none. */
	private static Map<String, String> oauthHeader(HttpExchange ex) {
		Map<String, String> oauth = new HashMap<>();
		String h = ex.getRequestHeaders().getFirst("Authorization");
		if (h == null || !h.startsWith("OAuth "))
			return oauth;
		for (String part : h.substring(6).split(",")) {
			String[] kv = part.trim().split("=", 2);
			if (kv.length == 2)
				oauth.put(dec(kv[0]), dec(kv[1].replaceAll("^\"|\"$", "")));
		}
		return oauth;
	}

	/**
	 * HMAC-SHA1 check of OAuth 1.0a: the base string is the method, the URL without its query and
	 * the sorted, encoded parameters (OAuth ones but the signature, query and form ones).
	 */
	static boolean signed(HttpExchange ex, Map<String, String> oauth, Map<String, String> params, String tokenSecret) {
		String consumerSecret = CONSUMERS.get(oauth.get("oauth_consumer_key"));
		// Only the signature is checked: oauth_timestamp and oauth_nonce are never looked at,
		// whereas Twitter refuses stale timestamps and reused nonces.
		if (consumerSecret == null || !"HMAC-SHA1".equals(oauth.get("oauth_signature_method")) || oauth.get("oauth_signature") == null)
			return false;
		TreeMap<String, String> all = new TreeMap<>();
		for (Map<String, String> m : List.of(params, oauth))
			for (Map.Entry<String, String> e : m.entrySet())
				if (!e.getKey().equals("oauth_signature") && !e.getKey().equals("realm"))
					all.put(enc(e.getKey()), enc(e.getValue()));
		StringBuilder norm = new StringBuilder();
		for (Map.Entry<String, String> e : all.entrySet())
			norm.append(norm.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
		String host = ex.getRequestHeaders().getFirst("Host").toLowerCase().replaceFirst(":(80|443)$", "");
		String url = (ex instanceof HttpsExchange ? "https" : "http") + "://" + host + ex.getRequestURI().getPath();
		String base = ex.getRequestMethod() + "&" + enc(url) + "&" + enc(norm.toString());
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec((enc(consumerSecret) + "&" + enc(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
			return expected.equals(oauth.get("oauth_signature"));
		} catch (Exception e) {
			return false;
		}
	}

	private static String user() {
		return "<user>\n<id>" + USER_ID + "</id>\n<name>Radio Listener</name>\n<screen_name>" + SCREEN_NAME
				+ "</screen_name>\n</user>\n";
	}

	private static String error(String path, String message) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<hash>\n<request>" + path + "</request>\n<error>" + message
				+ "</error>\n</hash>";
	}

	private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(status, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}

	private static void parse(String form, Map<String, String> into) {
		if (form != null && !form.isEmpty())
			for (String pair : form.split("&")) {
				String[] kv = pair.split("=", 2);
				into.put(dec(kv[0]), kv.length == 2 ? dec(kv[1]) : "");
			}
	}

	/** Percent-encoding of RFC 3986, as OAuth signs. */
	static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	private static String dec(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static String id() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
