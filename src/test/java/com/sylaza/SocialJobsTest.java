/*
 * Logs in to Last.fm and Twitter from NowPlaying's menu while a station plays, and checks the
 * calls the app makes through what LastFmStandIn and TwitterStandIn record. playing() starts the
 * Wi-Fi station, whose titles change every few seconds, giving the scrobbler track changes to
 * report. callsSince() cuts the shared call log at the size taken before the test, so only this
 * test's calls count. Private members are reached by reflection: the static play time, to force a
 * scrobble without a minute of audio, and the token parser.
 */
package com.sylaza;

import static com.sylaza.PlaybackJobsTest.play;
import static com.sylaza.Screens.toastAfter;
import static com.sylaza.Screens.waitFor;
import static com.sylaza.PlaybackJobsTest.waitPlaying;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.sylaza.dbstore.DbStoreWrapper;
import com.sylaza.lastfm.LfmWebServices;
import com.sylaza.media.MediaPlayerWrapper;
import com.sylaza.oauth.proto.Token;
import com.sylaza.twitter.Twitter;
import com.sylaza.ui.NowPlaying;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.LastFmStandIn;
import stubs.TwitterStandIn;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Last.fm scrobbling and Twitter, against their stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest {

	/**
	 * Closes the screens and joins the stream threads, so the next test starts with a fresh
	 * player.
	 */
	@After
	public void tearDown() {
		Screens.exit();
	}

	/** Plays the 192 kbps station on Wi-Fi: its titles change every few seconds, shown without delay. */
	private static NowPlaying playing() {
		PlaybackJobsTest.wifi();
		NowPlaying now = play(Screens.launch(), "Neon");
		waitPlaying(now, "Mika Sora - Tokyo Rain");
		return now;
	}

	/** Menu Scrobble, then the Last.fm dialog filled in and Login. */
	private static void scrobbleAs(NowPlaying pNow, String pUser, String pPassword) {
		// Menu item 7 opens the Last.fm login dialog while scrobbling is off.
		shadowOf(pNow).clickMenuItem(7);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.username_edit)).setText(pUser);
		((EditText) dialog.findViewById(R.id.password_edit)).setText(pPassword);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static List<String> callsSince(int pFrom) {
		// subList is a view over the live log; it is re-read on every poll, so calls made later
		// show up.
		List<String> calls = LastFmStandIn.calls();
		return calls.subList(pFrom, calls.size());
	}

	@Test
	public void lastFmScrobblesLovesAndLogsOut() throws Exception {
		// The log is shared across tests, so its size is taken before this test makes any calls.
		int from = LastFmStandIn.calls().size();
		NowPlaying now = playing();
		// The three logins go from an empty password to a wrong one to the right one, and each
		// toast text shows which way the app handled the attempt.
		assertEquals(now.getString(R.string.erremptycredentials), toastAfter(() -> scrobbleAs(now, "listener", "")));
		assertEquals(now.getString(R.string.lastfmloginfailed), toastAfter(() -> scrobbleAs(now, "listener", "wrong")));
		assertEquals(now.getString(R.string.scrobEnable), toastAfter(() -> scrobbleAs(now, "listener", "secret123")));
		assertEquals("[listener, secret123]", DbStoreWrapper.retrieveLastFmCredentials().toString());
		// a second song by the same artist, whose title is not ASCII
		waitFor(() -> callsSince(from).contains("track.updateNowPlaying listener: Mika Sora - Kōen Lights"));

		// the code scrobbles the track on the next one once more than 60 s of it have played
		Field playTime = LfmWebServices.class.getDeclaredField("mPlayTime");
		// setAccessible is needed because the field is private; the null target works because the
		// field is static.
		playTime.setAccessible(true);
		String played = MediaPlayerWrapper.getCurrentSong();
		// Anything above 60 s counts, so 61 qualifies the current track to be scrobbled when the
		// next one starts.
		playTime.setInt(null, 61);
		waitFor(() -> callsSince(from).contains("track.scrobble listener: " + played));

		String song = MediaPlayerWrapper.getCurrentSong();
		shadowOf(now).clickMenuItem(8);
		// Menu item 8 sends track.love for the song playing at the time of the click.
		waitFor(() -> callsSince(from).contains("track.love listener: " + song));

		// With scrobbling on, the same item 7 shows the scrobdisable toast and a logout
		// confirmation instead of the login dialog.
		assertEquals(now.getString(R.string.scrobdisable), toastAfter(() -> shadowOf(now).clickMenuItem(7)));
		AlertDialog logout = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(now.getString(R.string.lastfmlogout), shadowOf(logout).getMessage());
		logout.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the confirm handler's posted work so that the session key is cleared before the
		// check.
		Screens.idle(0);
		assertEquals("", LfmWebServices.getSessionKey());
	}

	@Test
	public void twitterSignsInThroughTheCallbackAndTweets() throws Exception {
		NowPlaying now = playing();
		shadowOf(now).clickMenuItem(2);
		waitFor(() -> shadowOf(now).peekNextStartedActivity() != null);
		Activity browser = Screens.next(now);
		WebView web = (WebView) browser.findViewById(R.id.webview);
		String page;
		// Fetches the sign-in page the WebView was told to load over a real HTTP connection, since
		// the WebView shadow does not load pages.
		try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
			page = new String(in.readAllBytes(), "UTF-8");
		}
		// the page's link, followed as the page would
		Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
		assertTrue(page, link.find());
		// The link comes from HTML, so the &amp; entities are unescaped. A true return means the
		// app handled the callback URL itself and started the next activity.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1).replace("&amp;", "&")));
		Screens.next(browser);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tweet_edit) != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("radiolistener, ", ((TextView) dialog.findViewById(R.id.loginname)).getText().toString());
		String tweet = ((EditText) dialog.findViewById(R.id.tweet_edit)).getText().toString();
		// The tweet must quote "artist - title" of the current song and carry the fixed hashtag
		// and suffix.
		assertTrue(tweet, tweet.matches("Listening to \"[^\"]+ - [^\"]+\" #nowplaying via Internet Radio"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The post runs on the main looper, so it is idled once before the statuses are read.
		Screens.idle(0);
		List<String> statuses = TwitterStandIn.statuses();
		assertEquals(tweet, statuses.get(statuses.size() - 1));
	}

	@Test
	public void accessTokenResponseIsParsed() throws Exception {
		Method parse = Twitter.class.getDeclaredMethod("parseTokens", String.class);
		parse.setAccessible(true);
		// The values are percent-decoded: "7-a%2Bb" becomes "7-a+b" and "s%3D1" becomes "s=1".
		// Extra fields such as user_id are ignored.
		Token token = (Token) parse.invoke(null, "oauth_token=7-a%2Bb&oauth_token_secret=s%3D1&user_id=7&screen_name=dj");
		assertEquals("7-a+b", token.getToken());
		assertEquals("s=1", token.getSecret());
		try {
			parse.invoke(null, "unknown token or verifier");
			throw new AssertionError("parsed a failure");
		} catch (InvocationTargetException e) {
			// Method.invoke wraps whatever the parser throws, so the wrapped cause is what gets
			// checked.
			assertTrue(e.getCause() instanceof RuntimeException);
		}
	}
}
