/*
 * Shows one scrolling list that serves as the station, genre, country, search-result and favorites
 * screen, choosing its behaviour from a static list type and a static row array that other screens
 * set before starting it. Tapping a row or scrolling to the end sends a request through RadioApi.
 * The IRadioApi callbacks post to the UI thread, where onResponse replaces, appends to or edits
 * the shared rows depending on the keys of the first returned row. mRequestPending and mIsNewList
 * tie each request to its response, while mPrevArray and mPrevIndex let the Back key return from a
 * genre's or country's stations to the list it came from. The activity also adds and deletes
 * favorites, shows a now-playing ticker and reacts to network changes reported by HomeScreen's
 * listener.
 */
package com.sylaza.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sylaza.R;
import com.sylaza.api.RadioApi;
import com.sylaza.dbstore.DbStoreWrapper;
import com.sylaza.interfaces.IRadioApi;
import com.sylaza.media.MediaPlayerWrapper;
import com.sylaza.media.MediaStreamer;
import com.sylaza.media.MediaStreamer.TPlayerState;
import com.sylaza.utility.RadioApiDefinitions.ADD_OR_FAV;
import com.sylaza.utility.Use;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Passes itself to RadioApi in onCreate as the IRadioApi receiver, so the two onResponse overloads
 * and onError below get the results of the requests sent through mRadioApi.
 */
public class CustomListScreen extends Activity implements IRadioApi{
		
	/**
	 * Dialog ids for showDialog are progress 0, add station 1, session expired 2 and error 3, and
	 * the network dialogs below use 10 and 11, so all six are distinct. DELETE_ID shares the value
	 * 1 but is a context-menu item id, which is a separate space.
	 */
	private static final int SHOWPROGRESS_ID       = 0;
	private static final int DELETE_ID      = 1;
	private static final int ADDSTATION_ID  = SHOWPROGRESS_ID + 1;
	private static final int SHOWERROR_ID          = SHOWPROGRESS_ID + 3;
	private static final int SESSIONEXP_ID         = SHOWPROGRESS_ID + 2;
	/**
	 * Options-menu item ids. FAVORITES_ID is also reused as the view id of the "press menu" hint
	 * TextView that onStart adds and that a successful station add removes.
	 */
	private static final int DISCOVER_ID    = 1;
	private static final int FAVORITES_ID   = 2;
	private static final int SETTINGS_ID    = 3;
	
	/**
	 * Static so another screen can fill it through setItemArray before starting this activity.
	 * onCreate builds the adapter over this same object, so it is only cleared and refilled, never
	 * reassigned.
	 */
	private static ArrayList<HashMap<String, String>> mItemArray	= new ArrayList<HashMap<String,String>>();
	/**
	 * Copy of the genre or country list the user drilled down from; the Back key refills
	 * mItemArray from it.
	 */
	private static ArrayList<HashMap<String, String>> mPrevArray	= new ArrayList<HashMap<String,String>>();
	private CustomAdapter mCustAdapt;
	/**
	 * Static, so callers set it before starting the activity; onCreate and showLabel write it into
	 * the custom title.
	 */
	private static String mLabel									= "Station List";
	/**
	 * Genre id of the last tapped genre, kept so giveMeMore can request further pages of its
	 * stations.
	 */
	private static String mSelectedGenreID							= "";
	/**
	 * Must be set through setListType before the activity is created, because onCreate already
	 * calls isCurrentList, which calls equals on it.
	 */
	private static LIST_NAMES mListName;	
	private Handler mNetworkHandler;
	private EditText mStationName;
	private EditText mStationUrl;
	private EditText mGenre;
	private EditText mBitrate;
	private Button mAdd;
	private RadioApi mRadioApi;
	private Handler mHandler;
	/**
	 * Now-playing strip. It stays null until onStart finds the player in EPlaying, and after that
	 * it sits at index 0 of the root layout.
	 */
	private Ticker mTick															=	null;
	private ProgressDialog mProgress;
	/**
	 * True from when a further page is requested until a response, an error, a cancelled progress
	 * dialog or Back clears it. It blocks duplicate paging requests and gates appending in
	 * onResponse.
	 */
	private boolean mRequestPending;
	/**
	 * True when the next response should replace the list (a first page), false when it should be
	 * appended (a further page).
	 */
	private boolean mIsNewList;
	/**
	 * Makes onStart launch the login screen at most once per instance when favorites open with no
	 * login header.
	 */
	private boolean mLoginAttemped													=	false;
	/**
	 * Text for the error dialog, set by onError just before showDialog.
	 */
	private String d_msg															=	"";
	/**
	 * NETWORK_STATUS_CHANGED is the message code registered with the network listener; the other
	 * two are dialog ids for showDialog.
	 */
	private final int NETWORK_STATUS_CHANGED										=	30;
	private final int NETWORK_DISCONNECTED											=	10;
	private final int NETWORK_SWITCHED												=	11;
	private String mGenreName;
	private String mCountryName;
	/**
	 * Row index of the tapped genre or country, reselected when Back returns to that list.
	 */
	private int mPrevIndex															=	0;	
	/**
	 * True only between onResume and onPause; onError shows its dialog only while this is true.
	 */
	private boolean isActive														=	false;
	/**
	 * Set when a genre or country row opens its stations, so that Back restores mPrevArray instead
	 * of leaving the activity.
	 */
	private boolean isPrevPagePresent;
	/**
	 * Row index of the favorite being deleted. When the server confirms, the same index is removed
	 * from three lists.
	 */
	private int mDeleteposition;		
	
	/**
	 * Set in onResume when DbStoreWrapper has no context; onDestroy then starts SplashScreen.
	 */
	private boolean FinishAll  		=	false;

/**
 * Kinds of list this screen can show. giveMeMore, onKeyDown, onResponse and the menus branch on
 * the current one.
 */
public enum LIST_NAMES
{
	E_NEWS,
	E_SPORTS,
	E_GENRE,
	E_COUNTRY,
	E_GENRE_STATIONS,
	E_COUNTRY_STATIONS,
	E_FAVORITES,
	E_SEARCHRESULT;
}


/**
 *Function to Initialize the Array list. Used to show the Contents of the List View
 */
	public static void setItemArray(ArrayList<HashMap<String, String>> itemArray,boolean clearprev)
	{
		// Clears and refills in place rather than assigning a new list, because the adapter was
		// given this list object.
		mItemArray.clear();
		mItemArray.addAll(itemArray);
		// When clearprev is true the rows also become the Back target; for example, onResponse
		// passes true for a first page of genres or countries.
		if(clearprev){
		mPrevArray.clear();
		mPrevArray.addAll(itemArray);
		}
	}

	public static ArrayList<HashMap<String, String>> getItemArray()
	{
		return mItemArray;
	}
	

/**
 * Function to set the label. Used in the title for the List View.
 * @param pLabel
 */
	public static void setLabel(String pLabel)
	{
		mLabel	= pLabel;
	}
	
	/**
	 * Redraws the title after mLabel changes, such as after Back or a new response.
	 */
	private void showLabel()
	{
		TextView leftText				= (TextView) findViewById(R.id.left_text);
		leftText.setTextAppearance(this, android.R.style.TextAppearance_WindowTitle);
		leftText.setText(mLabel);
	}
	
	OnScrollListener mItemScrollListener									=	new OnScrollListener(){
		
		// Requests the next page when the last row is on screen, no request is pending and the
		// list overfills the screen. For example, with 20 rows, first visible 12 and 8 visible, 12
		// + 8 = 20 and 20 > 8, so giveMeMore(20) runs. A list of 5 rows that all fit never pages.
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount)
		{
			if(	(totalItemCount == (firstVisibleItem+visibleItemCount)) && 
				!mRequestPending && 
				(totalItemCount>visibleItemCount)		) {
					giveMeMore(totalItemCount);
		}
}
		
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
		}
	};
	
	OnItemSelectedListener mItemSelectListener								=	new OnItemSelectedListener(){

		// Uses the same pending-request guard as scrolling; giveMeMore itself compares the
		// position with the row count.
		public void onItemSelected(AdapterView<?> arg0, View arg1,
				int position, long arg3)
		{
			if(!mRequestPending)
				giveMeMore(position);
		}

		public void onNothingSelected(AdapterView<?> arg0)
		{
		}
	};
/**
 * Called when the activity is first created. 
 */
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature must come before setContentView, and setFeatureInt then installs
		// the custom title layout that holds left_text.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.customlist);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.customlisttitle);
        
        TextView leftText				= (TextView) findViewById(R.id.left_text);
		leftText.setTextAppearance(this, android.R.style.TextAppearance_WindowTitle);
		leftText.setText(mLabel);
        
        ListView list					= (ListView) findViewById(R.id.ListView01); 	
        // Because the adapter is built over the static mItemArray, every later in-place edit needs
        // only notifyDataSetChanged.
        mCustAdapt						= new CustomAdapter(this,mItemArray);  
        
        // Fast scroll is only turned off here; for country lists it keeps the layout's setting.
        if(!mCustAdapt.isCountryList)
			list.setFastScrollEnabled(false);
        
		list.setAdapter(mCustAdapt);
		
		list.setOnItemClickListener(mItemListener);
		list.setOnItemSelectedListener(mItemSelectListener);

		// The paging listener is attached only if rows exist at creation, so a list that starts
		// empty never pages.
		if(mItemArray.size() > 0)
			list.setOnScrollListener(mItemScrollListener);
		
		// Long-press delete is offered only on the favorites list.
		if(isCurrentList(LIST_NAMES.E_FAVORITES))
			registerForContextMenu(list);	
		
		mRadioApi						= new RadioApi(this,this);
        mHandler						= new Handler();
        mIsNewList 						= true;
        
        // mStatus holds the last known network type and state, starting from
        // HomeScreen.getNetworkStatus().
        mNetworkHandler					= new Handler(){
			HashMap<String, String> mStatus = HomeScreen.getNetworkStatus();
			public void handleMessage(Message msg) {
				switch(msg.what){
				// Compares the new type and state with the single entry kept from before. For
				// example, with WIFI CONNECTED stored, an event WIFI DISCONNECTED shows the
				// disconnect dialog. A later MOBILE CONNECTED has a new key, so the switched
				// dialog shows. With nothing stored, no dialog shows. In every case the map then
				// holds only the latest entry.
				case NETWORK_STATUS_CHANGED:
					// We got a network status change notification
					NetworkInfo info = HomeScreen.getNetworkListener().getNetworkInfo();
					String Key = info.getTypeName();
					String Value = info.getState().toString();				
					if (mStatus.size()>0){
						if (mStatus.containsKey(Key)){
							if (mStatus.get(Key).equals("CONNECTED") && Value.equals("DISCONNECTED")){
								showDialog(NETWORK_DISCONNECTED);
						}
						}else{						
							if (Value.equals("CONNECTED"))									
								showDialog(NETWORK_SWITCHED); 								
						}					
					}
					mStatus.clear();
					mStatus.put(Key, Value);					
					break;					
				}
				super.handleMessage(msg);
			}
			};
			// onPause unregisters this handler and onResume registers it again.
			HomeScreen.getNetworkListener().registerHandler(mNetworkHandler, NETWORK_STATUS_CHANGED);
	}
	
	@Override
	protected void onStart()
	{
		// Clears any progress dialog left from a request made before the screen was stopped.
		removeDialog(SHOWPROGRESS_ID);
		if(isCurrentList(LIST_NAMES.E_FAVORITES))			
		{
			// Applies only when favorites are empty and no login attempt has been counted. With no
			// login header the login screen opens once. Coming back still without a header closes
			// this screen. With a header, a hint telling the user to press menu is added.
			if(MunduLogin.mFavoritesItemArray.size()<=0 && MunduLogin.loginAttemptCount ==0){
			if (!mLoginAttemped && MunduLogin.getHeader().length() == 0){
				mLoginAttemped = true;
				Intent intent = new Intent(this, MunduLogin.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				}					
			else if (MunduLogin.getHeader().length() == 0){
				
				finish();
		}else				
			{
				LinearLayout ll	= ((LinearLayout) findViewById(R.id.CustomListScreenID));			
				
				// The hint is looked up by FAVORITES_ID, so it is added only once and can later be
				// found and removed.
				if (ll.findViewById(FAVORITES_ID)== null){
				TextView tv = new TextView(this);
				tv.setId(FAVORITES_ID);
				tv.setText(getString(R.string.pressmenu));
				tv.setPadding(25, 25, tv.getPaddingRight(), tv.getPaddingBottom());
				ViewGroup.LayoutParams tvp = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);									
				tv.setLayoutParams(tvp);				
				// The hint goes below the ticker when one is already at index 0, otherwise at the
				// top.
				if(mTick!=null)										
					ll.addView(tv,1);											
				
				else				
				ll.addView(tv,0);				
			}
		}
			}
			Log.e("On Start", " array size:- " + MunduLogin.mFavoritesItemArray +" "+ MunduLogin.loginAttemptCount);
			// The favorites list is reloaded from MunduLogin.mFavoritesItemArray on every start.
			// Rows must keep its order, because onContextItemSelected looks up the station id in
			// that list by the menu's row index.
			mItemArray.clear();
			mItemArray.addAll(MunduLogin.mFavoritesItemArray);
			mCustAdapt.notifyDataSetChanged();	
			
			ListView list					= (ListView) findViewById(R.id.ListView01); 	
			if(!mCustAdapt.isCountryList)
				list.setFastScrollEnabled(false);
			list.setSelection(0);
	
		}
		
		// While a stream plays, an existing ticker gets the current song and is registered as
		// observer. Otherwise a new ticker is created at the top, and tapping it opens NowPlaying.
		if(MediaPlayerWrapper.getPlayersCurrentState() == TPlayerState.EPlaying){
			
			if(mTick != null){
				mTick.currentPlayingTrack(MediaPlayerWrapper.getCurrentSong());
				MediaPlayerWrapper.updateObserver(mTick);
			}			
			else{			
				LinearLayout layout=(LinearLayout)findViewById(R.id.CustomListScreenID);   
				mTick=new Ticker(this);				
		  	  
		  	  mTick.setOnClickListener(new View.OnClickListener() {					
				public void onClick(View v) {	
					removeDialog(SHOWPROGRESS_ID); 			  	
			  	    Intent intent = new Intent(CustomListScreen.this, NowPlaying.class);
			  	  	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			   	    startActivity(intent);			   	   
				}
			});
		  	  layout.addView(mTick,0);
	  	  	}
		}
		
		// A single row may be a server status rather than data. "invalid request", or a "sylaza"
		// value of "empty" or "playlist empty", empties the list and shows a toast.
		if(mItemArray.size() == 1)
		{
			if(mItemArray.get(0).containsKey("response")) 
			{
				if(mItemArray.get(0).get("response").equals("invalid request"))
	        	{        		
					mItemArray.clear();
        			mCustAdapt.notifyDataSetChanged();
	        		MakeToast(getString(R.string.errrequest));
	        	}
	        } 
			else if(mItemArray.get(0).containsKey("sylaza")) {
				if(mItemArray.get(0).get("sylaza").equals("empty") || mItemArray.get(0).get("sylaza").equals("playlist empty")){
					mItemArray.clear();
					mCustAdapt.notifyDataSetChanged();
					MakeToast(getString(R.string.nostations));
				}			
			}
		}
		else if(MunduLogin.getHeader().length() > 0 && mItemArray.size() <= 0 ){
			Log.e("onStart", "if--------->>> (mItemArray.size() == 1) ");
			mItemArray.clear();
			mCustAdapt.notifyDataSetChanged();
			MakeToast(getString(R.string.nostations));			
			}
		
		super.onStart();
	}
	
	
	 /**
	  * FinishAll is set by onResume when DbStoreWrapper has no context; leaving the screen then
	  * launches SplashScreen.
	  */
	 protected void onDestroy() {		 
			if(FinishAll)
			{
				FinishAll=false;
				Intent intent = new Intent(CustomListScreen.this, SplashScreen.class);
				startActivity(intent);
			}
			super.onDestroy();
		}
	 
	 protected void onResume()								
		{	if(DbStoreWrapper.mContext == null){
			  HomeScreen.FinishAll = true;
			  Intent intent = new Intent(this, HomeScreen.class);
			  intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			  startActivity(intent);
			  FinishAll=true;
			  finish();
		          }
			// These lines still run after finish() above, since that branch does not return.
			isActive = true;
			removeDialog(SHOWPROGRESS_ID);
			HomeScreen.getNetworkListener().registerHandler(mNetworkHandler, NETWORK_STATUS_CHANGED);
			super.onResume();
		}
		
		
		/**
		 * Stops network messages and error dialogs while the screen is not in the foreground.
		 */
		protected void onPause()
		{   
			isActive = false;
			HomeScreen.getNetworkListener().unregisterHandler(mNetworkHandler);
			super.onPause();	
		}
	
/**
 * Function to handle the Back Key
 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean consumed = true;
		switch(event.getKeyCode())
		{
			case KeyEvent.KEYCODE_BACK:
				
				// Back always releases the pending flag so paging can start again on the restored
				// list.
				mRequestPending	= false;
				// From a genre's or country's stations, this restores the parent list with its
				// type, title and selected row and consumes the key. Otherwise control falls
				// through to the default handling, which leaves the screen.
				if(isPrevPagePresent){
					if(isCurrentList(LIST_NAMES.E_COUNTRY_STATIONS))
					{
						// The adapter flag is set back for the country list because the
						// fast-scroll check below depends on it.
						mCustAdapt.isCountryList=true;
						setListType(LIST_NAMES.E_COUNTRY);
						setLabel(getString(R.string.browsebycountry));
					}
					else if(isCurrentList(LIST_NAMES.E_GENRE_STATIONS))
					{
						setListType(LIST_NAMES.E_GENRE);
						setLabel(getString(R.string.genrelist));
					}
					isPrevPagePresent=false;
					mItemArray.clear();				
					mItemArray.addAll(mPrevArray);
					showLabel();
					mCustAdapt.notifyDataSetChanged();
					ListView list	= (ListView) findViewById(R.id.ListView01);
					list.setSelection(mPrevIndex);
					if(!mCustAdapt.isCountryList)
					list.setFastScrollEnabled(false);
					break;
				}
				// no previous page: let the default handling run
			default:
				consumed = super.onKeyDown(keyCode, event);
				break;
		}
		return consumed;
	}

/**
 *  Function to give More Stations when the user has scrolled to the last item in the list.
 * Various requests are sent based on the NEWS, SPORTS, GENRE, COUNTRY List.
 * 
 * @param position
 */ 
	
	private void giveMeMore(int position) 
	{						
		// Acts only when position equals the row count, i.e. the end of the list is reached. The
		// last row's key count gives the kind: 2 keys means a genre list, 6 keys a station list
		// whose request depends on the list type. For example, 20 genre rows send
		// getGenreList(21), in the same form as the 1 sent for a first page.
		if(position == mItemArray.size())
		{
			// Set before the request so scroll events arriving meanwhile do nothing. With any
			// other key count no request is sent, and the flag stays set until Back or a cancelled
			// progress dialog clears it.
			mRequestPending	= true;
			mIsNewList 		= false;					
			if(position > 0)
			{
				HashMap<String, String> station = mItemArray.get(position-1);
				switch(station.size())
				{
					case 2:		
						// GENRE LIST
						showDialog(SHOWPROGRESS_ID);
						mRadioApi.getGenreList(position+1); 
					break;
					
					case 6:
						if(isCurrentList(LIST_NAMES.E_NEWS))
						{
							showDialog(SHOWPROGRESS_ID);
							// 520 is sent while Wi-Fi is active; otherwise the bitrate limit
							// stored in DbStoreWrapper is sent.
							int bitrate = 520;
				        	 if(!Use.isWiFiActive(this)){
				   			  bitrate = DbStoreWrapper.retrieveBitrateLimit();
				   		     }					
							mRadioApi.getNewsList(position+1, bitrate);
						}
						else if(isCurrentList(LIST_NAMES.E_SPORTS))
						{
							showDialog(SHOWPROGRESS_ID);
							int bitrate = 520;
				        	 if(!Use.isWiFiActive(this)){
				   			  bitrate = DbStoreWrapper.retrieveBitrateLimit();
				   		     }							
							mRadioApi.getSportsList(position+1, bitrate);
						}
						else if(isCurrentList(LIST_NAMES.E_COUNTRY_STATIONS))
						{
	
							showDialog(SHOWPROGRESS_ID);
							int bitrate = 520;
				        	 if(!Use.isWiFiActive(this)){
				   			  bitrate = DbStoreWrapper.retrieveBitrateLimit();
				   		     }
							// Country and genre pages reuse mCountryName and mSelectedGenreID,
							// which were saved when the row was tapped.
							mRadioApi.getStationByCountry(mCountryName, position+1, bitrate);
						}
						else if(isCurrentList(LIST_NAMES.E_GENRE_STATIONS))
						{
							showDialog(SHOWPROGRESS_ID);
							int bitrate = 520;
				        	 if(!Use.isWiFiActive(this)){
				   			  bitrate = DbStoreWrapper.retrieveBitrateLimit();
				   		     }
							mRadioApi.getStationByGenre(mSelectedGenreID, position+1, bitrate);
						}					
					break;
				}
			}
		}
	}
	
/**
 * ListView On Click Listener.
 * If the clicked item has 6 or 9 entries in it, it is a Station and the Now Playing screen is opened for it.
 * If the clicked item has 2 entries it is a Genre, if it has only one entry it is a Country.
 * An API request is sent to fetch the stations of that given Genre/Country.
 */

	
	OnItemClickListener mItemListener										= new OnItemClickListener(){

		@SuppressWarnings("static-access")
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long viewID)
		{	
			// The clicked row's key count picks the action: 9 or 6 keys is a station, 2 a genre, 1
			// a country.
			HashMap<String, String> station = mItemArray.get(position);
			switch(station.size())
			{
				case 9:
					// STATION
					if(MediaStreamer.isUmecPrepared()){						
						NowPlaying.setStationParams(station.get("url"), station.get("stationname"), station.get("bitrate"), station.get("rating"), station.get("stationid"),ADD_OR_FAV.E_NONFEATURED);
						Intent intent = new Intent(CustomListScreen.this, NowPlaying.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
					else
						MakeToast(getString(R.string.umecAlert));
					break;
					
				case 6:
					if(MediaStreamer.isUmecPrepared()){						
						NowPlaying.setStationParams(station.get("url"), station.get("stationname"), station.get("bitrate"), station.get("rating"), station.get("stationid"),ADD_OR_FAV.E_NONFEATURED);
						Intent intent = new Intent(CustomListScreen.this, NowPlaying.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
					else
						MakeToast(getString(R.string.umecAlert));
					break;
					
									
				case 2:
					// GENRE
					mPrevIndex	= position;
					// The return point is saved before the list is replaced: mPrevIndex and
					// isPrevPagePresent for Back, and mIsNewList so the reply replaces rather than
					// appends. The type becomes E_GENRE_STATIONS before the reply arrives, so
					// onResponse passes false for clearprev and mPrevArray keeps the genre list.
					isPrevPagePresent=true;
					mIsNewList	= true;
					showDialog(SHOWPROGRESS_ID);
					mGenreName	= station.get("genrename");
					setListType(LIST_NAMES.E_GENRE_STATIONS);
					mLabel		= mGenreName + " " + getString(R.string.genrestations);
					mSelectedGenreID	= station.get("genreid");
					int bitrate = 520;
		        	 if(!Use.isWiFiActive(CustomListScreen.this)){
		   			  bitrate = DbStoreWrapper.retrieveBitrateLimit();
		   		     }							
					mRadioApi.getStationByGenre(mSelectedGenreID, 1, bitrate);
					break;
					
				case 1:
					// COUNTRY
					mPrevIndex	= position;
					// Follows the same steps as a genre, using the country name both in the title
					// and as the request key.
					isPrevPagePresent=true;
					mIsNewList	= true;
					showDialog(SHOWPROGRESS_ID);
					mCountryName	= station.get("country");
					setListType(LIST_NAMES.E_COUNTRY_STATIONS);
					mLabel	= getString(R.string.stationsfrom)+" "+mCountryName;
					int bitrate1 = 520;
		   		     if(!Use.isWiFiActive(CustomListScreen.this)){
		 	   			 bitrate1 = DbStoreWrapper.retrieveBitrateLimit();
		 	   		 }			
					mRadioApi.getStationByCountry(station.get("country"),1, bitrate1);
					break;				
			}
		}		 
	};
	
	
/**
 * onCreate Method for the Context Menu of a ListView. 
 * Delete will be the only available option for a ListView with LIST_NAMES as Favorites
 */
	public void onCreateContextMenu(ContextMenu menu,View v,ContextMenuInfo menuInfo)
	{		
        super.onCreateContextMenu(menu, v, menuInfo);
        // This is the only item ever offered, and the menu exists only on the favorites list,
        // since onCreate registers it only there.
        menu.add(0, DELETE_ID, 0, getString(R.string.deletestation));
	}
	
/**
 * onClickListener for the Context Menu
 */
	 public boolean onContextItemSelected(MenuItem item) 
	 {
		boolean handled;
		 AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();

		 switch (item.getItemId()) {
		 
			case DELETE_ID:
				
				// The row index also indexes MunduLogin.mFavoritesItemArray, because onStart
				// copied that list in order. It is saved so onResponse can remove the same row
				// after a confirmed delete.
				mDeleteposition=info.position;
				
				String stationid 	= MunduLogin.mFavoritesItemArray.get(mDeleteposition).get("stationid");
				showDialog(SHOWPROGRESS_ID);
		 		// The id is trimmed and URL-encoded, then sent with the login header.
		 		mRadioApi.deleteUserStation(URLEncoder.encode(stationid.trim()),MunduLogin.getHeader());				
						 			 
		 		handled = true;
		 		break;
		 		
		    default:
			     handled = super.onContextItemSelected(item);
	 }	 
 return handled;
 }
 
 /**
  * onCreateDialog() for the progress, add station, session expired, error and network dialogs
  * 
  * The Progress Dialog is shown as long as the user hasn't cancelled it or the request is not processed
  * @return a dialog
  */
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog = null;
		switch (id) 
		{
			case SHOWPROGRESS_ID:
				// Dialogs are cached by id once created. The removeDialog calls elsewhere discard
				// them so the next showDialog builds a fresh one.
				mProgress=new ProgressDialog(this);
				mProgress.setMessage(getString(R.string.pleasewait));
				mProgress.setIndeterminate(true);
				// Cancelling the wait dialog clears mRequestPending so paging can be retried; this
				// handler does nothing to the request already sent.
				mProgress.setCancelable(true);
				mProgress.setOnCancelListener(new OnCancelListener(){
					public void onCancel(DialogInterface dialog) 
					{
						mRequestPending	= false;
					}
				});
				dialog = mProgress;
				break;
				
				case SESSIONEXP_ID:		
				dialog = new AlertDialog.Builder(this)
	            .setIcon(android.R.drawable.ic_dialog_alert)
	            .setTitle(getString(R.string.error))
	            .setMessage(getString(R.string.mundusessionexpired))
	            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
	            {
	                public void onClick(
	                        DialogInterface dialog, int whichButton) 
	                {    
	                	
	                	// OK removes this dialog and sends the user to the login screen.
	                	removeDialog(SESSIONEXP_ID);
	                	Intent intent = new Intent(CustomListScreen.this, MunduLogin.class);
	                	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    				startActivity(intent);  
	                	
	                }
	            })
	            .setNegativeButton(null, new DialogInterface.OnClickListener() 
	            {
	                public void onClick(
	                        DialogInterface dialog, int whichButton) 
	                {    
	                	 
	                }
	            })
	            .create();	           
	        break;
				
			// The message is fixed from d_msg when the dialog is built, so the OK button's
			// removeDialog is what lets the next error show new text.
			case SHOWERROR_ID:		
				dialog = new AlertDialog.Builder(this)
	            .setIcon(android.R.drawable.ic_dialog_alert)
	            .setTitle(getString(R.string.alert))
	            .setMessage(d_msg)
	            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
	            {
	                public void onClick(
	                        DialogInterface dialog, int whichButton) 
	                {    
	                    removeDialog(SHOWERROR_ID);
	                }
	            })
	            .setNegativeButton(null, new DialogInterface.OnClickListener() 
	            {
	                public void onClick(
	                        DialogInterface dialog, int whichButton) 
	                {    
	                	 
	                }
	            })
	            .create();
	            break;
	        
	       
	           case ADDSTATION_ID:  
            	
            	// These fields are kept after the dialog is removed, because onResponse reads the
            	// name and URL to build the new favorite row and then blanks all four.
            	View v					= LayoutInflater.from(this).inflate(R.layout.addstation, null);
            	
    		 	mStationName			= (EditText) v.findViewById(R.id.EditText01);
    		 	mStationUrl				= (EditText) v.findViewById(R.id.EditText02);
    		 	mGenre					= (EditText) v.findViewById(R.id.EditText03);
   		    	mBitrate				= (EditText) v.findViewById(R.id.EditText04);
   		    	mAdd = (Button)v.findViewById(R.id.Button01);
   		    	
   		    	
   		    	OnClickListener mAddListener				= new OnClickListener() {				
				public void onClick(View v) 
				{
					String stationname		= mStationName.getText().toString().trim();	
					String stationurl		= mStationUrl.getText().toString().trim();
					String genre			= mGenre.getText().toString().trim();
					String bitrate			= mBitrate.getText().toString().trim();
					
					// Name and URL are required; an empty genre becomes "Personal" and an empty
					// bitrate "128". The dialog is removed before the progress dialog, so the form
					// is rebuilt with new fields next time.
					if(stationname.length()>0 && stationurl.length()>0)
					{
						removeDialog(ADDSTATION_ID);
						showDialog(SHOWPROGRESS_ID);
						mRadioApi.addUserStation(stationname, genre.length()>0?genre:"Personal", bitrate.length()>0?bitrate:"128", stationurl, MunduLogin.getHeader());
						
					}	
					else
						MakeToast(getString(R.string.stationnameurlcantbeempty));
				}
   		    	};   	
   		    	
   		    	mAdd.setOnClickListener(mAddListener);
        		mAdd.setEnabled(true);
            	// The dialog's own buttons get null text and empty handlers; adding is done by the
            	// button in the inflated layout.
            	dialog = new AlertDialog.Builder(this)
        	    .setIcon(R.drawable.mundulogo)
        	    .setTitle(getString(R.string.addstation))
                .setView(v)        	    
                .setPositiveButton(null, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) 
                        {}
                    })
                .setNegativeButton(null, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) 
                        {                            
                        }
                    }).create();
            	break;
            	
           case NETWORK_DISCONNECTED:		
				dialog = new AlertDialog.Builder(this)
	            .setIcon(android.R.drawable.ic_dialog_alert)
	            .setTitle(getString(R.string.alert))
	            .setMessage(getString(R.string.errinternetdisconnect))
	            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
	            {
	                public void onClick(
	                        DialogInterface dialog, int whichButton) 
	                {    
	                    removeDialog(NETWORK_DISCONNECTED);	                	
	                }
	            })
	            .setNegativeButton(null, new DialogInterface.OnClickListener() 
	            {
	                public void onClick(
	                        DialogInterface dialog, int whichButton) 
	                {    
	                	 
	                }
	            })
	            .create();	           
	        break;
	        
           case NETWORK_SWITCHED:		
				dialog = new AlertDialog.Builder(this)
	            .setIcon(android.R.drawable.ic_dialog_alert)
	            .setTitle(getString(R.string.alert))
	            .setMessage(getString(R.string.errconchanged))
	            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
	            {
	                public void onClick(
	                        DialogInterface dialog, int whichButton) 
	                {	                	
	                    removeDialog(NETWORK_SWITCHED);	                	
	                }
	            })
	            .setNegativeButton(null, new DialogInterface.OnClickListener() 
	            {
	                public void onClick(
	                        DialogInterface dialog, int whichButton) 
	                {    
	                	 
	                }
	            })
	            .create();	           
	        break;
	}
		return dialog;
	}
/**
 * onCreate() Method for the Options Menu
 * Discover and Settings Menu Options will be provided to the List having any of the list types
 * In Addition to that, if the list type is Favorites, an option to Add Stations is added to the Options Menu.
 * Otherwise (if the current list isn't Favorites) the user will be given a menu option to view Favorites.
 * @return boolean
 */
    public boolean onCreateOptionsMenu(Menu menu) 
    {        
    	super.onCreateOptionsMenu(menu);
		try
		{
		    // The second item uses FAVORITES_ID in both cases: on the favorites list it adds a
		    // station, and elsewhere it opens favorites. onOptionsItemSelected branches the same
		    // way. Exceptions while building are ignored and true is still returned.
		    menu.add(0, DISCOVER_ID, 0, R.string.discover).setIcon(android.R.drawable.ic_menu_search);
		    
		    if(isCurrentList(LIST_NAMES.E_FAVORITES))
		    	menu.add(0,FAVORITES_ID, 0,R.string.addstation).setIcon(android.R.drawable.ic_menu_add);
		    else
		    	menu.add(0,FAVORITES_ID, 0, R.string.favorites).setIcon(R.drawable.favoritesicon);
		    
		    menu.add(0,SETTINGS_ID, 0, R.string.settings).setIcon(android.R.drawable.ic_menu_manage);
		}
		catch(Exception e){}
		
	 return true;
	 }
	 
    /**
     * onCreate menu handler for the Options Menu
     */
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean handled	= true;
		// Any progress dialog is dropped before a menu item is acted on.
		removeDialog(SHOWPROGRESS_ID);
		try {
			switch (item.getItemId()) 
			{ 
				case DISCOVER_ID:
				    Intent intent = new Intent(this, SearchScreen.class);
		        	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				    startActivity(intent);	
				    finish();
			    return handled;
		    case FAVORITES_ID:
		    	if(isCurrentList(LIST_NAMES.E_FAVORITES))
		    	{
		    		showDialog(ADDSTATION_ID);
		    	}
		    	else
		    	{
		    		// Switches the static type and title, empties the rows and restarts this
		    		// activity; the new instance's onStart loads the favorites.
		    		setListType(LIST_NAMES.E_FAVORITES);
		    		setLabel(getString(R.string.favorites));
		    		mItemArray.clear();		    		
		    		
		    		intent = new Intent(this, CustomListScreen.class);
		        	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				    startActivity(intent);	
				    finish();
		    	}
			    return handled;
		    case SETTINGS_ID:
			    intent = new Intent(this, SettingsScreen.class);
			    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    startActivity(intent);
			    return handled;
			    
		    
		    default:
		    	break;
			 }
		}catch(Exception e){
			return false;
		}
		handled	= super.onOptionsItemSelected(item);
		return handled;
	}
/**
 * OnError method
 */
	public void onError(final String error)
	{
		// The work is posted to mHandler, created on the UI thread in onCreate, so views and
		// dialogs are touched on that thread whichever thread calls back.
		mHandler.post(new Runnable(){
			public void run() 
			{
				mRequestPending	= false;
				removeDialog(SHOWPROGRESS_ID); 
				d_msg =  error;
				// The error dialog is shown only while the screen is in the foreground; otherwise
				// only the message is stored.
				if ( isActive )
			    showDialog(SHOWERROR_ID);
				}
		});
	}
/**
 * onResponse method for plain text responses; only removes the progress dialog
 */
	public void onResponse(final String resp,final String headers) 
	{
		// A plain-text reply carries no rows, so only the wait dialog is removed, and
		// mRequestPending is left as it was.
		mHandler.post(new Runnable() {
			public void run() 
			{	
				removeDialog(SHOWPROGRESS_ID); 	
			}
		});	
	}
	
	private void MakeToast(String pText)
	{
		Toast.makeText(this, pText, Toast.LENGTH_LONG).show();
	}
	
/**
 * Response method
 * 
 * The Response is received and various parameters available at this point are 
 * mRequestPending should be set false
 * must remove the Show Progress
 * The Response will be containing either List of Responses or Status of the requested Operation
 * Various Status like "invalid request","empty","playlist empty", Session Failed, Type of Operation 
 * likely add_user_station (or) delete_favorite with Status as "Success" (or) "Failed"  
 */
	public void onResponse(final ArrayList<HashMap<String, String>> resp,final String headers) 
	{
		mHandler.post(new Runnable() {
			public void run() 
			{
				removeDialog(SHOWPROGRESS_ID);
				// The first row's keys decide how the whole reply is read, and an empty reply only
				// removes the wait dialog.
				if(resp.size() > 0)
				{
					// For data rows, a first page replaces the list and, for genre or country
					// lists, the Back copy too. A further page is appended only while a request is
					// pending. For example, with 20 genres shown, a scroll that fetches 20 more
					// brings both mItemArray and mPrevArray to 40.
					if((resp.get(0).containsKey("stationname") || resp.get(0).containsKey("genreid")))
					{
						if(mIsNewList)
						{
							setItemArray(resp,
										isCurrentList(LIST_NAMES.E_COUNTRY) ||
										isCurrentList(LIST_NAMES.E_GENRE)); 
						}
						else if(mRequestPending)
						{
							mItemArray.addAll(resp);
							if(	isCurrentList(LIST_NAMES.E_COUNTRY) ||
							isCurrentList(LIST_NAMES.E_GENRE))
							{
								mPrevArray.addAll(resp);
							
							}
						}
						showLabel();
						mCustAdapt.notifyDataSetChanged();		
						ListView list	= (ListView) findViewById(R.id.ListView01);
						if(mIsNewList)
						list.setSelection(0);
						if(!mCustAdapt.isCountryList)
						list.setFastScrollEnabled(false);
						mRequestPending	= false;		
					}
					else if(resp.get(0).containsKey("result") && resp.get(0).get("result").equals("\"Session Failed\""))
					{
	        			// The compared value includes the quote marks, which is why the string
	        			// literal above contains them.
	        			showDialog(SESSIONEXP_ID);
	        			mRequestPending	= false;
	        		}
					else if(resp.get(0).containsKey("delete_favorite"))
	        		{
						String delStatus;
		        		delStatus	= resp.get(0).get("delete_favorite");
		        		// Delete replies use "success" in lower case. The same index is removed
		        		// from MunduLogin's id list, its favorites rows and the shown rows, which
		        		// keeps all three aligned.
		        		if(delStatus != null && delStatus.equals("success"))
		        		{		        			
		        			MunduLogin.mFavArray.remove(mDeleteposition);
		        			MunduLogin.mFavoritesItemArray.remove(mDeleteposition);
		        			mItemArray.remove(mDeleteposition); 		        			
		        			mCustAdapt.notifyDataSetChanged();
		        			MakeToast(getString(R.string.stationdeleted));		        			
		        		}
		        		else
		        			MakeToast(getString(R.string.stationnotdeleted));
		        		mRequestPending	= false;
	        		}
		        	else if(resp.get(0).containsKey("add_user_station"))
		        	{
		        		String addStatus;
		        		addStatus	= resp.get(0).get("add_user_station");
		        		// Add replies use "Success" with a capital. The new row takes its id from
		        		// the reply and its name and URL from the dialog fields, with fixed type,
		        		// bitrate and status values.
		        		if(addStatus != null && addStatus.equals("Success"))
		        		{
		        			LinearLayout ll	= ((LinearLayout) findViewById(R.id.CustomListScreenID));
		        			if(ll.findViewById(FAVORITES_ID) != null)
		        			ll.removeView(ll.findViewById(FAVORITES_ID));
		        			
		        			HashMap<String, String> localHmap =new HashMap<String, String>();
							localHmap.put("stationid", resp.get(0).get("stationid"));
							localHmap.put("stationname", mStationName.getText().toString());
							localHmap.put("url", mStationUrl.getText().toString());
							localHmap.put("type", "audio");
							localHmap.put("bitrate", "128");
							localHmap.put("status", "0");
							
							// A lone "sylaza" placeholder row (an empty list) is removed
							// before the first real favorite is added.
							if(MunduLogin.mFavoritesItemArray.size()==1 && MunduLogin.mFavoritesItemArray.get(0).containsKey("sylaza"))
								MunduLogin.mFavoritesItemArray.clear();
							
		        			// HashMap equality compares entries, so a row identical to one already
		        			// present is not added twice; the success toast shows either way.
		        			if (!MunduLogin.mFavoritesItemArray.contains(localHmap)){    
								MunduLogin.mFavArray.add(resp.get(0).get("stationid"));
								MunduLogin.mFavoritesItemArray.add(localHmap);
								mItemArray.add(localHmap);
								mCustAdapt.notifyDataSetChanged();
							}
		        			MakeToast(getString(R.string.newstationadded));	
		        		}
		        		else
		        			MakeToast(getString(R.string.stationnotadded));	
		        		// The form is blanked whether or not the add succeeded.
		        		mStationName.setText("");
		        		mStationUrl.setText("");
		        		mGenre.setText("");
		        		mBitrate.setText("");
		        		mRequestPending	= false;
		        	}
					else if(resp.get(0).containsKey("response"))
					{
						if(resp.get(0).get("response").equals("invalid request"))
			        	{			        		
			        		MakeToast(getString(R.string.errrequest));
			        	}
					}
					else if(resp.get(0).containsKey("sylaza"))
					{
						// An "empty" value, like a zero-length "stations" value below, means no
						// rows: the toast says no stations for a first page and no more stations
						// for a further page.
						if(resp.get(0).get("sylaza").equals("empty"))
			        	{
			        		if(mIsNewList)
			        			MakeToast(getString(R.string.nostationavailable));
			        		else
			        			MakeToast(getString(R.string.nomorestations));
			        	}
					}
				
					else if(resp.get(0).containsKey("stations"))
					{
		        		int intStationLength = resp.get(0).get("stations").length();		        			        		
		        		if(intStationLength == 0)
		        		{
		        			if(mIsNewList)
			        			MakeToast(getString(R.string.nostationavailable));
			        		else
			        			MakeToast(getString(R.string.nomorestations));
		        		}
					}
				}
			}
		});	
	}
	

	public static String getLabel()
	{
		return mLabel;
	}
	
	public static void setListType(LIST_NAMES e_name)
	{
		mListName	= e_name;		
	}
	
	/**
	 * Throws NullPointerException while no list type has been set.
	 */
	private static boolean isCurrentList(LIST_NAMES pListName)
	{
		return mListName.equals(pListName);
	}
}
