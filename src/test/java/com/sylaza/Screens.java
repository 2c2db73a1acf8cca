package com.sylaza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylaza.ui.HomeScreen;
import com.sylaza.ui.SplashScreen;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.StandInServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: start the stand-ins, follow the screens as the system would, and read what a screen shows.
 */
public class Screens {
	private static final List<ActivityController<?>> sOpened = new ArrayList<ActivityController<?>>();

	/** The app's start, on a device's player: SplashScreen, its 2 s, then the HomeScreen it opens. */
	public static HomeScreen launch() {
		DevicePlayer.install();
		SplashScreen splash = open(SplashScreen.class);
		idle(2000);
		return next(splash);
	}

	/** Closes every screen opened, newest first: HomeScreen's exit resets the app's shared state for the next test. */
	public static void exit() {
		HomeScreen.CallingFromNowPlaying = false;
		for (int i = sOpened.size() - 1; i >= 0; i--)
			if (!sOpened.get(i).get().isDestroyed())
				sOpened.get(i).pause().stop().destroy();
		sOpened.clear();
		// the stream threads end before the next test, as the app's process would with it
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getClass().getName().equals("com.sylaza.media.StreamDownloadThread"))
				try {
					thread.join(10000);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
	}

	/** Starts the stand-in server (once per JVM) and the activity, created, started, resumed and shown. */
	public static <T extends Activity> T open(Class<T> pClass) {
		return open(pClass, new Intent());
	}

	public static <T extends Activity> T open(Class<T> pClass, Intent pIntent) {
		StandInServer.start();
		ActivityController<T> controller = Robolectric.buildActivity(pClass, pIntent.setClassName("com.sylaza", pClass.getName()));
		sOpened.add(controller);
		return controller.setup().get();
	}

	/** Opens the activity that pFrom started last, as the system would: pFrom is paused first. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity pFrom) {
		Intent intent = shadowOf(pFrom).getNextStartedActivity();
		for (ActivityController<?> controller : sOpened)
			if (controller.get() == pFrom && !pFrom.isFinishing())
				controller.pause();
		try {
			return open((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper for pMillis of clock time. */
	public static void idle(long pMillis) {
		ShadowLooper.idleMainLooper(pMillis, TimeUnit.MILLISECONDS);
	}

	/** Runs the main looper with the clock following real time, as on a device, until pDone holds (20 s at most). */
	public static void waitFor(BooleanSupplier pDone) {
		long start = System.currentTimeMillis(), last = start;
		while (!pDone.getAsBoolean()) {
			if (last - start > 20000)
				throw new AssertionError("timed out");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			long now = System.currentTimeMillis();
			idle(now - last);
			last = now;
		}
	}

	/** The text of the toast that pAction leads to. */
	public static String toastAfter(Runnable pAction) {
		ShadowToast.reset();
		pAction.run();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Every visible text of the screen, a line each. */
	public static String texts(Activity pActivity) {
		StringBuilder out = new StringBuilder();
		texts(pActivity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void texts(View pView, StringBuilder pOut) {
		if (pView.getVisibility() != View.VISIBLE)
			return;
		if (pView instanceof TextView && ((TextView) pView).getText().length() > 0)
			pOut.append(((TextView) pView).getText()).append('\n');
		if (pView instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) pView).getChildCount(); i++)
				texts(((ViewGroup) pView).getChildAt(i), pOut);
	}
}
