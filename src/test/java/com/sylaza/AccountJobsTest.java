package com.sylaza;

import static com.sylaza.Screens.toastAfter;
import static com.sylaza.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import com.sylaza.dbstore.DbStoreWrapper;
import com.sylaza.ui.AboutScreen;
import com.sylaza.ui.CustomListScreen;
import com.sylaza.ui.HomeScreen;
import com.sylaza.ui.MunduLogin;
import com.sylaza.ui.MunduRegister;
import com.sylaza.ui.SettingsScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

/** Login, register, forgot password, favourites, settings, against the account stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	/**
	 * JUnit runs this after every test, failed ones too.
	 */
	@After
	public void tearDown() {
		Screens.exit();
	}

	/** The alert (not a progress dialog) that pAction leads to, once shown; its message. */
	static String alertAfter(Runnable pAction) {
		// Clears the record first, so an alert still showing from earlier cannot satisfy the wait.
		ShadowAlertDialog.reset();
		pAction.run();
		waitFor(() -> alert() != null);
		return shadowOf(alert()).getMessage().toString();
	}

	static AlertDialog alert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A ProgressDialog is an AlertDialog, so a request's busy spinner would otherwise count as
		// the answer; dismissed alerts count as absent too.
		return dialog == null || dialog instanceof ProgressDialog || !dialog.isShowing() ? null : dialog;
	}

	/** Presses the shown alert's positive button. */
	static void ok() {
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.idle(0);
	}

	/** Brings pActivity back to the front, as the system does when the screen above it finishes. */
	static void resume(Activity pActivity) {
		// Runs pause, stop, restart, start and resume in that order, so code that runs on return,
		// such as the favourites list reloading after login, is exercised.
		Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
		instrumentation.callActivityOnPause(pActivity);
		instrumentation.callActivityOnStop(pActivity);
		instrumentation.callActivityOnRestart(pActivity);
		instrumentation.callActivityOnStart(pActivity);
		instrumentation.callActivityOnResume(pActivity);
		Screens.idle(0);
	}

	static void type(Activity pScreen, int pId, String pText) {
		((EditText) pScreen.findViewById(pId)).setText(pText);
	}

	/** Home, Favourites: the favourites list and the login screen it opens. */
	static CustomListScreen favourites() {
		HomeScreen home = Screens.launch();
		// Grid position 2 is Favourites, the third of Listen, Discover, Favourites, Settings.
		shadowOf((GridView) home.findViewById(R.id.gridview)).performItemClick(2);
		return Screens.next(home);
	}

	static void logIn(MunduLogin pLogin, String pUser, String pPassword) {
		type(pLogin, R.id.EditText01, pUser);
		type(pLogin, R.id.EditText02, pPassword);
		// Button01 submits; a wrong password ends in an alert, not a finish, so this wait suits
		// only good credentials.
		pLogin.findViewById(R.id.Button01).performClick();
		waitFor(pLogin::isFinishing);
	}

	static String names(ListView pList) {
		StringBuilder out = new StringBuilder();
		// Joins each row's stationname with a trailing ';': two rows A and B give "A;B;".
		for (int i = 0; i < pList.getCount(); i++)
			out.append(((java.util.HashMap<?, ?>) pList.getItemAtPosition(i)).get("stationname")).append(';');
		return out.toString();
	}

	@Test
	public void loginMakesTheUsersStationsTheFavouritesAndARememberedPasswordLogsIn() {
		CustomListScreen favourites = favourites();
		MunduLogin login = Screens.next(favourites);
		// Empty fields give emptyuserpass; a bad password gives the portal's "Login Failed".
		assertEquals(login.getString(R.string.emptyuserpass), alertAfter(() -> login.findViewById(R.id.Button01).performClick()));
		ok();
		type(login, R.id.EditText01, "alice");
		type(login, R.id.EditText02, "wrong");
		assertEquals("Login Failed", alertAfter(() -> login.findViewById(R.id.Button01).performClick()));
		ok();
		((CheckBox) login.findViewById(R.id.CheckBox01)).setChecked(true);
		// CheckBox01 is checked before the good login, so the credentials are remembered for the
		// second half.
		logIn(login, "alice", "wonderland");
		resume(favourites);
		ListView list = (ListView) favourites.findViewById(R.id.ListView01);
		assertEquals("Sunny Pop FM;London Newsroom;Vienna Classics;", names(list));

		Screens.exit();
		// Nothing is typed on this new login screen, so its finishing and the three loaded
		// favourites come from the remembered credentials.
		MunduLogin again = Screens.next(favourites());
		waitFor(again::isFinishing);
		assertEquals(3, MunduLogin.mFavoritesItemArray.size());
	}

	@Test
	public void registerChecksItsFieldsInOrderAndTheNewAccountLogsIn() {
		MunduLogin login = Screens.next(favourites());
		login.findViewById(R.id.Button02).performClick();
		MunduRegister register = Screens.next(login);
		Runnable signUp = () -> register.findViewById(R.id.Button01).performClick();
		// The fields are checked in screen order: username, password, matching confirmation,
		// email, country; each alert is cleared before the next field is filled.
		assertEquals(register.getString(R.string.emptyusername), alertAfter(signUp));
		ok();
		type(register, R.id.EditText01, "erin");
		type(register, R.id.EditText02, "tulips");
		// With EditText03 still empty, emptypassword shows although EditText02 holds a password,
		// so the check covers the confirmation field as well.
		assertEquals(register.getString(R.string.emptypassword), alertAfter(signUp));
		ok();
		// an error left with Back gives way to the next one
		assertEquals(register.getString(R.string.emptypassword), alertAfter(signUp));
		// Back cancels this alert instead of OK; the next click must still raise the mismatch
		// alert.
		alert().onBackPressed();
		Screens.idle(0);
		type(register, R.id.EditText03, "tulip");
		assertEquals(register.getString(R.string.passwordmismatch), alertAfter(signUp));
		ok();
		type(register, R.id.EditText03, "tulips");
		assertEquals(register.getString(R.string.emptyemail), alertAfter(signUp));
		ok();
		type(register, R.id.EditText04, "erin@example.com");
		assertEquals(register.getString(R.string.emptycountry), alertAfter(signUp));
		ok();
		((Spinner) register.findViewById(R.id.Spinner01)).setSelection(3);
		// Success names the new account and, after OK, closes the registration screen.
		assertEquals("Your account erin has been created", alertAfter(signUp));
		ok();
		assertTrue(register.isFinishing());
		resume(login);
		// The login screen comes back with the new username filled in.
		assertEquals("erin", ((EditText) login.findViewById(R.id.EditText01)).getText().toString());
		logIn(login, "erin", "tulips");
		// Lowercasing makes the Set-Cookie match case-insensitive; the logged-in session carries
		// an sid cookie.
		assertTrue(MunduLogin.getHeader().toLowerCase().contains("set-cookie:sid="));
	}

	@Test
	public void forgotPasswordToastsThePortalsAnswer() {
		MunduLogin login = Screens.next(favourites());
		// TextView01 opens the forgot-password dialog; OK sends the id typed into its userid_edit,
		// and an empty id only toasts pleaseenter.
		login.findViewById(R.id.TextView01).performClick();
		assertEquals(login.getString(R.string.pleaseenter), toastAfter(AccountJobsTest::ok));
		login.findViewById(R.id.TextView01).performClick();
		((EditText) alert().findViewById(R.id.userid_edit)).setText("alice");
		// A username is answered with that user's address, here alice's; an address given directly
		// comes back unchanged.
		assertEquals("Your password has been sent to alice@example.com", toastAfter(AccountJobsTest::ok));
		login.findViewById(R.id.TextView01).performClick();
		((EditText) alert().findViewById(R.id.userid_edit)).setText("bob@example.com");
		assertEquals("Your password has been sent to bob@example.com", toastAfter(AccountJobsTest::ok));
	}

	@Test
	public void favouritesAddAndDeleteStationsAndTheStarTogglesThePlayingOne() {
		CustomListScreen favourites = favourites();
		logIn(Screens.next(favourites), "carol", "singalong");
		resume(favourites);
		ListView list = (ListView) favourites.findViewById(R.id.ListView01);
		// carol has no stored favourites, so the list starts empty.
		assertEquals(0, list.getCount());
		// Menu item 2 opens the add-station dialog; name and URL are both required, and a URL
		// without a scheme is accepted.
		shadowOf(favourites).clickMenuItem(2);
		AlertDialog add = alert();
		Runnable addClick = () -> add.findViewById(R.id.Button01).performClick();
		assertEquals(favourites.getString(R.string.stationnameurlcantbeempty), toastAfter(addClick));
		((EditText) add.findViewById(R.id.EditText01)).setText("Home Radio");
		((EditText) add.findViewById(R.id.EditText02)).setText("radio.example.org/live");
		assertEquals(favourites.getString(R.string.newstationadded), toastAfter(addClick));
		assertEquals("Home Radio;", names(list));
		// Gives the list time to lay out its rows, as getChildAt(0) is null until it has.
		Screens.idle(100);
		list.showContextMenuForChild(list.getChildAt(0));
		// The context menu's first item deletes the row, emptying the list and both of
		// MunduLogin's static favourite arrays.
		assertEquals(favourites.getString(R.string.stationdeleted), toastAfter(() -> shadowOf(alert()).clickOnItem(0)));
		assertEquals(0, list.getCount());
		assertTrue(MunduLogin.mFavArray.isEmpty() && MunduLogin.mFavoritesItemArray.isEmpty());

		// Menu item 1 opens the search screen; the first result for Midnight Soul plays in
		// NowPlaying.
		shadowOf(favourites).clickMenuItem(1);
		Activity results = DirectoryJobsTest.searchFor(Screens.next(favourites), "Midnight Soul");
		shadowOf((ListView) results.findViewById(R.id.ListView01)).performItemClick(0);
		Activity playing = Screens.next(results);
		// once the track's lyrics are in (menu Lyrics), as the star shares their request object
		PlaybackJobsTest.menuOnceReady(playing, 4, intent -> intent.getStringExtra("lyrics").length() > 0);
		// The star adds the playing station: its id 114 joins mFavArray and its name heads
		// mFavoritesItemArray, and a second tap removes both. The waits cover the change landing
		// after the click.
		playing.findViewById(R.id.FavoritePic).performClick();
		waitFor(() -> MunduLogin.mFavArray.contains("114"));
		assertEquals("Midnight Soul", MunduLogin.mFavoritesItemArray.get(0).get("stationname"));
		playing.findViewById(R.id.FavoritePic).performClick();
		waitFor(() -> MunduLogin.mFavoritesItemArray.isEmpty());
		assertFalse(MunduLogin.mFavArray.contains("114"));
	}

	@Test
	public void aSessionTheServerDoesNotKnowAsksToLogInAgain() {
		CustomListScreen favourites = favourites();
		// Clears the queue of started screens, so the next one afterwards can only come from the
		// refused session.
		shadowOf(favourites).clearNextStartedActivities();
		// sid=0 is a session the server does not know, so the next favourites request is refused.
		MunduLogin.setHeader("Set-Cookie:sid=0;path=/\n");
		shadowOf(favourites).clickMenuItem(2);
		AlertDialog add = alert();
		((EditText) add.findViewById(R.id.EditText01)).setText("Home Radio");
		((EditText) add.findViewById(R.id.EditText02)).setText("radio.example.org/live");
		assertEquals(favourites.getString(R.string.mundusessionexpired), alertAfter(() -> add.findViewById(R.id.Button01).performClick()));
		ok();
		assertTrue(Screens.next(favourites) instanceof MunduLogin);
	}

	@Test
	public void settingsStoreTheirValuesAndRequestsUseThem() {
		HomeScreen home = Screens.launch();
		shadowOf((GridView) home.findViewById(R.id.gridview)).performItemClick(3);
		SettingsScreen settings = Screens.next(home);
		ListView items = settings.getListView();
		// Item 1 toggles the cellular block: on here, off again at the second click.
		shadowOf(items).performItemClick(1);
		assertTrue(DbStoreWrapper.isCellularBlocked());
		shadowOf(items).performItemClick(4);
		MunduLogin login = Screens.next(settings);
		type(login, R.id.EditText01, "alice");
		type(login, R.id.EditText02, "wonderland");
		// With the block on and the active network not WiFi, the login refuses with errnonwifi.
		assertEquals(login.getString(R.string.errnonwifi), alertAfter(() -> login.findViewById(R.id.Button01).performClick()));
		shadowOf(items).performItemClick(1);
		assertFalse(DbStoreWrapper.isCellularBlocked());

		shadowOf(items).performItemClick(2);
		Screens.idle(0);
		// Item 2 lists bitrate limits, and choice 5 stores 256.
		shadowOf(alert()).clickOnItem(5);
		Screens.idle(0);
		assertEquals(256, DbStoreWrapper.retrieveBitrateLimit());
		Activity results = DirectoryJobsTest.searchFor(DirectoryJobsTest.discover(home), "rock");
		// Under the higher limit Garage Rock 24 appears, which the directory search test with the
		// default limit leaves out.
		assertEquals("Riff Rock Radio;Garage Rock 24;", names((ListView) results.findViewById(R.id.ListView01)));

		shadowOf(items).performItemClick(5);
		((EditText) alert().findViewById(R.id.username_edit)).setText("lena");
		((EditText) alert().findViewById(R.id.password_edit)).setText("scrobble");
		ok();
		// The Last.fm dialog stores username then password, and the stored list prints in that
		// order.
		assertEquals("[lena, scrobble]", DbStoreWrapper.retrieveLastFmCredentials().toString());
		shadowOf(items).performItemClick(7);
		assertEquals(settings.getString(R.string.feedback), shadowOf(alert()).getTitle().toString());
		ok();
		// Item 7 shows the feedback dialog and item 8 opens About.
		shadowOf(items).performItemClick(8);
		assertTrue(Screens.next(settings) instanceof AboutScreen);
	}
}
