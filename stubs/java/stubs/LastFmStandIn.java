/* Stand-in (placeholder until written). */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class LastFmStandIn implements HttpHandler {
	public void handle(HttpExchange exchange) throws java.io.IOException {
		exchange.sendResponseHeaders(404, -1);
		exchange.close();
	}
}
