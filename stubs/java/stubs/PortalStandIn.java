/*
 * Stands in for the account portal (portal.streamhost.example/api/): clientregister.php, whose DATA
 * is the RC4 of the sign-up form as hex with the key number appended, and forgotpassword.php, which
 * finds the account by user name or e-mail.
 * Answers are "code|status|message" text.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class PortalStandIn implements HttpHandler {
	/** The key the app makes from the appended number (RadioApiDefinitions.KEY_REG). */
	static final String KEY_REG = "STREAMHOST:%d";

	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> q = StandInServer.query(exchange);
		Catalogue c = Catalogue.get();
		String path = exchange.getRequestURI().getPath(), answer;
		if (path.endsWith("/clientregister.php")) {
			Map<String, String> form = form(q.getOrDefault("DATA", ""));
			String user = form.getOrDefault("USERID", ""), password = form.getOrDefault("PASSWD", "");
			synchronized (c) {
				if (user.isEmpty() || password.isEmpty() || form.getOrDefault("EMAIL", "").isEmpty())
					answer = "0|Failure|Invalid registration data";
				else if (c.users.containsKey(user))
					answer = "0|Failure|The user name " + user + " is already taken";
				else {
					c.users.put(user, new String[] { password, form.get("EMAIL"), form.getOrDefault("COUNTRY", "") });
					answer = "1|Success|Your account " + user + " has been created";
				}
			}
		} else if (path.endsWith("/forgotpassword.php")) {
			String id = q.getOrDefault("USERDATA", "");
			String[] user;
			synchronized (c) {
				user = c.users.get(id);
				for (String[] account : c.users.values())
					if (user == null && account[1].equalsIgnoreCase(id))
						user = account;
			}
			answer = user == null ? "0|Failure|No account has that user name or email"
					: "1|Success|Your password has been sent to " + user[1];
		} else {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		StandInServer.reply(exchange, "text/plain; charset=utf-8", answer);
	}

	/** The sign-up form out of DATA: hex of RC4 under KEY_REG of n, followed by the digits of n. */
	static Map<String, String> form(String data) {
		Map<String, String> form = new HashMap<>();
		for (int digits = 1; digits <= 3 && digits < data.length() && form.isEmpty(); digits++) {
			String hex = data.substring(0, data.length() - digits);
			if (hex.length() % 2 != 0 || !hex.matches("[0-9a-f]*") || !data.substring(hex.length()).matches("\\d+"))
				continue;
			byte[] bytes = new byte[hex.length() / 2];
			for (int i = 0; i < bytes.length; i++)
				bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			String key = String.format(KEY_REG, Integer.parseInt(data.substring(hex.length())));
			String text = new String(rc4(key.getBytes(StandardCharsets.UTF_8), bytes), StandardCharsets.UTF_8);
			if (text.startsWith("USERID="))
				for (String pair : text.split("&"))
					form.put(pair.substring(0, Math.max(pair.indexOf('='), 0)), pair.substring(pair.indexOf('=') + 1));
		}
		return form;
	}

	static byte[] rc4(byte[] key, byte[] data) {
		int[] s = new int[256];
		for (int i = 0; i < 256; i++)
			s[i] = i;
		for (int i = 0, j = 0; i < 256; i++) {
			j = (j + s[i] + (key[i % key.length] & 0xff)) & 0xff;
			int t = s[i]; s[i] = s[j]; s[j] = t;
		}
		byte[] out = new byte[data.length];
		for (int k = 0, i = 0, j = 0; k < data.length; k++) {
			i = (i + 1) & 0xff;
			j = (j + s[i]) & 0xff;
			int t = s[i]; s[i] = s[j]; s[j] = t;
			out[k] = (byte) (data[k] ^ s[(s[i] + s[j]) & 0xff]);
		}
		return out;
	}
}
