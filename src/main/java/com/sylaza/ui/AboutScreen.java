/*
 * Shows a static about page with the app icon in the title bar. When the screen resumes and
 * DbStoreWrapper.mContext is null, it sends the user back to HomeScreen with the stack cleared,
 * marks itself so onDestroy opens SplashScreen, and finishes. It saves the text of field e under
 * "IDKEY" and reads that key back into mKey. Menus and dialogs are left to the base class.
 */
package com.sylaza.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.EditText;

import com.sylaza.R;
import com.sylaza.dbstore.DbStoreWrapper;
import com.sylaza.licensing.MunduLicense;

/**
 * 
 * @AboutScreen.java This class is the one about the app.
 * 
 */
public class AboutScreen extends Activity {
	private static final int SHOWACTIVATE_ID = 0;
	private static final int SHOWMIGRATE_ID = 1;
	private static final int SHOWPROGRESS_ID = 2;
	private static final int UPGRADEAVAILABLE_ID = 3;
	private static final int ACTIVATE_MIGRATE_ID = 1;
	private static final int CHECK_UPGRADE_ID = 2;
	private MunduLicense mLicensing = null;
	private static MenuItem mActivate_Migrate = null;
	private EditText e;
	private String mKey = null;
	private boolean FinishAll = false;
	private boolean BLOCK_BACK_KEY = false;
	private static String d_msg = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The left icon feature must be requested before setContentView; the drawable is assigned
		// once the layout is set.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);

		setContentView(R.layout.aboutscreen);

		setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				R.drawable.icon);
	}

	@Override
	protected void onDestroy() {
		// Only onResume's restart path sets this flag, so SplashScreen is launched as this screen
		// goes away, and the flag is cleared first.
		if (FinishAll) {

			FinishAll = false;

			Intent intent = new Intent(this, SplashScreen.class);
			startActivity(intent);
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {

		// A null shared context raises HomeScreen.FinishAll and brings HomeScreen to the top with
		// CLEAR_TOP, which removes any activities above it.
		if (DbStoreWrapper.mContext == null) {
			HomeScreen.FinishAll = true;
			Intent intent = new Intent(this, HomeScreen.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			FinishAll = true;
			finish();
		}
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean status = false;
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			// When BLOCK_BACK_KEY is set, the back key is consumed by returning true, so the
			// screen stays open.
			if (!BLOCK_BACK_KEY)
				status = super.onKeyDown(keyCode, event);
			else
				status = true;

			break;
		default:
			status = super.onKeyDown(keyCode, event);
			break;
		}

		return status;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Any exception while reading the key leaves mKey null.
		try {
			mKey = savedInstanceState.getString("IDKEY");
		} catch (Exception e) {
			mKey = null;
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (e != null) {
			Editable edKey = e.getText();

			String setKey = null;

			if (edKey != null)
				setKey = edKey.toString();

			// A null text is stored as an empty string, so "IDKEY" is present whenever e exists.
			if (setKey != null)
				outState.putString("IDKEY", setKey);
			else
				outState.putString("IDKEY", "");
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		return super.onCreateDialog(id);

	}

}
