package com.sylaza;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

/**
 * Host's part: Robolectric's MediaPlayer knows no media, so this answers every data source as a
 * device's player would. A cached file's length comes from its ADTS frames; an http source (the
 * ShoutcastProxy) is a live stream whose body a thread reads, as the device's player pulls it.
 */
public class DevicePlayer implements ShadowMediaPlayer.MediaInfoProvider {
	/** Bytes of audio the players have read from http sources. */
	public static volatile long sStreamed;

	public static void install() {
		sStreamed = 0;
		DataSource.setFileDescriptorTransform((pFd, pOffset) -> "fd:" + adtsMillis(pFd) + ":" + pFd + pOffset);
		ShadowMediaPlayer.setMediaInfoProvider(new DevicePlayer());
	}

	public MediaInfo get(DataSource pSource) {
		String source = name(pSource);
		if (source.startsWith("fd:"))
			return new MediaInfo(Integer.parseInt(source.split(":")[1]), 0);
		if (source.startsWith("http:"))
			pull(URI.create(source));
		// a live stream has no end
		return new MediaInfo(Integer.MAX_VALUE, 0);
	}

	/** Reads the stream's headers and then its body until the server ends it. */
	private static void pull(URI pUri) {
		Thread reader = new Thread(() -> {
			try (Socket socket = new Socket(pUri.getHost(), pUri.getPort())) {
				socket.getOutputStream().write(("GET " + pUri.getRawPath() + " HTTP/1.0\r\nHost: " + pUri.getHost()
						+ "\r\nUser-Agent: stagefright/1.2\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				InputStream in = socket.getInputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0;)
					sStreamed += n;
			} catch (Exception e) {
				// the proxy closed the stream
			}
		}, "device-player");
		reader.setDaemon(true);
		reader.start();
	}

	/** Playing time of the ADTS frames in the file: 1024 samples a frame at the header's sampling rate. */
	static int adtsMillis(FileDescriptor pFd) {
		int[] rates = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };
		try {
			// read by position, so the app's own stream on this descriptor keeps its place
			FileChannel file = new FileInputStream(pFd).getChannel();
			ByteBuffer data = ByteBuffer.allocate((int) file.size());
			file.read(data, 0);
			byte[] b = data.array();
			long millis = 0;
			for (int i = 0; i + 7 <= b.length;) {
				int length = (b[i + 3] & 3) << 11 | (b[i + 4] & 0xFF) << 3 | (b[i + 5] & 0xFF) >> 5;
				if ((b[i] & 0xFF) != 0xFF || (b[i + 1] & 0xF6) != 0xF0 || length < 7) {
					i++;
					continue;
				}
				if (i + length > b.length)
					break;
				millis += 1024000L / rates[Math.min(12, (b[i + 2] >> 2) & 15)];
				i += length;
			}
			return (int) millis;
		} catch (Exception e) {
			return 0;
		}
	}

	private static String name(DataSource pSource) {
		try {
			Field field = DataSource.class.getDeclaredField("dataSource");
			field.setAccessible(true);
			return (String) field.get(pSource);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
