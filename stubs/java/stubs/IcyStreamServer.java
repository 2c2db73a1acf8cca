/* Stands in for the stations' Shoutcast/ICY stream servers: GET /<mount> is answered with ICY
 * headers and silent audio frames (MPEG Layer III for audio/mpeg, ADTS AAC for audio/aacp) sent
 * faster than real time but paced; with "icy-metadata: 1" a metadata block follows every
 * icy-metaint bytes, and its StreamTitle moves through the mount's catalogue tracks (a block
 * with a title is sent in two parts, a pause apart). */
package stubs;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class IcyStreamServer implements Runnable {
	static final int METAINT = 8192;
	/** Audio is sent this many times faster than it would play. */
	static final int SPEED = 10;
	/** Seconds of audio per track before the title moves on (3 s of sending). */
	static final int TRACK_SECONDS = 30;
	private static final int[] MPEG1_L3 = { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 };
	private static final int[] MPEG2_L3 = { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 };
	private static ServerSocket server;

	private final Socket client;

	IcyStreamServer(Socket client) {
		this.client = client;
	}

	public static synchronized void start(int port) {
		if (server != null)
			return;
		try {
			server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		} catch (IOException e) {
			throw new IllegalStateException("ICY stand-in cannot bind port " + port, e);
		}
		Thread accept = new Thread(() -> {
			while (true) {
				try {
					Socket s = server.accept();
					Thread t = new Thread(new IcyStreamServer(s), "icy-client");
					t.setDaemon(true);
					t.start();
				} catch (IOException e) {
					return;
				}
			}
		}, "icy-accept");
		accept.setDaemon(true);
		accept.start();
	}

	public void run() {
		try (Socket s = client) {
			InputStream in = s.getInputStream();
			String requestLine = readLine(in);
			boolean wantsMeta = false;
			for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in))
				if (line.toLowerCase().startsWith("icy-metadata:") && line.substring(13).trim().equals("1"))
					wantsMeta = true;
			OutputStream out = new BufferedOutputStream(s.getOutputStream());
			String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
			if (parts.length < 2 || !parts[0].equals("GET")) {
				out.write("ICY 400 Bad Request\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				return;
			}
			String mount = parts[1].replaceFirst("^/", "").replaceFirst("\\?.*", "");
			Catalogue cat = Catalogue.get();
			List<String> tracks = cat.tracks(mount);
			if (tracks == null || tracks.isEmpty()) {
				out.write("ICY 404 Resource Not Available\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				return;
			}
			String type = cat.contentType(mount);
			int br = cat.bitrate(mount);
			StringBuilder h = new StringBuilder("ICY 200 OK\r\n");
			h.append("icy-name: ").append(cat.stationName(mount)).append("\r\n");
			h.append("icy-genre: ").append(cat.genre(mount)).append("\r\n");
			h.append("icy-pub: 1\r\n");
			h.append("content-type: ").append(type).append("\r\n");
			if (wantsMeta)
				h.append("icy-metaint: ").append(METAINT).append("\r\n");
			h.append("icy-br: ").append(br).append("\r\n\r\n");
			out.write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
			stream(out, type.contains("aac") ? adtsFrame(br) : mpegFrame(br), br * 125, wantsMeta ? METAINT : 0, tracks);
		} catch (IOException | InterruptedException e) {
			// the client went away
		}
	}

	/** Sends frames endlessly at SPEED times the bitrate, with metadata every metaint bytes. */
	private static void stream(OutputStream out, byte[] frame, int bytesPerSecond, int metaint, List<String> tracks)
			throws IOException, InterruptedException {
		byte[] buf = new byte[2048];
		long sent = 0, start = System.nanoTime();
		int framePos = 0, untilMeta = metaint;
		String lastTitle = null;
		while (true) {
			int n = metaint > 0 ? Math.min(buf.length, untilMeta) : buf.length;
			for (int i = 0; i < n; i++) {
				buf[i] = frame[framePos];
				framePos = (framePos + 1) % frame.length;
			}
			out.write(buf, 0, n);
			sent += n;
			untilMeta -= n;
			if (metaint > 0 && untilMeta == 0) {
				String title = tracks.get((int) (sent / ((long) bytesPerSecond * TRACK_SECONDS) % tracks.size()));
				byte[] block = metadata(title.equals(lastTitle) ? null : title);
				// a title's block comes in two parts, as a network may deliver it
				int part = (block.length + 1) / 2;
				out.write(block, 0, part);
				if (part < block.length) {
					out.flush();
					Thread.sleep(50);
				}
				out.write(block, part, block.length - part);
				lastTitle = title;
				untilMeta = metaint;
			}
			out.flush();
			long due = start + sent * 1_000_000_000L / ((long) bytesPerSecond * SPEED);
			long wait = due - System.nanoTime();
			if (wait > 0)
				Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
			else if (wait < -1_000_000_000L)
				start -= wait; // the client stopped reading for a while: go on at the pace, with no burst to catch up
		}
	}

	/** A metadata block: its length in 16-byte units, then the text padded with zeros; none when title is null. */
	public static byte[] metadata(String title) {
		if (title == null)
			return new byte[1];
		byte[] text = ("StreamTitle='" + title + "';StreamUrl='';").getBytes(StandardCharsets.UTF_8);
		int units = Math.min(255, (text.length + 15) / 16);
		byte[] block = new byte[1 + units * 16];
		block[0] = (byte) units;
		System.arraycopy(text, 0, block, 1, Math.min(text.length, units * 16));
		return block;
	}

	/**
	 * One mono MPEG Layer III frame, no CRC, zero side info and main data (silence): MPEG-1 at 48 kHz
	 * when the bitrate is one of its rates, else MPEG-2 at 24 kHz. Either way a frame is 24 ms and
	 * 3 * kbps bytes long.
	 */
	static byte[] mpegFrame(int kbps) {
		boolean mpeg1 = indexOf(MPEG1_L3, kbps) > 0;
		int index = mpeg1 ? indexOf(MPEG1_L3, kbps) : Math.max(1, floorIndex(MPEG2_L3, kbps));
		int rate = mpeg1 ? kbps : MPEG2_L3[index];
		byte[] f = new byte[3 * rate];
		f[0] = (byte) 0xFF;
		f[1] = (byte) (mpeg1 ? 0xFB : 0xF3); // sync, version, layer III, no CRC
		f[2] = (byte) (index << 4 | 1 << 2); // bitrate index, 48 kHz (MPEG-1) or 24 kHz (MPEG-2), no padding
		f[3] = (byte) 0xC0; // single channel
		return f;
	}

	/**
	 * One ADTS frame of AAC-LC, mono, 32 kHz (1024 samples = 32 ms, so 4 * kbps bytes): a
	 * single-channel element with no scale factor bands (silence), then the END element.
	 */
	public static byte[] adtsFrame(int kbps) {
		int len = Math.max(16, 4 * kbps);
		byte[] f = new byte[len];
		f[0] = (byte) 0xFF;
		f[1] = (byte) 0xF1; // sync, MPEG-4, layer 0, no CRC
		f[2] = (byte) (1 << 6 | 5 << 2); // AAC LC, 32 kHz, channel configuration high bit 0
		f[3] = (byte) (1 << 6 | (len >> 11) & 3); // one channel, frame length bits 12-11
		f[4] = (byte) (len >> 3);
		f[5] = (byte) ((len & 7) << 5 | 0x1F); // buffer fullness 0x7FF (variable rate)
		f[6] = (byte) 0xFC; // one raw data block
		f[7 + 3] = 0x07; // after 29 zero bits of SCE, ID_END (111)
		return f;
	}

	private static int indexOf(int[] table, int v) {
		for (int i = 1; i < table.length; i++)
			if (table[i] == v)
				return i;
		return -1;
	}

	private static int floorIndex(int[] table, int v) {
		int found = 1;
		for (int i = 1; i < table.length; i++)
			if (table[i] <= v)
				found = i;
		return found;
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n')
			if (c != '\r')
				line.write(c);
		return c == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
	}
}
