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

import com.sylaza.ui.AboutScreen;
import com.sylaza.ui.HomeScreen;
import com.sylaza.ui.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** J1 launch, J19 network change, J21 about / exit. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@Test
	public void launchShowsHomeGridAndNotification() {
		Activity splash = Screens.open(SplashScreen.class);
		Screens.idle(1000);
		assertNull(shadowOf(splash).peekNextStartedActivity());
		Screens.idle(1000);
		Activity home = Screens.next(splash);
		assertTrue(home instanceof HomeScreen);
		assertTrue(splash.isFinishing());
		assertEquals("Listen\nDiscover\nFavourites\nSettings\n", Screens.texts(home));
		NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(manager).getAllNotifications().size());
	}

	private static void broadcast(int pType, NetworkInfo.State pState) {
		Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(null, pType, 0,
				pState == NetworkInfo.State.CONNECTED, pState));
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		Screens.idle(0);
	}

	@Test
	public void networkChangesShowAlerts() {
		HomeScreen home = Screens.open(HomeScreen.class);
		broadcast(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		broadcast(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED);
		assertEquals(home.getString(R.string.errinternetdisconnect), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		broadcast(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED);
		assertEquals(home.getString(R.string.errconchanged), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void menuOpensAboutAndExits() {
		HomeScreen home = Screens.open(HomeScreen.class);
		assertTrue(shadowOf(home).clickMenuItem(android.view.Menu.FIRST));
		Activity about = Screens.next(home);
		assertTrue(about instanceof AboutScreen);
		assertTrue(Screens.texts(about).contains(about.getString(R.string.build_version)));
		assertFalse(home.isFinishing());
		shadowOf(home).clickMenuItem(android.view.Menu.FIRST + 1);
		assertTrue(home.isFinishing());
	}
}
