/*
 * Drives the app through Robolectric screens against the servers that Screens.open starts, from
 * the home grid through search to NowPlaying, and checks what the player and the screens show. The
 * helpers chain together: play() walks HomeScreen, the search screen and the station list with
 * Screens.next, and waitPlaying() polls with waitFor, which runs the main looper as real time
 * passes. until() polls without running the looper, so a test can catch a state before the screen
 * has taken it. Player state is read from MediaPlayerWrapper's static getters, which every screen
 * shares, and tearDown's Screens.exit resets that state between tests. server() and open() skip
 * the search and hand NowPlaying a stream built by the test.
 */
package com.sylaza;

import static com.sylaza.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sylaza.api.RadioApi;
import com.sylaza.interfaces.IRadioApi;
import com.sylaza.media.MediaPlayerWrapper;
import com.sylaza.media.MediaStreamer.TPlayerState;
import com.sylaza.ui.ArtistInformation;
import com.sylaza.ui.HomeScreen;
import com.sylaza.ui.LyricsScreen;
import com.sylaza.ui.NowPlaying;
import com.sylaza.ui.Ticker;
import com.sylaza.utility.RadioApiDefinitions;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubs.IcyStreamServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Playing a station (both stream kinds), artist info, lyrics, listen again, the ticker, a phone call. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest {

	/**
	 * Runs after every test, pass or fail. Screens.exit closes the opened screens and joins the
	 * stream threads, so the static player state does not leak into the next test.
	 */
	@After
	public void tearDown() {
		Screens.exit();
	}

	/** On Wi-Fi the search has no bitrate ceiling. */
	static void wifi() {
		// The app reads the active network from the ConnectivityManager, so the shadow is given a
		// connected Wi-Fi network.
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Discover, search pWord, tap the first station row: its NowPlaying. */
	static NowPlaying play(HomeScreen pHome, String pWord) {
		// Grid item 1 starts the search screen; performItemClick goes through the grid's item
		// listener, as a tap would.
		shadowOf((GridView) pHome.findViewById(R.id.gridview)).performItemClick(1);
		Activity search = Screens.next(pHome);
		((EditText) search.findViewById(R.id.EditText01)).setText(pWord);
		search.findViewById(R.id.Button01).performClick();
		// The results screen starts only once the search reply arrives, so the test polls for a
		// started activity before Screens.next reads it.
		waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);
		Activity list = Screens.next(search);
		shadowOf((ListView) list.findViewById(R.id.ListView01)).performItemClick(0);
		return Screens.next(list);
	}

	/** Picks menu item pItem again, as a user would, until the screen it starts is given what pReady wants: its intent. */
	static Intent menuOnceReady(Activity pNow, int pItem, Predicate<Intent> pReady) {
		// A one-slot array lets the lambda hand the intent back out, because a lambda can only
		// capture effectively final locals.
		Intent[] shown = new Intent[1];
		waitFor(() -> {
			// The click is repeated on every poll. getNextStartedActivity takes the intent off the
			// queue, so each round tests only the intent of that round's click.
			shadowOf(pNow).clickMenuItem(pItem);
			shown[0] = shadowOf(pNow).getNextStartedActivity();
			return pReady.test(shown[0]);
		});
		return shown[0];
	}

	/** Waits for pDone without running the main thread's messages. */
	static void until(BooleanSupplier pDone) throws InterruptedException {
		// Unlike Screens.waitFor, this loop never idles the main looper, so posted messages stay
		// queued until the test idles the looper itself. It polls every 10 ms and fails once 20000
		// ms have passed.
		for (long end = System.currentTimeMillis() + 20000; !pDone.getAsBoolean(); Thread.sleep(10))
			assertTrue("timed out", System.currentTimeMillis() < end);
	}

	static String status(Activity pNow) {
		// While a station plays, this status view is empty; it shows texts such as the paused and
		// connecting strings at other times.
		return ((TextView) pNow.findViewById(R.id.righttext)).getText().toString();
	}

	/** Waits until pNow shows pTrack and plays (no status shown). */
	static void waitPlaying(NowPlaying pNow, String pTrack) {
		// Screens.texts ends each view's text with a newline. The track plus "\n" therefore
		// matches only a line that ends with the title, so a longer title that merely starts with
		// it does not count. All three conditions must hold in the same poll.
		waitFor(() -> Screens.texts(pNow).contains(pTrack + "\n") && status(pNow).isEmpty()
				&& MediaPlayerWrapper.getPlayersCurrentState() == TPlayerState.EPlaying);
	}

	/** What a WebView shows of pData given to loadData: the data URL up to a '#', its %xx escapes decoded. */
	static String shown(String pData) {
		// URLDecoder would turn '+' into a space, but a data URL shows '+' as it is, so '+' is
		// escaped first. For example "a+b%23c#x" is cut to "a+b%23c", becomes "a%2Bb%23c" and
		// decodes to "a+b#c".
		return URLDecoder.decode(pData.split("#", 2)[0].replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	@Test
	public void mpegStationConnectsPlaysPausesAndShowsInfo() {
		NowPlaying now = play(Screens.launch(), "Sunny");
		waitPlaying(now, "Lena Marlow - Paper Skies");
		// This makes sure bytes have reached the device player, not only that the screen shows the
		// track.
		waitFor(() -> DevicePlayer.sStreamed > 0);
		View screen = now.findViewById(R.id.nowplaying3);
		// A tap on the playing screen pauses it. The checks run without idling, so pausing sets
		// the status and stops the player at once.
		screen.performClick();
		assertEquals(now.getString(R.string.paused), status(now));
		assertEquals(TPlayerState.EStopped, MediaPlayerWrapper.getPlayersCurrentState());
		List<String> statuses = new ArrayList<String>();
		((TextView) now.findViewById(R.id.righttext)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				statuses.add(s.toString());
			}
		});
		screen.performClick();
		waitPlaying(now, "Lena Marlow - Paper Skies");
		assertTrue(statuses.toString(), statuses.contains(now.getString(R.string.connecting)));

		// A long click opens a dialog that contains SeekBar01.
		screen.performLongClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.SeekBar01) != null);

		// Menu item 3 opens an alert dialog whose view is a WebView; its last loaded data is the
		// station summary.
		shadowOf(now).clickMenuItem(3);
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		String summary = shadowOf((WebView) shadowOf(info).getView()).getLastLoadData().data;
		assertTrue(summary, summary.contains("Sunny Pop FM<br/><br/><b>Bitrate</b><br/>128kbps")
				&& summary.contains("http://stream.streamhost.example:8000/sunnypop"));
		// The raw data is only checked for plain runs of text. After decoding, the colour
		// attribute with its '#' must be there, which holds only if the '#' was escaped in the raw
		// data; an unescaped '#' would be cut off by shown() as a fragment.
		assertTrue(summary, shown(summary).contains("<font color=\"#FFFFFF\"><b>Station name</b><br/>Sunny Pop FM"));
	}

	@Test
	public void aacStationPlaysItsTrackFromCachedFiles() {
		NowPlaying now = play(Screens.launch(), "Pulse");
		waitPlaying(now, "Kilohertz - Pulse Width");
		// The track has to play from files that the player wrote to the cache directory, named
		// with the localMedia_ prefix.
		assertTrue(String.join(",", now.getCacheDir().list()).contains("localMedia_"));
	}

	@Test
	public void artistInfoAndPictureAreShown() throws Exception {
		wifi();
		NowPlaying now = play(Screens.launch(), "Neon");
		waitPlaying(now, "Mika Sora - Kōen Lights");
		// the stand-in's pictures are 64 pixels wide, the logo 96
		ImageView picture = (ImageView) now.findViewById(R.id.Artistpic);
		// A width of 64 means the artist picture has replaced the 96-pixel logo.
		waitFor(() -> picture.getDrawable().getIntrinsicWidth() == 64);
		// the next artist's picture comes in before the screen takes the track change
		until(() -> "Kit Avery - Blue Arcade".equals(MediaPlayerWrapper.getCurrentSong()));
		File before = now.mArtPic;
		// The picture file is replaced without the looper running, which proves the download does
		// not wait for the screen.
		until(() -> now.mArtPic != before);
		// Idling for zero time runs the queued track-change messages. After that the image must
		// still be 64 pixels wide, which shows that the picture file swapped in above is the one
		// displayed.
		Screens.idle(0);
		assertEquals(64, picture.getDrawable().getIntrinsicWidth());
		// Menu item 5 starts ArtistInformation; its intent is taken and opened as the system would
		// open it.
		shadowOf(now).clickMenuItem(5);
		ArtistInformation artist = Screens.open(ArtistInformation.class, shadowOf(now).getNextStartedActivity());
		assertTrue(Screens.texts(artist), Screens.texts(artist).contains("Kit Avery\n"));
		assertTrue(((ImageView) artist.findViewById(R.id.Artistpic)).getDrawable().getIntrinsicWidth() > 0);
		String bio = shadowOf((WebView) artist.findViewById(R.id.ArtistBio)).getLastLoadData().data;
		assertTrue(bio, bio.contains("Kit Avery writes synth-driven pop"));
		assertTrue(bio, shown(bio).contains("<font color=\"#FFFFFF\"><p align=\"left\">Kit Avery writes synth-driven pop"));
		// the info keeps every one of the artist's tags
		List<String> tags = new Vector<String>();
		// Calls the API directly, and only the list form of onResponse collects anything. until()
		// waits without idling the looper.
		new RadioApi(new IRadioApi() {
			public void onResponse(String aResponse, String type) {
			}

			public void onError(String aError) {
			}

			public void onResponse(ArrayList<HashMap<String, String>> list, String type) {
				tags.add(list.get(0).get("tag"));
			}
		}, now).getArtistInformation("Kit Avery");
		until(() -> !tags.isEmpty());
		// Both tags come back in a single value, joined by CRLF, rather than the first tag only.
		assertEquals("pop\r\nsynthpop", tags.get(0));
	}

	@Test
	public void lyricsScreenShowsTheTracksLyrics() {
		NowPlaying now = play(Screens.launch(), "Sunny");
		waitPlaying(now, "Lena Marlow - Paper Skies");
		// Lyrics are fetched after the track starts, so an early menu click would carry an empty
		// lyrics extra. The item is clicked again until the extra is non-empty.
		LyricsScreen lyrics = Screens.open(LyricsScreen.class, menuOnceReady(now, 4, intent -> intent.getStringExtra("lyrics").length() > 0));
		assertTrue(Screens.texts(lyrics).contains("Lena Marlow\nPaper Skies\n"));
		String text = shadowOf((WebView) lyrics.findViewById(R.id.LyricInfo)).getLastLoadData().data;
		assertTrue(text, text.contains("Fold me a sky out of paper</br>"));
		assertTrue(text, shown(text).contains("<font color=\"#FFFFFF\"><center>Fold me a sky out of paper</br>"));
	}

	@Test
	public void listenPlaysTheStoredStation() {
		HomeScreen home = Screens.launch();
		// Clears earlier toasts so that the latest toast must come from the click below.
		ShadowToast.reset();
		// Grid item 0 is Listen; with no station stored yet it only shows the discoverstation
		// toast.
		shadowOf((GridView) home.findViewById(R.id.gridview)).performItemClick(0);
		assertEquals(home.getString(R.string.discoverstation), ShadowToast.getTextOfLatestToast());
		waitPlaying(play(home, "Sunny"), "Lena Marlow - Paper Skies");
		// a later start of the app finds the station in SQLite
		Screens.exit();
		// The second launch finds the station through the database, not through the first run's
		// static state, because exit has reset that state.
		home = Screens.launch();
		shadowOf((GridView) home.findViewById(R.id.gridview)).performItemClick(0);
		waitPlaying(Screens.next(home), "Lena Marlow - Paper Skies");
		assertEquals("Sunny Pop FM", MediaPlayerWrapper.getCurrentStation());
	}

	@Test
	public void tickerFollowsTheTrackAndOpensNowPlaying() {
		HomeScreen home = Screens.launch();
		// on Wi-Fi, for a 192 kbps station, whose titles the proxy shows without delay
		wifi();
		NowPlaying now = play(home, "Neon");
		waitPlaying(now, "Mika Sora - Tokyo Rain");
		// the next song is by the same artist
		waitPlaying(now, "Mika Sora - Kōen Lights");
		// Opens the search screen from home, whose first child in SearchScreenId is the Ticker.
		shadowOf((GridView) home.findViewById(R.id.gridview)).performItemClick(1);
		Activity search = Screens.next(home);
		Ticker ticker = (Ticker) ((ViewGroup) search.findViewById(R.id.SearchScreenId)).getChildAt(0);
		TextView text = (TextView) ticker.findViewById(R.id.TextView01);
		String first = text.getText().toString();
		assertEquals("Now playing:  " + MediaPlayerWrapper.getCurrentSong(), first);
		// The ticker must move on to a new text, and that text must match the song then playing,
		// so a ticker that never updates fails.
		waitFor(() -> !text.getText().toString().equals(first)
				&& text.getText().toString().equals("Now playing:  " + MediaPlayerWrapper.getCurrentSong()));
		ticker.performClick();
		assertEquals(NowPlaying.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void callPausesAndIdleResumes() {
		NowPlaying now = play(Screens.launch(), "Sunny");
		waitPlaying(now, "Lena Marlow - Paper Skies");
		TelephonyManager phone = (TelephonyManager) now.getSystemService(Context.TELEPHONY_SERVICE);
		// Idling for zero time delivers the call-state change to the app's listener before the
		// checks run.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		Screens.idle(0);
		assertEquals(TPlayerState.EStopped, MediaPlayerWrapper.getPlayersCurrentState());
		assertEquals(now.getString(R.string.paused), status(now));
		// When the call state goes back to idle, playback resumes on its own; no click is needed.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		waitPlaying(now, "Lena Marlow - Paper Skies");
	}

	/** A one-off stream server on a free port answering with pHead and then pBody; returns its URL. */
	static String server(String pHead, byte[] pBody) throws Exception {
		// Port 0 lets the system pick a free port, which is returned in the URL.
		ServerSocket server = new ServerSocket(0);
		Thread thread = new Thread(() -> {
			// Try-with-resources closes both the client socket and the listening socket, so the
			// server answers exactly one connection.
			try (Socket client = server.accept(); ServerSocket closing = server) {
				// A single read takes the request, up to 4096 bytes, and it is not parsed.
				client.getInputStream().read(new byte[4096]);
				OutputStream out = client.getOutputStream();
				// ISO-8859-1 maps each header character to one byte, as the header lines expect.
				out.write(pHead.getBytes("ISO-8859-1"));
				out.write(pBody);
				out.flush();
				// The connection is held open for 5 s after the body, so the player does not see
				// the end of the stream at once.
				Thread.sleep(5000);
			} catch (Exception e) {
				// the player went
			}
		});
		// A daemon thread does not keep the JVM alive if the player never connects.
		thread.setDaemon(true);
		thread.start();
		return "http://localhost:" + server.getLocalPort() + "/live";
	}

	/** NowPlaying for a station at pUrl, as a station row opens it. */
	static NowPlaying open(String pUrl) {
		// The station parameters are static; they are set before the activity is created so that
		// NowPlaying reads them as it starts.
		NowPlaying.setStationParams(pUrl, "Test FM", "128", "0", "999", RadioApiDefinitions.ADD_OR_FAV.E_NONFEATURED);
		return Screens.open(NowPlaying.class);
	}

	static void waitForError(int pMessage) {
		// Passes only when the newest alert dialog shows exactly the given message, so an earlier
		// dialog with another message does not count.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && RuntimeEnvironment.getApplication()
				.getString(pMessage).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
	}

	@Test
	public void badStatusAndUnsupportedTypeShowErrors() throws Exception {
		Screens.launch();
		open("http://stream.streamhost.example:8000/nosuchmount");
		waitForError(R.string.errurlresolvefailed);
		// A reply that succeeds but carries a video content type, with no body, must give the
		// format error.
		open(server("ICY 200 OK\r\ncontent-type: video/mp4\r\nicy-br: 128\r\n\r\n", new byte[0]));
		waitForError(R.string.errformat);
		// no port and a colon after the path: the server on the default port is asked, and has no such stream
		open("http://stream.streamhost.example/live?start=12:00");
		waitForError(R.string.errurlresolvefailed);
	}

	@Test
	public void otherHeaderNamesAndMetadataAreRead() throws Exception {
		Screens.launch();
		// 8 kbps: the first cached file needs 20 s of audio, 20000 bytes; metadata every 1000 bytes
		byte[] frame = IcyStreamServer.adtsFrame(8);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < 30; i++) {
			for (int j = 0; j < 1000; j++)
				body.write(frame[(i * 1000 + j) % frame.length]);
			// In the ICY format a zero length byte means the block has no metadata. Only the first
			// block, after the first 1000 bytes, carries a title.
			body.write(i == 0 ? IcyStreamServer.metadata("Nina Castell - Autumn in Blue") : new byte[1]);
		}
		// Neither header name is icy-br or icy lowercase content-type, so the bitrate of 8 must
		// come from x-audiocast-bitrate and the type from Content-Type.
		NowPlaying now = open(server("ICY 200 OK\r\nContent-Type: audio/aacp\r\nx-audiocast-bitrate: 8\r\n"
				+ "icy-metaint: 1000\r\n\r\n", body.toByteArray()));
		waitFor(() -> Screens.texts(now).contains("Nina Castell - Autumn in Blue\n"));
		assertEquals(8, MediaPlayerWrapper.getCurrentBitrate());
	}
}
