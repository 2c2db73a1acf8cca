/*
 * Checks two parts of LfmWebServices directly, without a network: createSignature's MD5 over the
 * sorted parameters plus the secret, and how OnNWResponse turns a reply's status and error code
 * into a stored session key or a message passed to IScrobbler.
 */
package com.sylaza.lastfm;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.sylaza.R;
import com.sylaza.interfaces.IScrobbler;
import com.sylaza.utility.Use;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules Last.fm scrobbling rests on: how api_sig is made, and which failure codes become which messages. */
@RunWith(RobolectricTestRunner.class)
public class LfmWebServicesTest {

	@Test
	public void signatureSortsTheParametersByNameThenAddsTheSecret() {
		// The parameters are given out of order and sort by name to api_key, artist[0], method,
		// sk, timestamp[0], track[0]. Each name is followed by its value, the method joins in as a
		// parameter, and the secret X is appended last.
		assertEquals(Use.Md5Digest("api_keyKartist[0]Amethodtrack.scrobbleskStimestamp[0]9track[0]TX"),
				LfmWebServices.createSignature("track.scrobble",
						LfmWebServices.map("track[0]", "T", "timestamp[0]", "9", "sk", "S", "artist[0]", "A", "api_key", "K"), "X"));
	}

	private static HttpResponse answer(int pStatus, String pBody) throws Exception {
		// Builds a reply the way the HTTP client hands it over: a status line with an empty reason
		// and the body as a string entity.
		HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, pStatus, "");
		response.setEntity(new StringEntity(pBody));
		return response;
	}

	@Test
	public void failureCodesBecomeTheirMessages() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		List<String> errors = new ArrayList<String>();
		LfmWebServices lastfm = new LfmWebServices(new IScrobbler() {
			public void onScrobblerSuccess() {
			}

			public void onScrobblerError(String pError) {
				errors.add(pError);
			}
		}, app);
		// A successful session reply stores its key statically, where getSessionKey reads it.
		lastfm.OnNWResponse(answer(200, "<lfm status=\"ok\"><session><name>a</name><key>k1</key></session></lfm>"));
		assertEquals("k1", LfmWebServices.getSessionKey());
		// Five codes go in but four messages are expected, so one code must report nothing. Code 9
		// comes last, so the cleared key checked below follows from it.
		for (int code : new int[] { 4, 13, 11, 99, 9 })
			lastfm.OnNWResponse(answer(403, "<lfm status=\"failed\">\n<error code=\"" + code + "\">x</error>\n</lfm>"));
		assertEquals(Arrays.asList(app.getString(R.string.lastfmloginfailed), app.getString(R.string.lastfmdown),
				app.getString(R.string.lastfmunknownerror), app.getString(R.string.invalidsk)), errors);
		// an invalid session key logs out
		assertEquals("", LfmWebServices.getSessionKey());
	}
}
