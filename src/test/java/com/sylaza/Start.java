package com.sylaza;

import android.app.Activity;

import com.sylaza.ui.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): launches SplashScreen under Robolectric, lets its 2 s pass and prints the screen that then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void launch() {
		Activity splash = Screens.open(SplashScreen.class);
		Screens.idle(2000);
		Activity shown = Screens.next(splash);
		System.out.println("Showing " + shown.getClass().getName() + ":\n" + Screens.texts(shown));
	}
}
