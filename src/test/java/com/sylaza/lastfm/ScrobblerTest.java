/*
 * Feeds Scrobbler an HTTP 200 response whose body is empty and checks, through a listener that
 * records each callback, that it reports neither success nor an error.
 */
package com.sylaza.lastfm;

import static org.junit.Assert.assertEquals;

import com.sylaza.interfaces.IScrobbler;

import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The handshake's answer as Scrobbler reads it; no job reaches this client. */
@RunWith(RobolectricTestRunner.class)
public class ScrobblerTest {

	@Test
	public void anEmptyAnswerIsNeitherASessionNorAnError() throws Exception {
		// Each success adds "success" and each error adds its message, so any callback at all
		// leaves the list non-empty.
		List<String> calls = new ArrayList<String>();
		Scrobbler scrobbler = new Scrobbler(new IScrobbler() {
			public void onScrobblerSuccess() {
				calls.add("success");
			}

			public void onScrobblerError(String pError) {
				calls.add(pError);
			}
		}, RuntimeEnvironment.getApplication());
		BasicHttpResponse empty = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "");
		// The response carries an entity of zero characters rather than none.
		empty.setEntity(new StringEntity(""));
		scrobbler.OnNWResponse(empty);
		assertEquals(0, calls.size());
	}
}
