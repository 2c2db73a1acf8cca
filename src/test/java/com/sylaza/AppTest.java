/*
 * Robolectric tests of app-wide behaviour: the splash-to-home launch with its notification, the
 * alerts and playback pausing on connectivity broadcasts, and the home menu's About and Exit.
 * broadcast builds a NetworkInfo of a given type and state and sends it to the application as a
 * connectivity change.
 */
package com.sylaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sylaza.media.MediaPlayerWrapper;
import com.sylaza.media.MediaStreamer.TPlayerState;
import com.sylaza.ui.AboutScreen;
import com.sylaza.ui.HomeScreen;
import com.sylaza.ui.NowPlaying;
import com.sylaza.ui.SplashScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** Launch, network change, about / exit. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

	/**
	 * JUnit runs this after every test, failed ones too.
	 */
	@After
	public void exit() {
		Screens.exit();
	}

	@Test
	public void launchShowsHomeGridAndNotification() {
		Activity splash = Screens.open(SplashScreen.class);
		// Nothing has started after the first 1000 ms but home has after the second, so the splash
		// delay lies between the two.
		Screens.idle(1000);
		assertNull(shadowOf(splash).peekNextStartedActivity());
		Screens.idle(1000);
		Activity home = Screens.next(splash);
		assertTrue(home instanceof HomeScreen);
		assertTrue(splash.isFinishing());
		assertTrue(Screens.texts(home).endsWith("\nListen\nDiscover\nFavourites\nSettings\n"));
		NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly one notification is posted by the time home shows.
		assertEquals(1, shadowOf(manager).getAllNotifications().size());
	}

	private static void broadcast(int pType, String pTypeName, NetworkInfo.State pState) {
		// Only type, availability and state pass through newInstance, so the type name is set on
		// the field directly.
		NetworkInfo info = ShadowNetworkInfo.newInstance(null, pType, 0, true, pState);
		ReflectionHelpers.setField(info, "mTypeName", pTypeName);
		Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
		// Sent on the application, where NetworkConnectivityListener registers its receiver;
		// idling then lets it be delivered.
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		Screens.idle(0);
	}

	@Test
	public void networkChangesShowAlerts() {
		HomeScreen home = Screens.launch();
		broadcast(ConnectivityManager.TYPE_WIFI, "WIFI", NetworkInfo.State.CONNECTED);
		// Gaining WiFi raises no alert; losing it shows errinternetdisconnect, and a mobile
		// connection afterwards shows errconchanged.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		broadcast(ConnectivityManager.TYPE_WIFI, "WIFI", NetworkInfo.State.DISCONNECTED);
		assertEquals(home.getString(R.string.errinternetdisconnect), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		broadcast(ConnectivityManager.TYPE_MOBILE, "MOBILE", NetworkInfo.State.CONNECTED);
		assertEquals(home.getString(R.string.errconchanged), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void networkLossPausesNowPlaying() {
		NowPlaying now = PlaybackJobsTest.play(Screens.launch(), "Sunny");
		PlaybackJobsTest.waitPlaying(now, "Lena Marlow - Paper Skies");
		// Losing the network while a station plays stops the player, shows paused and raises the
		// disconnect alert.
		broadcast(ConnectivityManager.TYPE_WIFI, "WIFI", NetworkInfo.State.CONNECTED);
		broadcast(ConnectivityManager.TYPE_WIFI, "WIFI", NetworkInfo.State.DISCONNECTED);
		assertEquals(TPlayerState.EStopped, MediaPlayerWrapper.getPlayersCurrentState());
		assertEquals(now.getString(R.string.paused), PlaybackJobsTest.status(now));
		assertEquals(now.getString(R.string.errinternetdisconnect), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void menuOpensAboutAndExits() {
		HomeScreen home = Screens.launch();
		// Menu.FIRST opens About, which shows the build version, and leaves home open; the next
		// item finishes home.
		assertTrue(shadowOf(home).clickMenuItem(android.view.Menu.FIRST));
		Activity about = Screens.next(home);
		assertTrue(about instanceof AboutScreen);
		assertTrue(Screens.texts(about).contains(about.getString(R.string.build_version)));
		assertFalse(home.isFinishing());
		shadowOf(home).clickMenuItem(android.view.Menu.FIRST + 1);
		assertTrue(home.isFinishing());
	}
}
