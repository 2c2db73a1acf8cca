package com.sylaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sylaza.media.MediaService;
import com.sylaza.media.MediaStreamer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

/** The player's pieces, where no screen reaches them: a listen after releaseplayer, as its comment expects; a stop while paused. */
@RunWith(RobolectricTestRunner.class)
public class MediaServiceTest {

	@After
	public void tearDown() {
		Screens.exit();
	}

	@Test
	public void listenAfterReleaseplayerPlays() {
		DevicePlayer.install();
		MediaService service = new MediaService();
		service.onCreate();
		service.releaseplayer();
		Throwable[] failed = new Throwable[1];
		Thread listen = new Thread(() -> {
			try {
				// an endless silent stream without metadata
				service.listen(new InputStream() {
					public int read() {
						return 0;
					}
				}, "HTTP/1.0 200 OK\r\n\r\n", 128, 0);
			} catch (Throwable e) {
				failed[0] = e;
			}
		});
		listen.start();
		Screens.waitFor(() -> !listen.isAlive());
		assertNull(failed[0]);
		assertTrue(service.isPlaying());
		service.stopPlaying();
	}

	@Test
	public void stopWhilePausedEndsTheStream() throws Exception {
		Screens.launch();
		MediaStreamer streamer = new MediaStreamer(null);
		streamer.setURL("http://stream.streamhost.example:8000/sunnypop");
		streamer.startStreaming(RuntimeEnvironment.getApplication());
		Screens.waitFor(() -> DevicePlayer.sStreamed > 0);
		streamer.pausePlayer();
		streamer.stopPlayer();
		// what was sent before the stop may still come in
		Thread.sleep(500);
		long streamed = DevicePlayer.sStreamed;
		Thread.sleep(1000);
		assertEquals(streamed, DevicePlayer.sStreamed);
	}
}
