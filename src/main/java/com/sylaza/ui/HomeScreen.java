/*
 * Runs the home grid and also holds process-wide state: a static network listener whose changes
 * arrive through a Handler, a static map of the last network type and state, and a call-state
 * listener that pauses and resumes the shared media player around phone calls. Grid positions 0 to
 * 3 open NowPlaying, SearchScreen, the favorites list and SettingsScreen. Static flags together
 * with the recorded orientation decide on destroy whether the activity is only being restarted or
 * is really closing. Only in the closing case does cleanup reset the static state of many other
 * classes.
 */
package com.sylaza.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.sylaza.R;
import com.sylaza.dbstore.DbStoreWrapper;
import com.sylaza.lastfm.LfmWebServices;
import com.sylaza.media.MediaPlayerWrapper;
import com.sylaza.media.MediaStreamer;
import com.sylaza.twitter.Twitter;
import com.sylaza.utility.NetworkConnectivityListener;
import com.sylaza.utility.RadioApiDefinitions;

import java.util.HashMap;
import java.util.Vector;

public class HomeScreen extends Activity {
	
	private static final int ABOUT_ID = Menu.FIRST;
	private static final int EXIT_ID = Menu.FIRST + 1;
	/**
	 * Set by onConfigurationChanged just before finishing, so that the following onDestroy skips
	 * cleanup once and resets this flag.
	 */
	public static boolean CallingFromNowPlaying; 
	
	//Home screen adapter
	private GridView mGrid;
	private HomeScreenAdapter mGridAdapter;
	/**
	 * Orientation recorded in onCreate, 1 for landscape and 2 for portrait, using width greater
	 * than height; onDestroy compares against it.
	 */
	private static int mPreviousOrientation = 0;
		
	//Network listener variables
	private static final NetworkConnectivityListener mNetworklistener = new NetworkConnectivityListener();
	/**
	 * Holds at most one entry after each network message: the last network type name mapped to its
	 * state string.
	 */
	private static HashMap<String, String> mNetStatus = new HashMap<String, String>();
	
	private Handler mNetworkHandler;
	/**
	 * Message code for network changes; the two values below are dialog ids.
	 */
	private final int NETWORK_STATUS_CHANGED = 30;
	private final int NETWORK_DISCONNECTED = 10;
	private final int NETWORK_SWITCHED = 11;
	
	private boolean isActive = false;
	/**
	 * When set, the next onCreate clears it and finishes at once; onCreate still runs to the end,
	 * since finish() does not return early.
	 */
	public static boolean FinishAll = false;
	private boolean Finishthis = false;
	// call-state listener of this instance, stopped at destroy
	private PhoneStateListener mPhoneStateListener;
		
	//Static getter functions
	public static NetworkConnectivityListener getNetworkListener() {
		return mNetworklistener;
	}
			
	public static HashMap<String, String> getNetworkStatus() {
		return mNetStatus;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (FinishAll == true)
		{
			FinishAll = false;
			finish();
		}
				
		//Set the GUI attributes
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.homescreen);
		setFeatureDrawableResource(
                Window.FEATURE_LEFT_ICON, R.drawable.icon);
		
		//Set the adapter for grid view
		mGrid = (GridView) findViewById(R.id.gridview);
        mGridAdapter = new HomeScreenAdapter(this);
        mGrid.setAdapter(mGridAdapter);
        mGrid.setFocusable(false);
        mGrid.setOnItemClickListener(mItemListener);
        
        //Check if we are in landscape mode at startup (1 = landscape, 2 = portrait)
        if (getWindowManager().getDefaultDisplay().getWidth() > getWindowManager().getDefaultDisplay().getHeight())
        {
        	// Landscape gets four columns; portrait keeps the column count from the layout.
        	mGrid.setNumColumns(4);
        	mPreviousOrientation = 1;
        }
        else
        {
        	mPreviousOrientation = 2;
        }
        
        //Instantiate network listener to catch network disconnection & connection switch
        mNetworklistener.startListening(this);
        
        //Create handler to receive disconnection broadcast
        mNetworkHandler = new Handler()
		{
			@Override
	        public void handleMessage(Message msg) 
	        {
				NetworkInfo newNetInfo = null;
				String Key, Value;
				
				// Example: map {WIFI=CONNECTED} and a WIFI DISCONNECTED message while active shows
				// the disconnect dialog; a MOBILE CONNECTED message instead shows the switched
				// dialog. With an empty map the first message is only recorded. The map is then
				// always replaced with the newest pair.
				switch (msg.what) {
		        case NETWORK_STATUS_CHANGED:
		        	newNetInfo = mNetworklistener.getNetworkInfo();
		        	Key = newNetInfo.getTypeName();
		        	Value = newNetInfo.getState().toString();
		        	
		        	if (mNetStatus.size() > 0)
		        	{
		        		if (mNetStatus.containsKey(Key) == true)
		        		{
		        			if(mNetStatus.get(Key).equals("CONNECTED") && Value.equals("DISCONNECTED") && isActive)
			        		{
		        				showDialog(NETWORK_DISCONNECTED);	
			        		} 		        				        			
		        		}
		        		else
		        		{
		        			if (Value.equals("CONNECTED") && isActive)
		        			{
		        				showDialog(NETWORK_SWITCHED);
		        			}		        				
		        		}
		        		
		        	}
		        	mNetStatus.clear();
		        	mNetStatus.put(Key, Value);
		        	break;
				 default:
					 break;
		        }
		        super.handleMessage(msg);
		    }
		};
		// Registered here and again in onResume, and unregistered in onPause, so messages reach
		// this handler only while the screen is in the foreground.
		mNetworklistener.registerHandler(mNetworkHandler,NETWORK_STATUS_CHANGED);
				
		TelephonyManager aTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		// The listener is kept in a field so onDestroy can unregister it. isPaused records that
		// this listener did the pausing, so only a pause it made is undone when the call ends.
		// OFFHOOK falls through to RINGING, so both pause playback.
		aTelephonyManager.listen(mPhoneStateListener = new PhoneStateListener(){
			boolean isPaused = false;
			public void onCallStateChanged(int state, String incomingNumber)
			{
				switch (state)
				{
				case TelephonyManager.CALL_STATE_OFFHOOK:
					/*Probably making call so pause if playing*/
				case TelephonyManager.CALL_STATE_RINGING:	
					/*Receiving call onhold so pause if playing*/
					if (MediaPlayerWrapper.getPlayersCurrentState() == MediaStreamer.TPlayerState.EPlaying && isPaused == false)
					{
						isPaused = true;
						MediaPlayerWrapper.pauseMediaPlayer();
					}
					break;
				
					
				case TelephonyManager.CALL_STATE_IDLE:	
					/*Finished call so start playing if it was paused*/
					if (MediaPlayerWrapper.getPlayersCurrentState() == MediaStreamer.TPlayerState.EStopped && isPaused == true)
					{
						isPaused = false;
						// Resuming restarts the stream from the player's current URL and observer
						// rather than unpausing, and only when the player state is EStopped.
						MediaPlayerWrapper.startStreaming(MediaPlayerWrapper.getCurrentUrl(), MediaPlayerWrapper.getCurrentObserver(), HomeScreen.this);
					}
				}
				super.onCallStateChanged(state, incomingNumber);
			}
			public void onMessageWaitingIndicatorChanged(boolean mwi)
			{
				super.onMessageWaitingIndicatorChanged(mwi);
			}
			 
		    }, PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_MESSAGE_WAITING_INDICATOR);
		
		Bundle extra = this.getIntent().getExtras();
        if (extra != null) {
            String strName = extra.getString("calling_class");
            if (strName != null && strName.compareTo("NowPlaying") == 0)
            {
            }
        }
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result; 
		switch (keyCode) {

		
		// Backbutton
		case KeyEvent.KEYCODE_BACK: {
			// Back opens the device home screen instead of finishing, so this activity stays alive
			// and no cleanup runs.
			Intent HomeIntent = new Intent(Intent.ACTION_MAIN); 
			HomeIntent.addCategory( Intent.CATEGORY_HOME ); 
			startActivity(HomeIntent); 
			result = true;
			break;
			}
		
		default: {
			result = super.onKeyDown(keyCode, event);
			break;
			}
		}
		return result;
	}
	
	 @Override
	 public void onConfigurationChanged(Configuration newConfig)
	 {
		 
		//Re-define intent and start the same activity to forcefully force GridView to recreate views.
		Intent intent = new Intent(this, HomeScreen.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);

		CallingFromNowPlaying = true;
	    finish();
		super.onConfigurationChanged(newConfig);
	 }
	   	 
	
	@Override
	protected void onDestroy()
	{
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
			
		//Check whether the screen is legitimately destroyed or 
		//called at orientation change
		int currentorientation;
		// Finishthis is set by the relaunch branch in onResume; in that case SplashScreen is
		// started.
		if (Finishthis == true)
		{
			Finishthis = false;
			Intent splashScreenIntent = new Intent(this, SplashScreen.class);
			startActivity(splashScreenIntent);
		}

        
		if (getWindowManager().getDefaultDisplay().getWidth() > getWindowManager().getDefaultDisplay().getHeight())
        	currentorientation = 1;
        else
        	currentorientation = 2;
        
        
         // Cleanup runs only when the orientation still matches the recorded one and the restart
         // flag is clear; a match with the flag set just consumes the flag.
         if (mPreviousOrientation == currentorientation)
		 {
	         if (CallingFromNowPlaying == false)
	          cleanup();
	         else
	        	 CallingFromNowPlaying = false;
		 }

		super.onDestroy();
 
	}

	
	/**
	 * Resets static state held by other classes, stops the network listener, closes the database,
	 * pauses the player, cancels the notification with id app_name, and sets the MediaStreamer
	 * status back to true.
	 */
	private void cleanup()
	{
				
		/*Refresh up all singletons and variables*/
		Twitter.accessToken = null;
		mNetStatus.clear();
		mNetworklistener.stopListening();
		((NotificationManager)getSystemService(
                NOTIFICATION_SERVICE)).cancel(R.string.app_name);
		DbStoreWrapper.close();
		MediaPlayerWrapper.pauseMediaPlayer();
		MediaPlayerWrapper.setArtistName(null);
        MunduLogin.clearHeader();
	    MunduLogin.mFavoritesItemArray.clear();
	    MunduLogin.loginAttemptCount = 0;
	    MunduLogin.mFavArray.clear();
	    CustomListScreen.getItemArray().clear();
	    LfmWebServices.logout();
	    NowPlaying.mLastfm = null;
	    NowPlaying.cleanUp();
	    MediaStreamer.setUmecStatus(true);
		
	}
	
	@Override
	protected void onResume() {
			
		// A null database context triggers a relaunch: FinishAll makes the new instance finish on
		// create, and Finishthis makes this instance start SplashScreen when destroyed. The rest
		// of onResume still runs after finish().
		if (DbStoreWrapper.mContext == null)
		{
			FinishAll = true;
			Intent HomeScreenIntent = new Intent(this, HomeScreen.class);
			HomeScreenIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(HomeScreenIntent);
			
			Finishthis = true;
			finish();
		}
		
		// isActive gates the network dialogs so they only appear while this screen is in front.
		isActive = true;
		if (mGridAdapter != null)
			mGridAdapter.notifyDataSetChanged();
		
		mNetworklistener.registerHandler(mNetworkHandler,NETWORK_STATUS_CHANGED);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		isActive = false;
		mNetworklistener.unregisterHandler(mNetworkHandler);
		super.onPause();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		try {
			menu.add(0, ABOUT_ID, 0, R.string.about).setIcon(android.R.drawable.ic_menu_info_details);
			menu.add(0, EXIT_ID, 0, R.string.exit).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		} catch (Exception e) {
		}
		return true;
	}
	
	protected Dialog onCreateDialog(int aId)
	{
		Dialog aDialog = null;
		switch(aId)
		{
		case NETWORK_DISCONNECTED: {
			
			aDialog = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(getString(R.string.alert))
				.setMessage(getString(R.string.errinternetdisconnect))
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						
						// removeDialog rather than dismiss, so the next showDialog builds a new
						// dialog instead of reusing this one.
						removeDialog(NETWORK_DISCONNECTED);
					}
				})
				.setNegativeButton(null, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
					}
				})
				.create();
			break;
		}
		case NETWORK_SWITCHED: {
			
			aDialog = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(getString(R.string.alert))
				.setMessage(getString(R.string.errconchanged))
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						
						removeDialog(NETWORK_SWITCHED);
					}
				})
				.setNegativeButton(null, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
					}
				})
				.create();
			break;
		}
		default:
			aDialog = super.onCreateDialog(aId);
		}
		return aDialog;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			switch (item.getItemId()) {
			case ABOUT_ID: {
				Intent aIntent = new Intent(HomeScreen.this, AboutScreen.class);
				aIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(aIntent);
				return true;
			}

			case EXIT_ID: {
				// Exit only finishes; whether cleanup runs is decided in onDestroy.
				finish();
				return true;
			}

			}
		} catch (Exception e) {
			return false;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void MakeToast(String pText)
	{
		Toast.makeText(this, pText, Toast.LENGTH_LONG).show();
	}
	
	
	
	AdapterView.OnItemClickListener mItemListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView parent, View v, int position,
				long id) {
			switch (position) {
			case 0://Now playing
				/*Verify if any station is playing or paused at the moment
				 * so that we don't fetch same station details again*/
				
				if (MediaPlayerWrapper.getPlayersCurrentState() != MediaStreamer.TPlayerState.EPlaying)
				{
					Vector<String> np_station = DbStoreWrapper.retrieveNowPlayingInfo();
					if (np_station != null && np_station.size() > 0)
					{
						NowPlaying.setStationParams(np_station.get(1),
	            			np_station.get(0), np_station.get(2), np_station.get(3),
	            			np_station.get(4), RadioApiDefinitions.ADD_OR_FAV.values()[Integer.parseInt(np_station.get(5))]);
					}
					else
					{
						MakeToast(getString(R.string.discoverstation));
						break;
					}
				}
								
				Intent myIntent = new Intent(HomeScreen.this, NowPlaying.class);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(myIntent);
													
				break;
				
			case 1://Discover
				Intent otheractivitiesIntent = new Intent(HomeScreen.this, SearchScreen.class);
				otheractivitiesIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(otheractivitiesIntent);
				break;
				
			case 2://Favourites
				CustomListScreen.setListType(CustomListScreen.LIST_NAMES.E_FAVORITES);
				CustomListScreen.setLabel(getString(R.string.favorites));
				// The favorites list is emptied before opening so CustomListScreen starts without
				// a stale list.
				CustomListScreen.getItemArray().clear();
				Intent favoritesIntent = new Intent(HomeScreen.this, CustomListScreen.class);
				favoritesIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(favoritesIntent);
				break;
				
			case 3://Settings
				Intent aIntent = new Intent(HomeScreen.this, SettingsScreen.class);
				aIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(aIntent);
				break;
				
			}
		}
	};
}
