package com.sylaza;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sylaza.media.MediaService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

/** J7's player service, where no screen reaches it: a listen after releaseplayer, as its comment expects. */
@RunWith(RobolectricTestRunner.class)
public class MediaServiceTest {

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
}
