/*
 * Shows a grid of four station categories, and a tap asks the radio API for that category's list.
 * The result rows go to CustomListScreen through its static setters, and then that screen is
 * opened. Responses and errors come back through the IRadioApi callbacks and are posted to
 * mHandler, so dialogs and activity starts run on the UI thread; either callback removes the
 * progress dialog shown on the tap. A second handler receives network-state messages from
 * HomeScreen's listener and raises alerts when a known connection drops or a new one appears. It
 * is registered in onCreate and onResume and unregistered in onPause. onStart adds a Ticker while
 * playback is running.
 */
package com.sylaza.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.sylaza.R;
import com.sylaza.api.RadioApi;
import com.sylaza.dbstore.DbStoreWrapper;
import com.sylaza.interfaces.IRadioApi;
import com.sylaza.media.MediaPlayerWrapper;
import com.sylaza.media.MediaStreamer;
import com.sylaza.utility.Use;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Screen offering the browse categories (news, sports, genres, countries)
 *
 */
public class BrowseScreen extends Activity implements IRadioApi {

	
	/** Radio Api instance */
	private RadioApi mRadioApi;
	
	/** Progress dialog for delays */
	private ProgressDialog mProgress;
	
	/** GridView containing the browse options */
	private GridView mGrid;
	
	/** Handler for messages 
	 *  posted form the Radioapi
	 *  This handler runs in the same thread as activity
	 */
	private Handler mHandler;
	
	/** Ticker to indicate ongoing playback */
	private Ticker mTick = null;
	
	/** Network Status handler */
    private Handler mNetworkHandler;
    /**
     * Message code the network handler is registered with; handleMessage reacts only to this
     * value.
     */
    private final int NETWORK_STATUS_CHANGED = 30;
    /**
     * Dialog ids 10 and 11 differ from SHOWPROGRESS_ID 0 and SHOWERROR_ID 1, so each showDialog
     * call reaches its own case in onCreateDialog.
     */
    private final int NETWORK_DISCONNECTED = 10;
    private final int NETWORK_SWITCHED = 11;
    
    /** Network error message */
    private String d_msg; 
    
	/**
	 * True only between onResume and onPause. Every showDialog call in this class checks it, so no
	 * dialog is requested while the activity is in the background.
	 */
	private boolean isActive = false;
	
	/**
	 * Set by onResume when the database context is gone; onDestroy then starts SplashScreen once
	 * and resets the flag.
	 */
	private boolean FinishAll =  false;
	
	private static final int SHOWPROGRESS_ID = 0;
	private static final int SHOWERROR_ID = 1;
	
	// Menu
	private static final int DISCOVER_ID = 1;
	private static final int FAVORITES_ID = 2;
	private static final int SETTINGS_ID = 3;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		// Title bar with the app icon
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		// requestWindowFeature must come before setContentView, and the left icon can only be set
		// once both have run.
		setContentView(R.layout.browsescreen);
		setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);
        
        mGrid = (GridView) findViewById(R.id.gridview);
        // The adapter yields four cells whose positions 0 to 3 match the cases in mItemListener.
        mGrid.setAdapter(new BrowseScreenAdapter(this));
        mGrid.setFocusable(false);
        mGrid.setOnItemClickListener(mItemListener); 
        
        // This activity is passed as both arguments; since it implements IRadioApi, results arrive
        // in onResponse and onError below.
        mRadioApi = new RadioApi(this, this);
        // Created on the UI thread, so Runnables posted to it from the API callbacks run on that
        // thread.
        mHandler = new Handler();

        // Hack for increasing in landscape
		if(getWindowManager().getDefaultDisplay().getWidth() > getWindowManager().getDefaultDisplay().getHeight())
		{
			// In landscape (width greater than height), rows are brought closer together and the
			// grid is shifted right by 50 pixels of left padding.
			mGrid.setVerticalSpacing(5);
			mGrid.setPadding(50, 0, 0, 0);
		}
		
		//Setup network status handler
        mNetworkHandler = new Handler(){
        	// Maps the last seen network type name to its state, seeded from
        	// HomeScreen.getNetworkStatus() when the handler is built.
        	HashMap<String,String> mStatus;
        	
        	{
        		mStatus = HomeScreen.getNetworkStatus();
        	}

        	@Override
        	public void handleMessage(Message msg) {
        		switch(msg.what)
        		{
        		case NETWORK_STATUS_CHANGED:
        			NetworkInfo mInfo =  HomeScreen.getNetworkListener().getNetworkInfo();

        			String Key = mInfo.getTypeName();
        			String Value = mInfo.getState().toString();

        			// With no earlier state recorded, the first message only records the state and
        			// shows no alert. Example: the map holds WIFI=CONNECTED. A WIFI DISCONNECTED
        			// message shows NETWORK_DISCONNECTED, while a MOBILE CONNECTED message is an
        			// unknown key and shows NETWORK_SWITCHED.
        			if(mStatus.size() > 0)			
        			{
        				if(mStatus.containsKey(Key))
        				{
        					if(mStatus.get(Key).equals("CONNECTED") && Value.equals("DISCONNECTED") && isActive)
        					{
        						showDialog(NETWORK_DISCONNECTED);
        					}
        				}
        				else
        				{
        					if(Value.equals("CONNECTED") && isActive) 
        						showDialog(NETWORK_SWITCHED);
        				}

        			}						

        			// After each message the map holds only the latest type and state, so the next
        			// message is compared with this one.
        			mStatus.clear();
        			mStatus.put(Key, Value);
        			break;			
        		}
        		super.handleMessage(msg);
        	}
        };

        
        HomeScreen.getNetworkListener().registerHandler(mNetworkHandler, NETWORK_STATUS_CHANGED);

    }
	
	private AdapterView.OnItemClickListener mItemListener = new AdapterView.OnItemClickListener(){
		/**
		 * Callback method to be invoked when an item in this AdapterView has
		 * been clicked.
		 */
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// The progress dialog is shown only in the foreground; the request below is sent
			// either way.
			if(isActive)
				showDialog(SHOWPROGRESS_ID);
			int bitRate;
			switch(position)
			{
			// Cases follow BrowseScreenAdapter's order: news, sports, music, country. The label
			// set here is read back in onResponse to pick setItemArray's second argument, so it
			// must be set before the request.
			case 0:	
				CustomListScreen.setListType(CustomListScreen.LIST_NAMES.E_NEWS);
				CustomListScreen.setLabel(getString(R.string.news));
				// On Wi-Fi the bitrate is fixed at 520; otherwise the stored limit from
				// DbStoreWrapper is used.
				bitRate = 520;	
				if(!Use.isWiFiActive(BrowseScreen.this))
				{
					bitRate = DbStoreWrapper.retrieveBitrateLimit();
				}
				mRadioApi.getNewsList(1, bitRate);
				break;
			case 1:		
				CustomListScreen.setListType(CustomListScreen.LIST_NAMES.E_SPORTS);
				CustomListScreen.setLabel(getString(R.string.sports));
				bitRate = 520;
				if(!Use.isWiFiActive(BrowseScreen.this))
				{
					bitRate = DbStoreWrapper.retrieveBitrateLimit();
				}
				mRadioApi.getSportsList(1, bitRate);
				break;
			case 2:
				CustomListScreen.setListType(CustomListScreen.LIST_NAMES.E_GENRE);
				CustomListScreen.setLabel(getString(R.string.genrelist));
				// The genre and country requests carry no bitrate.
				mRadioApi.getGenreList(1);
				break;
			case 3:
				CustomListScreen.setListType(CustomListScreen.LIST_NAMES.E_COUNTRY);
				CustomListScreen.setLabel(getString(R.string.browsebycountry));
				mRadioApi.getCountryList();
				break;
			default: // Some kind of error
				mProgress.cancel();

			}
		}		
	};  
	  
    
    @Override
    protected void onStart() {
    	// While the player reports EPlaying, an existing ticker is given the current song and
    	// attached as the player's observer. Otherwise a new ticker is built and inserted as the
    	// layout's first child.
    	if(MediaPlayerWrapper.getPlayersCurrentState() == MediaStreamer.TPlayerState.EPlaying)
    	{
    		if(mTick != null)
    		{
    			mTick.currentPlayingTrack(MediaPlayerWrapper.getCurrentSong());
    			MediaPlayerWrapper.updateObserver(mTick);
    		}
    		else
    		{
    			LinearLayout layout=(LinearLayout)findViewById(R.id.BrowseScreenId);
                mTick = new Ticker(this);
                mTick.setOnClickListener(new View.OnClickListener(){
                	// Go to nowplaying screen
                	public void onClick(View arg0) {
                		// Removing the progress dialog before leaving keeps it from being shown
                		// again on return.
                		BrowseScreen.this.removeDialog(SHOWPROGRESS_ID);
                		Intent nowPlaying = new Intent(BrowseScreen.this, com.sylaza.ui.NowPlaying.class);
                		nowPlaying.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	    	startActivity(nowPlaying); 
                	}
                	
                });
                // Add to layout
                layout.addView(mTick,0); 
    		}
    		
    	}
    	
    	super.onStart();
    }
    
	@Override
	protected void onDestroy() {
		// FinishAll is set only by onResume's lost-context branch, so SplashScreen is started once
		// as this activity goes away.
		if(FinishAll)
		{
			FinishAll = false;
			
			Intent intent = new Intent(this, SplashScreen.class);
			startActivity(intent);
		}
		super.onDestroy();
	}

    
	@Override
	protected void onResume() {
        
		// Somehow the contxt has been killed
		if(DbStoreWrapper.mContext == null)
        {
        	HomeScreen.FinishAll = true;
        	Intent intent = new Intent(this, HomeScreen.class);
        	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	startActivity(intent);
        	
        	FinishAll = true;
        	
        	finish();
        	
        	
        }
		isActive = true;
		// Drops any progress dialog left from before the pause.
		removeDialog(SHOWPROGRESS_ID);
		
		// Registered again because onPause unregisters the handler.
		HomeScreen.getNetworkListener().registerHandler(mNetworkHandler, NETWORK_STATUS_CHANGED);
		super.onResume();
	}

	@Override
	protected void onPause() {
		isActive = false;
		// While paused, network messages are not delivered to this screen.
		HomeScreen.getNetworkListener().unregisterHandler(mNetworkHandler);
		super.onPause();
	}

	/** Progress dialog and alerts */
    protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case SHOWPROGRESS_ID:
			// removeDialog discards the cached dialog, so a new ProgressDialog is built on the
			// next show and mProgress refers to the latest one.
			mProgress = new ProgressDialog(this);
			mProgress.setMessage(getString(R.string.pleasewait));
			mProgress.setIndeterminate(true);
			mProgress.setCancelable(true);
			dialog = mProgress;
			break;
		case SHOWERROR_ID:
			// The text comes from d_msg, which onError sets before showDialog. Because OK calls
			// removeDialog, the next error builds a new dialog with the new message instead of
			// reusing the cached one.
			dialog = new AlertDialog.Builder(this)
	         .setIcon(android.R.drawable.ic_dialog_alert)
	         .setTitle(getString(R.string.alert))
	         .setMessage(d_msg)
	         .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	          public void onClick(DialogInterface dialog, int whichButton) {
	        	  BrowseScreen.this.removeDialog(SHOWERROR_ID);
	          }
	         })
	         .setNegativeButton(null, new DialogInterface.OnClickListener() {
	          public void onClick(DialogInterface dialog, int whichButton) {
	          }
	         })
	         .create();
	     break;
		case NETWORK_DISCONNECTED:	     
	         dialog = new AlertDialog.Builder(this)
	         .setIcon(android.R.drawable.ic_dialog_alert)
	         .setTitle(getString(R.string.alert))
	         .setMessage(getString(R.string.errinternetdisconnect))
	         .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	          public void onClick(DialogInterface dialog, int whichButton) {
	        	  // Removed rather than dismissed so the dialog is rebuilt next time.
	        	  BrowseScreen.this.removeDialog(NETWORK_DISCONNECTED);
	          }
	         })
	         .setNegativeButton(null, new DialogInterface.OnClickListener() {
	             public void onClick(DialogInterface dialog, int whichButton) {
	             }
	            })
	         .create();
	         break;
		case NETWORK_SWITCHED:	     
	         dialog = new AlertDialog.Builder(this)
	         .setIcon(android.R.drawable.ic_dialog_alert)
	         .setTitle(getString(R.string.alert))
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
	         break;
		default:				// Should not reach here 
			// Unknown ids yield null, so showDialog gets no dialog.
			dialog = null;

		}
		return dialog;
	}
    
	/** 
	 * Initialize the contents of the Activity's standard options menu
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Any failure while adding items is ignored, and the menu is still reported as shown.
        try {
        	menu.add(0, DISCOVER_ID, 0, R.string.discover).setIcon(android.R.drawable.ic_menu_search);
        	menu.add(0, FAVORITES_ID, 0, R.string.favorites).setIcon(R.drawable.favoritesicon);
        	menu.add(0, SETTINGS_ID, 0, R.string.settings).setIcon(android.R.drawable.ic_menu_manage);
        } catch (Exception e) {
        }

        return true;

	}
	
	/**
	 * Callback for the menu items
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
        // Any progress dialog is removed before a menu action navigates away.
        removeDialog(SHOWPROGRESS_ID);
        boolean res = true;
		try {
			switch (item.getItemId()) {
			case DISCOVER_ID:
				Intent udsIntent = new Intent(this, SearchScreen.class);
		    	udsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	startActivity(udsIntent);
		    	// Discover finishes this screen, while favourites and settings leave it on the
		    	// back stack.
		    	finish();
		    	return res;
			case FAVORITES_ID:
				CustomListScreen.setListType(CustomListScreen.LIST_NAMES.E_FAVORITES);
				CustomListScreen.setLabel(getString(R.string.favorites));
				// The shared item array is cleared before the list screen opens, so rows from an
				// earlier category are not shown.
				CustomListScreen.getItemArray().clear();
				Intent customIntent = new Intent(this, CustomListScreen.class);
		    	customIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(customIntent);
				return res;
			case SETTINGS_ID:
				Intent settingsIntent = new Intent(this, SettingsScreen.class);
		    	settingsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(settingsIntent);
				return res;
			default:
				break;
			}

		} catch (Exception e) {
			// An exception while handling the item reports it as unhandled.
			return false;
		}

		// Ids not matched above go to the default handling.
		res = super.onOptionsItemSelected(item);
		return res;
	}
    
	/**
	 * Handle any error received from the radio api
	 */
	public void onError(final String error) {
		// Should be posted to handler of this activity context cuz this is running in a different thread
		mHandler.post(new Runnable() {
            public void run() {
            	// If the screen is inactive, the message is kept in d_msg but no dialog appears.
            	removeDialog(SHOWPROGRESS_ID);
        		d_msg = error;
        		if(isActive)
        			showDialog(SHOWERROR_ID);

            }
        });
	}

	/**
	 * Left empty; this screen reacts only to the list response and onError.
	 */
	public void onResponse(String error, String type) {
	}

	/**
	 * Callback to handle the response from the radio api
	 * Start an intent to the custom list view to display the
	 * list of stations
	 */
	public void onResponse(final ArrayList<HashMap<String, String>> resp, String header) {
		mHandler.post(new Runnable() {
            public void run() {
                removeDialog(SHOWPROGRESS_ID);
                String label = CustomListScreen.getLabel();
                // The second argument is true when the label set at tap time is the country or
                // genre label.
                CustomListScreen.setItemArray(resp,label.equals(getString(R.string.browsebycountry)) || label.equals(getString(R.string.genrelist)));
        		Intent customIntent = new Intent(BrowseScreen.this, CustomListScreen.class);
        		customIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        		startActivity(customIntent);
            }
        });
	}

}
