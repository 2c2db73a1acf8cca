package com.sylaza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import stubs.StandInServer;

import java.util.concurrent.TimeUnit;

/**
 * Test helpers: start the stand-ins, follow the screens as the system would, and read what a screen shows.
 */
public class Screens {

	/** Starts the stand-in server (once per JVM) and the activity, created, started, resumed and shown. */
	public static <T extends Activity> T open(Class<T> pClass) {
		return open(pClass, new Intent());
	}

	public static <T extends Activity> T open(Class<T> pClass, Intent pIntent) {
		StandInServer.start();
		return Robolectric.buildActivity(pClass, pIntent.setClassName("com.sylaza", pClass.getName())).setup().get();
	}

	/** Opens the activity that pFrom started last, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity pFrom) {
		Intent intent = shadowOf(pFrom).getNextStartedActivity();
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
