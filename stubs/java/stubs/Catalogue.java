/*
 * Stands in for the station directory's database: reads stubs/catalogue.txt (stations, genres,
 * streams' tracks, artists, lyrics, featured pages, accounts) and keeps what the stand-ins are told
 * (new accounts, users' stations) in memory.
 */
package stubs;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Catalogue {
	public static final String STREAM_BASE = "http://stream.streamhost.example:8000/";
	public static final String PICTURE_BASE = "http://img.streamhost.example/";

	private static Catalogue instance;

	private final List<String[]> lines = new ArrayList<>();
	/** account name -> password, email, country */
	final Map<String, String[]> users = new HashMap<>();
	/** account name -> its stations: stationid, name, url, bitrate */
	final Map<String, List<String[]>> playlists = new HashMap<>();

	public static synchronized Catalogue get() {
		if (instance == null)
			instance = new Catalogue();
		return instance;
	}

	private Catalogue() {
		try {
			for (String line : Files.readAllLines(Paths.get("stubs/catalogue.txt"), StandardCharsets.UTF_8))
				if (!line.isBlank() && !line.startsWith("#"))
					lines.add(line.replace("\\n", "\n").split("\\|", -1));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		for (String[] u : rows("user"))
			users.put(u[0], new String[] { u[1], u[2], u[3] });
		for (String[] f : rows("fav"))
			playlist(f[0]).add(favourite(station(f[1])));
	}

	/** The rows of one kind, without the kind field. */
	public List<String[]> rows(String kind) {
		List<String[]> out = new ArrayList<>();
		for (String[] l : lines)
			if (l[0].equals(kind))
				out.add(Arrays.copyOfRange(l, 1, l.length));
		return out;
	}

	/** A station row (stationid, name, genreid, country, bitrate, type, mount, ...) by id or mount. */
	public String[] station(String idOrMount) {
		for (String[] s : rows("station"))
			if (s[0].equals(idOrMount) || s[6].equals(idOrMount))
				return s;
		return null;
	}

	public List<String> tracks(String mount) {
		for (String[] t : rows("tracks"))
			if (t[0].equals(mount))
				return Arrays.asList(t).subList(1, t.length);
		return null;
	}

	public String contentType(String mount) {
		return station(mount)[5];
	}

	public int bitrate(String mount) {
		return Integer.parseInt(station(mount)[4]);
	}

	public String stationName(String mount) {
		return station(mount)[1];
	}

	public String genre(String mount) {
		return genreName(station(mount)[2]);
	}

	public String genreName(String genreId) {
		for (String[] g : rows("genre"))
			if (g[0].equals(genreId))
				return g[1];
		return "";
	}

	public static String url(String[] station) {
		return STREAM_BASE + station[6];
	}

	/** An artist row (name, tags, bio), matched without regard to case. */
	public String[] artist(String name) {
		for (String[] a : rows("artist"))
			if (a[0].equalsIgnoreCase(name.trim()))
				return a;
		return null;
	}

	public static String slug(String name) {
		return name.toLowerCase().replaceAll("[^a-z0-9]+", "-");
	}

	synchronized List<String[]> playlist(String user) {
		return playlists.computeIfAbsent(user, k -> new ArrayList<>());
	}

	static String[] favourite(String[] station) {
		return new String[] { station[0], station[1], url(station), station[4] };
	}
}
