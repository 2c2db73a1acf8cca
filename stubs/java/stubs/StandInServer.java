/*
 * Stands in for every outside server the app talks to, as one in-process program: the station
 * directory (api.streamhost.example, HTTP and HTTPS), the account portal (portal.streamhost.example),
 * artist pictures (img.streamhost.example), Last.fm (ws.audioscrobbler.com), Twitter
 * (api.twitter.com, twitter.com) and the ICY stream server (stream.streamhost.example:8000).
 * Requests to ports 80 and 443 are handed on by their Host header.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
	private static boolean started;

	public static void main(String[] args) {
		start();
	}

	public static synchronized void start() {
		if (started)
			return;
		try {
			Map<String, HttpHandler> hosts = new HashMap<>();
			hosts.put("api.streamhost.example", new DirectoryStandIn());
			hosts.put("portal.streamhost.example", new PortalStandIn());
			hosts.put("img.streamhost.example", new PictureStandIn());
			hosts.put("ws.audioscrobbler.com", new LastFmStandIn());
			HttpHandler twitter = new TwitterStandIn();
			hosts.put("api.twitter.com", twitter);
			hosts.put("twitter.com", twitter);
			HttpHandler byHost = exchange -> {
				String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase();
				HttpHandler handler = hosts.get(host);
				try {
					if (handler == null)
						exchange.sendResponseHeaders(404, -1);
					else
						handler.handle(exchange);
				} catch (RuntimeException | IOException e) {
					e.printStackTrace();
					throw e;
				} finally {
					exchange.close();
				}
			};
			ExecutorService pool = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stand-in");
				t.setDaemon(true);
				return t;
			});
			InetAddress loopback = InetAddress.getLoopbackAddress();
			HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 50);
			HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 50);
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			for (HttpServer server : new HttpServer[] { http, https }) {
				server.createContext("/", byHost);
				server.setExecutor(pool);
				server.start();
			}
			IcyStreamServer.start(8000);
			started = true;
		} catch (Exception e) {
			throw new IllegalStateException("stand-in server did not start", e);
		}
	}

	private static SSLContext sslContext() throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin.p12"))) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	/** The request's query parameters, decoded. */
	static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> out = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return out;
	}

	static void reply(HttpExchange exchange, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
	}

	static void reply(HttpExchange exchange, String contentType, String body) throws IOException {
		reply(exchange, contentType, body.getBytes(StandardCharsets.UTF_8));
	}

	static String esc(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
