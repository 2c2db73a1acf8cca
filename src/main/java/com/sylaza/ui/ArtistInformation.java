/*
 * Shows one artist's picture, name and biography from the extras "artistName", "artistBio" and
 * "piclink" of the launching Intent, where piclink is a local image file path. If an extra is
 * missing or the file does not exist, only a no-info message is shown. An options menu jumps to
 * search, favorites or settings. The same onResume/onDestroy pair as AboutScreen sends the user
 * back through HomeScreen and SplashScreen when DbStoreWrapper.mContext is null.
 */
package com.sylaza.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylaza.R;
import com.sylaza.dbstore.DbStoreWrapper;

import java.io.File;

/**
 * 
 * @ArtistInformation.java This class is the one for displaying information
 *                         about artist including artist picture, biography etc.
 * 
 */

public class ArtistInformation extends Activity {

	private boolean FinishAll = false;
	private static final int MEMUITEM_DISCOVER = 1;
	private static final int MEMUITEM_FAVOURITES = 2;
	private static final int MEMUITEM_SETTINGS = 3;

	boolean bool = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_LEFT_ICON);

		setContentView(R.layout.artistinfo);

		Bundle extras = getIntent().getExtras();

		// set picture using ImageView
		do {
			if (extras != null) {
				String artistName = extras.getString("artistName");
				String artistBio = extras.getString("artistBio");
				String piclink = extras.getString("piclink");
				
				// escape characters that loadData would treat as URL syntax
				String temp = artistBio;
				if (temp != null) {
					// "%" is replaced first so the %23 and %3f added next are not escaped again;
					// for example "50% #1?" becomes "50%25 %231%3f".
					temp = temp.replace("%", "%25");
					temp = temp.replace("#", "%23");
					temp = temp.replace("?", "%3f");
				}
				
				File artfile = null;

				if (piclink != null)
					artfile = new File(piclink);

				// A null piclink leaves artfile null, and any missing extra or absent file ends
				// here with the no-info text placed in the ArtistName view.
				if (artfile == null || !artfile.exists() || piclink == null
						|| artistName == null || artistBio == null) {
					TextView noInfoText = (TextView) findViewById(R.id.ArtistName);
					noInfoText.setText(getString(R.string.noartistinfo));
					break;
				}

				// setting the artist picture
				ImageView artPic = (ImageView) findViewById(R.id.Artistpic);
				artPic.setImageBitmap(BitmapFactory.decodeFile(piclink));

				// setting the artist name
				TextView artName = (TextView) findViewById(R.id.ArtistName);
				artName.setText(artistName);

				// setting the artist decription
				WebView artBio = (WebView) findViewById(R.id.ArtistBio);

				// The colour is written as "%23FFFFFF" for the same reason the bio is escaped:
				// loadData would read a literal "#" as URL syntax; the text renders as white.
				String summary = "<html><font color=\"%23FFFFFF\"><p align=\"left\">"
						+ temp + "</p></font></html>";
						
				// An opaque black background, so the white text stays readable.
				artBio.setBackgroundColor(Color.argb(255, 0, 0, 0));
				artBio.loadData(summary, "text/html", "utf-8");
			}
		} while (false);

		setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				R.drawable.icon);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);

		boolean status = true;
		try {
			// A failure while adding items is swallowed, and the menu is still shown because
			// status stays true.
			menu.add(0, MEMUITEM_DISCOVER, 0, R.string.discover).setIcon(
					android.R.drawable.ic_menu_search);
			menu.add(0, MEMUITEM_FAVOURITES, 0, R.string.favorites).setIcon(
					R.drawable.favoritesicon);
			menu.add(0, MEMUITEM_SETTINGS, 0, R.string.settings).setIcon(
					android.R.drawable.ic_menu_manage);
		} catch (Exception e) {
		}

		return status;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean status = false;
		try {

			Intent intent;

			switch (item.getItemId()) {

			case (MEMUITEM_DISCOVER): {
				intent = new Intent(this, SearchScreen.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

				finish();
			}
				break;

			case (MEMUITEM_FAVOURITES): {

				// The favorites list is set up through static setters, and its shared item array
				// is emptied before launch, so items from an earlier list are not carried over.
				CustomListScreen.setListType(CustomListScreen.LIST_NAMES.E_FAVORITES);
				CustomListScreen.setLabel(getString(R.string.favorites));
				CustomListScreen.getItemArray().clear();
				intent = new Intent(this, CustomListScreen.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
				// Returns true at once and skips the superclass call; of the three cases, only
				// discover also finishes this screen.
				return true;

			case (MEMUITEM_SETTINGS): {
				intent = new Intent(this, SettingsScreen.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
				break;
			}
		} catch (Exception e) {
			// Any exception while launching returns false.
			return status;
		}

		status = super.onOptionsItemSelected(item);
		return status;
	}

	@Override
	protected void onDestroy() {
		if (FinishAll) {

			FinishAll = false;

			Intent intent = new Intent(this, SplashScreen.class);
			startActivity(intent);
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {

		// A null shared context sends the user to HomeScreen and sets FinishAll, so onDestroy then
		// opens SplashScreen.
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

}
