/*
 * Stands in for the picture host (img.streamhost.example): /artist/<name>.png for the catalogue's
 * artists and /page/<id>.png for featured categories, drawn as small PNGs.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class PictureStandIn implements HttpHandler {

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		boolean known = false;
		for (String[] a : Catalogue.get().rows("artist"))
			known |= path.equals("/artist/" + Catalogue.slug(a[0]) + ".png");
		for (String[] p : Catalogue.get().rows("page"))
			known |= path.equals("/page/" + p[0] + ".png");
		if (!known) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		// a 64x64 picture in colours taken from the name
		int hash = path.hashCode();
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(hash & 0xffffff));
		g.fillRect(0, 0, 64, 64);
		g.setColor(new Color(~hash & 0xffffff));
		g.fillOval(12, 8, 40, 40);
		g.fillRect(8, 44, 48, 20);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		StandInServer.reply(exchange, "image/png", png.toByteArray());
	}
}
