/* Stands in for the Last.fm web service (ws.audioscrobbler.com/2.0/): auth.getMobileSession,
 * track.updateNowPlaying, track.scrobble and track.love, each checked for api key and api_sig
 * (MD5 of the parameters sorted by name, name and value joined, then the shared secret); the
 * mobile session checks authToken = MD5(username + MD5(password)) against the users below.
 * Accepted track calls are recorded for the tests (calls()). */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class LastFmStandIn implements HttpHandler {
	/** The one application known here: the app's placeholder key and secret. */
	static final String API_KEY = "YOUR_LASTFM_API_KEY";
	static final String SECRET = "YOUR_LASTFM_API_SECRET";
	/**
	 * One fixed account stands in for Last.fm's whole user base; any other user name gets error 4
	 * here.
	 */
	static final Map<String, String> USERS = Map.of("listener", "secret123");
	private static final Map<String, String> SESSIONS = new HashMap<>(); // key -> user
	private static final List<String> CALLS = new ArrayList<>();

	/** Accepted calls so far, e.g. "track.love listener: Artist - Title". */
	public static synchronized List<String> calls() {
		return new ArrayList<>(CALLS);
	}

	public void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = new TreeMap<>();
		parse(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8, p);
		if (ex.getRequestMethod().equals("POST")) {
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			Charset cs = type != null && type.contains("charset=")
					? Charset.forName(type.substring(type.indexOf("charset=") + 8).trim()) : StandardCharsets.UTF_8;
			parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), cs, p);
		}
		String reply = ex.getRequestURI().getPath().startsWith("/2.0") ? answer(p) : error(2, "no such service");
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		// failures go out as 403 (authentication), 400 (bad request) or 404, as the service does
		int code = reply.startsWith("<lfm status=\"failed\">") ? Integer.parseInt(reply.replaceAll("(?s).*code=\"(\\d+)\".*", "$1")) : 0;
		ex.sendResponseHeaders(code == 0 ? 200 : code == 2 ? 404 : code == 3 || code == 6 ? 400 : 403, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static String answer(Map<String, String> p) {
		String method = p.get("method");
		// Only this one placeholder key is accepted, where the real service takes the key of each
		// registered application.
		if (!API_KEY.equals(p.get("api_key")))
			return error(10, "unknown api key");
		if (!sign(p).equals(p.get("api_sig")))
			return error(13, "api_sig does not match");
		if ("auth.getMobileSession".equals(method)) {
			String user = p.get("username"), password = user == null ? null : USERS.get(user);
			if (password == null || !md5(user + md5(password)).equals(p.get("authToken")))
				return error(4, "wrong user name or password");
			String key = null;
			synchronized (LastFmStandIn.class) {
				for (Map.Entry<String, String> s : SESSIONS.entrySet())
					if (s.getValue().equals(user))
						key = s.getKey();
				if (key == null)
					SESSIONS.put(key = UUID.randomUUID().toString().replace("-", ""), user);
				CALLS.add(method + " " + user);
			}
			return "<lfm status=\"ok\">\n<session>\n<name>" + esc(user) + "</name>\n<key>" + key
					+ "</key>\n<subscriber>0</subscriber>\n</session>\n</lfm>";
		}
		boolean scrobble = "track.scrobble".equals(method);
		// Any method besides the session call and these three track calls gets error 3 here,
		// though the real service offers many more.
		if (!scrobble && !"track.updateNowPlaying".equals(method) && !"track.love".equals(method))
			return error(3, "no such method");
		String user;
		synchronized (LastFmStandIn.class) {
			user = SESSIONS.get(p.get("sk"));
		}
		if (user == null)
			return error(9, "unknown session key");
		// Only the first entry of a scrobble batch, index 0, is read and recorded, and the reply
		// always counts one accepted, while Last.fm takes several tracks in one track.scrobble
		// call.
		String artist = p.get(scrobble ? "artist[0]" : "artist"), track = p.get(scrobble ? "track[0]" : "track");
		if (artist == null || track == null || artist.isEmpty() || track.isEmpty() || scrobble && p.get("timestamp[0]") == null)
			return error(6, "a required parameter is missing");
		synchronized (LastFmStandIn.class) {
			CALLS.add(method + " " + user + ": " + artist + " - " + track);
		}
		String t = "<track corrected=\"0\">" + esc(track) + "</track><artist corrected=\"0\">" + esc(artist) + "</artist>";
		if (scrobble)
			return "<lfm status=\"ok\">\n<scrobbles accepted=\"1\" ignored=\"0\"><scrobble>" + t + "<timestamp>"
					+ esc(p.get("timestamp[0]")) + "</timestamp><ignoredMessage code=\"0\"></ignoredMessage></scrobble></scrobbles>\n</lfm>";
		if (method.equals("track.love"))
			return "<lfm status=\"ok\">\n</lfm>";
		return "<lfm status=\"ok\">\n<nowplaying>" + t + "<ignoredMessage code=\"0\"></ignoredMessage></nowplaying>\n</lfm>";
	}

	/** The api_sig the caller should have sent: every parameter but api_sig (and format) sorted by name. */
	static String sign(Map<String, String> p) {
		StringBuilder b = new StringBuilder();
		for (Map.Entry<String, String> e : new TreeMap<>(p).entrySet())
			if (!e.getKey().equals("api_sig") && !e.getKey().equals("format"))
				b.append(e.getKey()).append(e.getValue());
		return md5(b.append(SECRET).toString());
	}

	private static String error(int code, String message) {
		return "<lfm status=\"failed\">\n<error code=\"" + code + "\">" + esc(message) + "</error>\n</lfm>";
	}

	private static void parse(String form, Charset cs, Map<String, String> into) {
		if (form == null || form.isEmpty())
			return;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), cs);
			into.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), cs));
		}
	}

	static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
