/*
 * Stands in for the station directory API (api.streamhost.example, "?rqty=...&format=xml"): search,
 * category / genre / country lists with offset, length and bitrate ceiling, genres, countries,
 * featured pages, artist info, lyrics, and the accounts' login (HTTPS, session cookie) and stations.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

public class DirectoryStandIn implements HttpHandler {
	static final String EMPTY = "<sylaza>empty</sylaza>";
	/** session id -> account name */
	private final Map<String, String> sessions = new ConcurrentHashMap<>();
	private final SecureRandom random = new SecureRandom();
	private int nextStationId = 9001;

	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> q = StandInServer.query(exchange);
		Catalogue c = Catalogue.get();
		String rqty = q.getOrDefault("rqty", "");
		String xml;
		switch (rqty) {
		case "search_no_login":
			String[] words = q.getOrDefault("key", "").toLowerCase().trim().split("\\s+");
			xml = stations(q, s -> {
				String text = (s[1] + " " + c.genreName(s[2]) + " " + s[3]).toLowerCase();
				for (String w : words)
					if (!text.contains(w))
						return false;
				return true;
			}, true);
			break;
		case "get_stations_by_category":
			xml = stations(q, s -> s[7].equals(q.get("category")), false);
			break;
		case "get_stations_no_login":
			xml = stations(q, s -> s[2].equals(q.get("genreid")), false);
			break;
		case "get_stations_by_country":
			xml = stations(q, s -> s[3].equalsIgnoreCase(q.get("country")), false);
			break;
		case "get_all_genre_no_login":
			StringBuilder genres = new StringBuilder();
			for (String[] g : page(c.rows("genre"), q))
				genres.append("<dir genreid=\"").append(g[0]).append("\" genrename=\"").append(StandInServer.esc(g[1])).append("\"/>");
			xml = genres.length() == 0 ? EMPTY : "<dirs>" + genres + "</dirs>";
			break;
		case "get_all_countries":
			TreeSet<String> countries = new TreeSet<>();
			for (String[] s : c.rows("station"))
				countries.add(s[3]);
			StringBuilder list = new StringBuilder("<countries>");
			for (String country : countries)
				list.append("<country>").append(StandInServer.esc(country)).append("</country>");
			xml = list + "</countries>";
			break;
		case "get_page":
			xml = featured(c, q.getOrDefault("id", ""));
			break;
		case "get_artist_info":
			String[] a = c.artist(q.getOrDefault("artistname", ""));
			xml = "<artistinfo>" + (a == null ? "Artist info not found" : "<artistname>" + StandInServer.esc(a[0])
					+ "</artistname><imagelink>" + Catalogue.PICTURE_BASE + "artist/" + Catalogue.slug(a[0]) + ".png</imagelink><artistbio>"
					+ StandInServer.esc(a[2]) + "</artistbio><tags><tag>" + StandInServer.esc(a[1]).replace(",", "</tag><tag>") + "</tag></tags>")
					+ "</artistinfo>";
			break;
		case "get_lyrics":
			xml = EMPTY;
			for (String[] l : c.rows("lyrics"))
				if (l[0].equalsIgnoreCase(q.getOrDefault("artistname", "").trim()) && l[1].equalsIgnoreCase(q.getOrDefault("songtitle", "").trim()))
					xml = "<get_lyrics><artistname>" + StandInServer.esc(l[0]) + "</artistname><songtitle>" + StandInServer.esc(l[1])
							+ "</songtitle><lyrics>" + StandInServer.esc(l[2]) + "</lyrics></get_lyrics>";
			break;
		case "login":
			String[] user = c.users.get(q.getOrDefault("username", ""));
			if (user != null && user[0].equals(q.get("password"))) {
				String sid = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
				sessions.put(sid, q.get("username"));
				exchange.getResponseHeaders().add("Set-Cookie", "sid=" + sid + ";path=/");
				xml = "<login>Success</login>";
			} else
				xml = "<login>Invalid username or password</login>";
			break;
		case "get_user_playlist":
		case "add_user_station":
		case "store_favorite":
		case "delete_favorite":
			String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
			String name = sessions.get(cookie.replaceAll(".*sid=([0-9a-f]+).*", "$1"));
			// the screens take this quoted text for an expired session
			xml = name == null ? "<result> \"\"Session Failed\"\" </result>" : session(c, rqty, q, c.playlist(name));
			break;
		default:
			xml = "<response>invalid request</response>";
		}
		StandInServer.reply(exchange, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml);
	}

	/** One page of the matching stations under the bitrate ceiling "br"; a search has details and no paging. */
	private static String stations(Map<String, String> q, Predicate<String[]> match, boolean search) {
		int ceiling = Integer.parseInt(q.getOrDefault("br", "0"));
		Catalogue c = Catalogue.get();
		List<String[]> found = new ArrayList<>();
		for (String[] s : c.rows("station"))
			if (match.test(s) && (ceiling <= 0 || Integer.parseInt(s[4]) <= ceiling))
				found.add(s);
		StringBuilder out = new StringBuilder();
		for (String[] s : search ? found : page(found, q))
			out.append(station(Catalogue.favourite(s), !search ? ""
					: " lc=\"" + s[8] + "\" ct=\"" + StandInServer.esc(c.tracks(s[6]).get(0)) + "\" rating=\"" + s[9] + "\""));
		return out.length() == 0 ? EMPTY : "<stations>" + out + "</stations>";
	}

	/** A station of six keys from stationid, name, url, bitrate. */
	private static String station(String[] f, String extra) {
		return "<station stationid=\"" + f[0] + "\" stationname=\"" + StandInServer.esc(f[1]) + "\" url=\"" + StandInServer.esc(f[2])
				+ "\" type=\"audio\" bitrate=\"" + f[3] + "\" status=\"0\"" + extra + "/>";
	}

	/** The rows from "offset" (counted from 1), at most "length" of them. */
	private static <T> List<T> page(List<T> rows, Map<String, String> q) {
		int from = Math.max(Integer.parseInt(q.getOrDefault("offset", "1")), 1) - 1;
		int length = Integer.parseInt(q.getOrDefault("length", "20"));
		return from >= rows.size() ? new ArrayList<>() : rows.subList(from, Math.min(from + length, rows.size()));
	}

	/** A featured page: its categories (4 keys) and stations (6 keys); an unknown page has no rows. */
	private static String featured(Catalogue c, String id) {
		StringBuilder out = new StringBuilder("<page>");
		for (String[] p : c.rows("page"))
			if (p[0].equals(id) && p[1].equals("c"))
				out.append("<dir id=\"").append(p[2]).append("\" name=\"").append(StandInServer.esc(p[3])).append("\" info=\"")
						.append(StandInServer.esc(p[4])).append("\" image=\"").append(p[5]).append("\"/>");
			else if (p[0].equals(id)) {
				String[] s = c.station(p[2]);
				out.append("<station id=\"").append(s[0]).append("\" name=\"").append(StandInServer.esc(s[1])).append("\" url=\"")
						.append(Catalogue.url(s)).append("\" br=\"").append(s[4]).append("\" info=\"").append(StandInServer.esc(p[3]))
						.append("\" type=\"audio\"/>");
			}
		return out + "</page>";
	}

	/** A request of a logged-in account on its stations. */
	private String session(Catalogue c, String rqty, Map<String, String> q, List<String[]> mine) {
		synchronized (c) {
			String id = q.getOrDefault("stationid", "");
			switch (rqty) {
			case "get_user_playlist":
				StringBuilder out = new StringBuilder();
				for (String[] f : mine)
					out.append(station(f, ""));
				return mine.isEmpty() ? "<sylaza>playlist empty</sylaza>" : "<stations>" + out + "</stations>";
			case "add_user_station":
				String stationName = q.getOrDefault("stationname", "").trim(), url = q.getOrDefault("url", "").trim();
				if (stationName.isEmpty() || url.isEmpty())
					return "<user_station><add_user_station>Failed</add_user_station><stationid/></user_station>";
				String newId = Integer.toString(nextStationId++);
				mine.add(new String[] { newId, stationName, url, q.getOrDefault("br", "128") });
				return "<user_station><add_user_station>Success</add_user_station><stationid>" + newId + "</stationid></user_station>";
			case "store_favorite":
				String[] s = c.station(id);
				if (s == null)
					return "<favorites>Failed</favorites>";
				if (mine.stream().noneMatch(f -> f[0].equals(id)))
					mine.add(Catalogue.favourite(s));
				return "<favorites>Success</favorites>";
			default:
				return "<delete_favorite>" + (mine.removeIf(f -> f[0].equals(id)) ? "success" : "failed") + "</delete_favorite>";
			}
		}
	}
}
