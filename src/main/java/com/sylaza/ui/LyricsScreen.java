/*
 * Shows an artist, track and lyrics passed in the launching intent, with the lyrics rendered as
 * escaped HTML in a WebView, and offers a menu to the discover, favorites and settings screens.
 * While in the foreground it gets network changes through a handler registered with HomeScreen's
 * network listener, compares each new state with the last one seen and raises an alert on loss or
 * on a switch to another network type. onResume and onDestroy together send the user back through
 * HomeScreen and then SplashScreen when DbStoreWrapper has no context.
 */
package com.sylaza.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import com.sylaza.R;
import com.sylaza.dbstore.DbStoreWrapper;

import java.net.URLDecoder;
import java.util.HashMap;

public class LyricsScreen extends Activity {

	boolean bool = false;
		
	private static final int MEMUITEM_DISCOVER 	=1;
	private static final int MEMUITEM_FAVOURITES 	=2;
	private static final int MEMUITEM_SETTINGS 	=3;

	private Handler mNetworkHandler;

	/**
	 * The message code the handler is registered for; NETWORK_DISCONNECTED and NETWORK_SWITCHED
	 * are dialog ids passed to showDialog and built in onCreateDialog.
	 */
	private final int NETWORK_STATUS_CHANGED = 30;

	private final int NETWORK_DISCONNECTED = 10;

	private final int NETWORK_SWITCHED = 11;

	/**
	 * True only between onResume and onPause, so alerts appear only while the screen is visible.
	 */
	private boolean isActive = false;

	/**
	 * Set when onResume sends the user home, telling onDestroy to start SplashScreen.
	 */
	private boolean FinishAll = false;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.lyrics);
		Bundle extras = getIntent().getExtras();
		if(extras !=null)
		{
			String artistName = extras.getString("artistName");
			String trackname = extras.getString("trackname");
			String lyrics = extras.getString("lyrics");

			// All three extras are needed; if any is missing none of the views are filled in.
			if(artistName != null && trackname != null && lyrics != null) {
				TextView artist = (TextView)findViewById(R.id.LyricArtist);
				artist.setText(artistName);
				
				TextView track = (TextView)findViewById(R.id.LyricTrack);
				track.setText(trackname);

				// Escape characters so that the URL decoding below gives the text back as it came
				lyrics = lyrics.replace("%", "%25");
				lyrics = lyrics.replace("#", "%23");
				lyrics = lyrics.replace("?", "%3f");
				lyrics = lyrics.replace("+", "%2B");
				
				
				WebView lyric = (WebView)findViewById(R.id.LyricInfo);
				// Since every % and + was escaped, decode meets no malformed sequence and gives
				// back the original text; escapeHtml then runs on that result.
				String summary = "<html><font color=\"#FFFFFF\">" +
				"<center>"
				+ escapeHtml(URLDecoder.decode(lyrics))
				+"</center>"
				+"</font>"
				+"</html>";
				lyric.setBackgroundColor(Color.argb(255, 0, 0, 0));
				// CRLF is replaced before a lone LF so each Windows line ending gives one break,
				// not a stray carriage return plus a break.
				summary = summary.replace("\r\n", "</br>");
				summary = summary.replace("\n", "</br>");
				// loadData reads the page as a URL: # would end it and % start an escape
				summary = summary.replace("%", "%25").replace("#", "%23").replace("?", "%3f");
				lyric.loadData(summary, "text/html", "utf-8");
			}

		}
		setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);
		mNetworkHandler = new Handler() {

			// Holds at most one entry, the last network type and state seen; the map is fetched
			// once when the handler is built.
			final HashMap<String,String> mStatus =		HomeScreen.getNetworkStatus();

			public void handleMessage(Message msg) {
				switch(msg.what)
				{
				case NETWORK_STATUS_CHANGED:
				{
					NetworkInfo info = HomeScreen.getNetworkListener().getNetworkInfo();
					String Key = info.getTypeName();
					String Value = info.getState().toString();	
					// An empty map means no earlier state, so the first message only records it.
					// For example, with {WIFI=CONNECTED} stored, a MOBILE CONNECTED message is a
					// new type and shows the switch alert, while WIFI DISCONNECTED shows the
					// lost-connection alert.
					if(mStatus.size()>0)
					{
						if(mStatus.containsKey(Key))
						{
							//Check if the device has lost its connection.
							if(mStatus.get(Key).equals("CONNECTED")&&Value.equals("DISCONNECTED")&& isActive)
							{
								LyricsScreen.this.showDialog(NETWORK_DISCONNECTED);

							}
						}
						else
						{
							if(Value.equals("CONNECTED") 
									&& isActive)
							{
								LyricsScreen.this.showDialog(NETWORK_SWITCHED);
							}
						}
					}
					// Clearing first keeps only the latest type, so the next message is compared
					// with it alone.
					mStatus.clear();
					mStatus.put(Key, Value);
					break;
				}
				default:
				{
					break;
				}

				}

				super.handleMessage(msg);
			}

		};
		HomeScreen.getNetworkListener().registerHandler(mNetworkHandler, NETWORK_STATUS_CHANGED);
    }

	/**
	 * Escapes only &, < and >, enough for element text; for example "a<b & c" becomes "a&lt;b
	 * &amp; c".
	 */
	private static String escapeHtml(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			default: sb.append(c); break;
			}
		}
		return sb.toString();
	}

	@Override
	protected void onResume()
	{

		//Check if DBStore wrapper is exists. If not, return to Home Screen.
		if(DbStoreWrapper.mContext == null)
		{
			// HomeScreen's flag and the local one are both set before finishing; the rest of
			// onResume still runs, setting isActive and registering the handler.
			HomeScreen.FinishAll=true;
			Intent intent = new Intent(LyricsScreen.this,HomeScreen.class); 
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent); 
			FinishAll = true;
			finish();
		}
		isActive = true;
		// Paired with the unregister in onPause, so updates resume each time the screen returns to
		// the front.
		HomeScreen.getNetworkListener().registerHandler(mNetworkHandler, NETWORK_STATUS_CHANGED);
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		if(FinishAll)
		{
			// Cleared before starting SplashScreen so the flag does not carry over.
			FinishAll = false;
			Intent intent2 = new Intent(LyricsScreen.this,SplashScreen.class); 
			startActivity(intent2); 
		}
		super.onDestroy();
	}
	@Override
	protected void onPause()
	{
		// Cleared together with the unregister so no alert is raised while hidden.
		isActive = false;
		HomeScreen.getNetworkListener().unregisterHandler(mNetworkHandler);
		super.onPause();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// Any failure while adding items is ignored and true is still returned, so the menu shows
		// with whatever items were added.
		try{
			menu.add(0, 
					 MEMUITEM_DISCOVER, 
					 0, 
					 R.string.discover).setIcon(android.R.drawable.ic_menu_search);
			menu.add(0, 
					 MEMUITEM_FAVOURITES, 
					 0, 
					 R.string.favorites).setIcon(R.drawable.favoritesicon);
			menu.add(0, 
					 MEMUITEM_SETTINGS, 
					 0, 
					 R.string.settings).setIcon(android.R.drawable.ic_menu_manage);
		}catch(Exception e)
		{
		
		}
		return true;
	} 
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case NETWORK_DISCONNECTED:

			dialog = new AlertDialog.Builder(LyricsScreen.this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle((getString(R.string.alert)))
			.setMessage(getString(R.string.internetoff))
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// removeDialog drops the cached dialog so the next showDialog builds it anew
					// through onCreateDialog.
					removeDialog(NETWORK_DISCONNECTED);
				}
			})
			.setNegativeButton(null, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

				}
			})
			.create();
			return dialog;
		case NETWORK_SWITCHED:

			dialog = new AlertDialog.Builder(LyricsScreen.this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle((getString(R.string.alert)))
			.setMessage(getString(R.string.errconchanged))
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					removeDialog(NETWORK_SWITCHED);
				}
			})
			.setNegativeButton(null, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

				}
			})
			.create();
			return dialog;
		
		}
		return super.onCreateDialog(id);
	}


	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		try{
			switch (item.getItemId()) {
			case MEMUITEM_DISCOVER: {
				Intent myIntent = new Intent(LyricsScreen.this, SearchScreen.class);
				startActivity(myIntent);
				// Only the discover choice finishes this screen.
				finish();
				break;
			}
			case MEMUITEM_FAVOURITES: {
				// The list screen is set up through static state, and its item array is emptied
				// first so no items from an earlier list are kept.
				CustomListScreen.setListType(CustomListScreen.LIST_NAMES.E_FAVORITES);
				CustomListScreen.setLabel(getString(R.string.favorites));
				CustomListScreen.getItemArray().clear();
				Intent myIntent = new Intent(LyricsScreen.this, CustomListScreen.class);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(myIntent);
				break;
			}

			case MEMUITEM_SETTINGS: {
				Intent myIntent = new Intent(LyricsScreen.this, SettingsScreen.class);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(myIntent);
				break;
			}

			}
		}catch(Exception e){
			// On an exception false is returned without calling super.
			return ret;
		}
		// Every choice, matched or not, falls through to super, whose result is returned.
		ret = super.onOptionsItemSelected(item);
		return ret;
	    }
	

}
