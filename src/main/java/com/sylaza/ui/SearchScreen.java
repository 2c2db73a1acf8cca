/*
 * Activity screen where the user types a station search, or jumps to the browse or featured
 * screens, and which reports network changes while it is in front. A non-empty query shows a
 * progress dialog and calls RadioApi.getStationByKey with a bitrate cap; this activity implements
 * the IRadioApi callbacks onError and onResponse. Those callbacks post work to mHandler, which
 * removes the progress dialog and then shows an error, a toast, or fills CustomListScreen's static
 * item array and starts that screen. A second handler registered with HomeScreen's network
 * listener raises alerts only while isActive, which is true between onResume and onPause.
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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sylaza.R;
import com.sylaza.api.RadioApi;
import com.sylaza.dbstore.DbStoreWrapper;
import com.sylaza.interfaces.IRadioApi;
import com.sylaza.media.MediaPlayerWrapper;
import com.sylaza.media.MediaStreamer;
import com.sylaza.utility.Use;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchScreen extends Activity implements IRadioApi{
		
	
	private EditText mSearchBox;
	
	private Button mGo;
	private Button mBrowse;
	private Button mFeatured;

	private RadioApi mRadioApi;
	private ProgressDialog mProgress;
	
	/**
	 * Created on the first onStart that finds playback in EPlaying, then reused on later starts.
	 */
	private Ticker mTick =null;	
	/**
	 * Dialog ids for showDialog and onCreateDialog; NETWORK_DISCONNECTED and NETWORK_SWITCHED
	 * below are also used as dialog ids, and all four values differ.
	 */
	private static final int SHOWPROGRESS_ID = 0;
	private static final int SHOWERROR_ID = 1;

	private static final int FAVORITES_ID = Menu.FIRST;
	private static final int SETTINGS_ID = Menu.FIRST + 1;
	/**
	 * Error text for the SHOWERROR_ID dialog, set in onError before showDialog is called.
	 */
	private String d_msg;
	
	/**
	 * Created in onCreate, so runnables posted to it run on the activity's main thread.
	 */
	private Handler mHandler;
	private Handler mNetworkHandler;
	/**
	 * Message code this screen asks the network listener to send to mNetworkHandler.
	 */
	private final int NETWORK_STATUS_CHANGED = 30;
	private final int NETWORK_DISCONNECTED = 10;
	private final int NETWORK_SWITCHED = 11;
	/**
	 * Gates every alert dialog, so errors and network changes that arrive while paused show
	 * nothing.
	 */
	private boolean isActive = false;
	/**
	 * Set when onResume bounces to HomeScreen; onDestroy reads it to start SplashScreen.
	 */
	private boolean FinishAll = false;
	

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle icicle){
    	
    	super.onCreate(icicle);
    	
    	// requestWindowFeature must run before setContentView, and the left icon can only be set
    	// after it.
    	requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.searchscreenfl);
        
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon); 
        mSearchBox = (EditText)findViewById(R.id.EditText01);
        mGo = (Button)findViewById(R.id.Button01);
        // Go button is sized to a third of the display width, e.g. 480 px wide gives 160 px.
        mGo.getLayoutParams().width = getWindowManager().getDefaultDisplay()
		.getWidth() / 3;
        mGo.setOnClickListener(mGoListener);
        mBrowse = (Button)findViewById(R.id.Button02);
        mBrowse.setOnClickListener(mBrowseListener);
        mFeatured = (Button)findViewById(R.id.Button03);
        mFeatured.setOnClickListener(mFeaturedListener);
        mRadioApi = new RadioApi(this, this);        
        mHandler = new Handler();
                       
        mSearchBox.setOnEditorActionListener(new TextView.OnEditorActionListener()
    	{
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// without a key event the editor action id is matched instead
				int key = (event == null ? actionId : event.getKeyCode());
				boolean return_value = false;
				// Only DONE or ENTER run the search and consume the event; any other key returns
				// false for default handling.
				switch(key)
				{
					case EditorInfo.IME_ACTION_DONE:
					case KeyEvent.KEYCODE_ENTER:				
						mGoListener.onClick(v);
						return_value = true;
						break;
				}
				return return_value;
			}
    	});    
        
        mNetworkHandler = new Handler(){
 
    		// Map fetched once when the handler is built; each status message clears it and stores
    		// the latest type and state.
    		HashMap<String,String>mStatus = HomeScreen.getNetworkStatus();
    		
    		public void handleMessage(Message msg) {
   
    			switch (msg.what) {
    			case NETWORK_STATUS_CHANGED:
    				NetworkInfo info = HomeScreen.getNetworkListener().getNetworkInfo();
    				String Key = info.getTypeName();
    				String Value = info.getState().toString();
    				// With an empty map nothing is shown, only recorded. Example: map
    				// {WIFI=CONNECTED} and WIFI now DISCONNECTED gives the disconnected alert; map
    				// {WIFI=CONNECTED} and MOBILE now CONNECTED gives the switched alert.
    				if(mStatus.size() > 0){
    					if(mStatus.containsKey(Key)){
    						if(mStatus.get(Key).equals("CONNECTED") && Value.equals("DISCONNECTED") && isActive){
    							showDialog(NETWORK_DISCONNECTED);
    						}
    					}
    					else{
    						if(Value.equals("CONNECTED") && isActive){
    							showDialog(NETWORK_SWITCHED);
    						}
    					}
    				}
    				mStatus.clear();
    				mStatus.put(Key, Value);
    				break;
    			};
    			super.handleMessage(msg);
    		}
        };
        
        // Registered here and again in each onResume; onPause unregisters it.
        HomeScreen.getNetworkListener().registerHandler(mNetworkHandler, NETWORK_STATUS_CHANGED);        
        
    }
    
    @Override
	protected void onStart() {
    	// Clears a progress dialog left over from a search made before leaving this screen.
    	removeDialog(SHOWPROGRESS_ID);
    	if(MediaPlayerWrapper.getPlayersCurrentState() == MediaStreamer.TPlayerState.EPlaying)
    	{
    		if(mTick != null){
    			// An existing ticker is refreshed with the current song and re-attached as the
    			// player's observer.
    			mTick.currentPlayingTrack(MediaPlayerWrapper.getCurrentSong());
    			MediaPlayerWrapper.updateObserver(mTick);
    		}else{
    			LinearLayout v = (LinearLayout) findViewById(R.id.SearchScreenId);
    			mTick = new Ticker(this);
    			mTick.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View v) {
		            	Intent intent= new Intent(SearchScreen.this,NowPlaying.class);
		            	// CLEAR_TOP means that if NowPlaying is already in the task, the
		            	// activities above it are closed instead of stacking a new copy.
		            	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            	startActivity(intent);
		            }
		        });
    			// Index 0 puts the ticker above the search controls.
    			v.addView(mTick, 0);	
    		}    		
    	}    	
		super.onStart();
	}
    
    
    
	@Override
	protected void onResume() {
		// With no DbStoreWrapper context the app restarts from HomeScreen; finish() does not
		// return, so the rest of onResume still runs.
		if(DbStoreWrapper.mContext == null){
			HomeScreen.FinishAll = true;
			Intent intent1 = new Intent(SearchScreen.this, HomeScreen.class);
			intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent1);
			FinishAll = true;
			finish();
		}
		isActive = true;
		removeDialog(SHOWPROGRESS_ID);
		HomeScreen.getNetworkListener().registerHandler(mNetworkHandler, NETWORK_STATUS_CHANGED);
		super.onResume();
	}
    
	@Override
	protected void onDestroy() {
		// Flag is reset before SplashScreen starts, so it fires once per bounce.
		if(FinishAll){
			FinishAll = false;
			Intent intent = new Intent(SearchScreen.this, SplashScreen.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);			
		}
		super.onDestroy();
		
	}
	
	@Override
	protected void onPause() {
		isActive = false;
		HomeScreen.getNetworkListener().unregisterHandler(mNetworkHandler);
		super.onPause();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		 super.onCreateOptionsMenu(menu);
	     // Exceptions while adding items are swallowed; the menu is still shown because true is
	     // returned.
	     try	{
	    		menu.add(0, FAVORITES_ID, 0, R.string.favorites).setIcon(R.drawable.favoritesicon);
	            menu.add(0, SETTINGS_ID, 0, R.string.settings).setIcon(android.R.drawable.ic_menu_manage);
	    	}
	     catch(Exception e) {}
	    return true;
	}

		/* Handles item selections */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean return_value = true;
	    try	{
	        removeDialog(SHOWPROGRESS_ID);
	        switch (item.getItemId()) 
	        {	
	        	case FAVORITES_ID:
	        	{
	        		// CustomListScreen is configured through static setters before it starts;
	        		// clearing its array means no earlier search results remain there.
	        		CustomListScreen.setListType(CustomListScreen.LIST_NAMES.E_FAVORITES);
	        		CustomListScreen.setLabel(getString(R.string.favorites));
	        		CustomListScreen.getItemArray().clear();
	        		Intent intent =new Intent(this, CustomListScreen.class);
	        		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        		startActivity(intent);
	                return_value = true;    
	            }
	            return(return_value);
	            case SETTINGS_ID:
	            {
	            	Intent intent =new Intent(this, SettingsScreen.class);
	            	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    			startActivity(intent);	            
	            	return_value = true; 
	            }
	            return(return_value);
	        }
	    }
	    catch(Exception e){    	
	    	// Any exception reports the item as not handled.
	    	return false;
	    }
	    // Ids other than favorites and settings go to the default handling.
	    return_value = super.onOptionsItemSelected(item);
	    return(return_value);
	}    
	
    @Override
    protected Dialog onCreateDialog(int id) {
        // Unknown ids return null, so no dialog is shown.
        Dialog dialog = null;
        AlertDialog.Builder builder;
        switch(id) {
        case SHOWPROGRESS_ID:
       		mProgress = new ProgressDialog((SearchScreen.this));
       	    mProgress.setMessage(this.getString(R.string.pleasewaitsearch));
       	    mProgress.setIndeterminate(true);
       	    // Cancelable, so Back can dismiss it before a response arrives.
       	    mProgress.setCancelable(true);
            dialog = mProgress;
            break;
        
        case SHOWERROR_ID:
        	// d_msg is read only when the dialog is built; the platform caches dialogs by id, so
        	// removeDialog on OK makes the next error rebuild it with the new text.
        	builder = new AlertDialog.Builder(this)
         		.setIcon(android.R.drawable.ic_dialog_alert)
         		.setTitle(getString(R.string.alert))
         	 	.setMessage(d_msg)
         	 	.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
         	        public void onClick(DialogInterface dialog, int whichButton) {
         	        	 removeDialog(SHOWERROR_ID); 
         	               
         	         }
         	     })
         	     .setNegativeButton(null, new DialogInterface.OnClickListener() {
         	        public void onClick(DialogInterface dialog, int whichButton) {
         	        }
         	     });
        	dialog = builder.create();
    		break;
        case NETWORK_DISCONNECTED:
        	builder = new AlertDialog.Builder(this)
        	.setIcon(android.R.drawable.ic_dialog_alert)
        	.setTitle(getString(R.string.alert))
        	.setMessage(this.getString(R.string.errinternetdisconnect))
        	.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int whichButton) {
        			// Removing rather than dismissing lets the alert be built again on the next
        			// network change.
        			removeDialog(NETWORK_DISCONNECTED);
        		}
        	})
        	.setNegativeButton(null, new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int whichButton) {
        		}
        	});
        	dialog = builder.create();
			break;
        case NETWORK_SWITCHED:
        	builder = new AlertDialog.Builder(this)
        	.setIcon(android.R.drawable.ic_dialog_alert)
        	.setTitle(getString(R.string.alert))
        	.setMessage(this.getString(R.string.errconchanged))
        	.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int whichButton) {
        			removeDialog(NETWORK_SWITCHED);
        		}
        	})
        	.setNegativeButton(null, new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int whichButton) {
        		}
        	});
        	dialog = builder.create();
			break;
        }
        return dialog;
    }
    
	View.OnClickListener mGoListener = new View.OnClickListener()
    {    
		public void onClick(View arg0)
		{
			String searchKey = mSearchBox.getText().toString();
			// An empty query shows a toast and sends no request.
			if(searchKey.length() > 0){
				showDialog(SHOWPROGRESS_ID);
				CustomListScreen.setListType(CustomListScreen.LIST_NAMES.E_SEARCHRESULT);
				CustomListScreen.setLabel(getString(R.string.searchresult));
				// Wi-Fi searches use a cap of 520; otherwise the stored bitrate limit is sent.
				int br = 520;
				if(!Use.isWiFiActive(SearchScreen.this))
					br = DbStoreWrapper.retrieveBitrateLimit();
				// The progress dialog shown above stays until onError or onResponse removes it.
				mRadioApi.getStationByKey(searchKey,br);
			}else{
				MakeToast(getString(R.string.searchempty));		
			}
		}
    };
    
	View.OnClickListener mBrowseListener = new View.OnClickListener()
    {    
		public void onClick(View v)
    	{
			Intent intent = new Intent(SearchScreen.this, BrowseScreen.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
    	}
    };
	
	View.OnClickListener mFeaturedListener = new View.OnClickListener()
    {
		public void onClick(View v) {				
			Intent intent = new Intent(SearchScreen.this, FeaturedListScreen.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);				
			startActivity(intent);
		}
    };
  
	@Override
	public void onError(String error) {
		// Work is posted to mHandler so dialog calls run on the main thread.
		final String error_val = error;
		mHandler.post(new Runnable() {
			public void run() {
				removeDialog(SHOWPROGRESS_ID);
				d_msg = error_val;	
				// While paused the message is stored but no dialog appears.
				if(isActive)
					showDialog(SHOWERROR_ID);
			}
		});		
	}

	@Override
	public void onResponse(String resp, String headers) {
		// The string form only clears the progress dialog; no list or toast follows.
		removeDialog(SHOWPROGRESS_ID);
	}
	
	
	
	@Override
	public void onResponse(ArrayList<HashMap<String, String>> resp,
			String headers) {
		final ArrayList<HashMap<String, String>> responseitems = resp;
		mHandler.post(new Runnable() {
			public void run() {
					removeDialog(SHOWPROGRESS_ID);
					// A single item may be a status marker instead of a station. With the
					// "response" or "sylaza" keys, any value other than the ones checked is
					// dropped with no toast and no list.
					if(responseitems.size() == 1)
					{	
						if(responseitems.get(0).containsKey("response"))
						{
							if((responseitems.get(0).get("response")).equals("invalid request")){
								MakeToast("Invalid Request");
							}
						}
						else if(responseitems.get(0).containsKey("sylaza"))
						{
							if((responseitems.get(0).get("sylaza").equals("empty")) ||(responseitems.get(0).get("sylaza").equals("playlist empty"))){
								MakeToast("No stations are Available");
							}
						}
						else{
							// res is true only when the current label is the country or genre
							// list; a search from here set the label to searchresult, so it is
							// false.
							boolean res = true;							
							String L = CustomListScreen.getLabel();														
							if((L.equals(SearchScreen.this.getString(R.string.browsebycountry))) || (L.equals(SearchScreen.this.getString(R.string.genrelist))))
								res = true;	
							else
								res = false;
							
							CustomListScreen.setItemArray(responseitems, res);
    						Intent intent =new Intent(SearchScreen.this, CustomListScreen.class);
            				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);		
    						startActivity(intent);
						}
					}
					else 
					{	
						// An empty list with a non-empty MunduLogin header gives a toast; an empty
						// list with an empty header still opens CustomListScreen with no items,
						// and two or more items always open it.
						if(MunduLogin.getHeader().length() > 0 && responseitems.size() <= 0)
							MakeToast("No stations are Available");
						else{
				
							boolean res = true;							
							String L = CustomListScreen.getLabel();														
							if((L.equals(SearchScreen.this.getString(R.string.browsebycountry))) || (L.equals(SearchScreen.this.getString(R.string.genrelist))))
								res = true;	
							else
								res = false;
							
							CustomListScreen.setItemArray(responseitems, res);
							Intent intent =new Intent(SearchScreen.this, CustomListScreen.class);
            				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    						startActivity(intent);					
						}
					}
		 }
		});  
	}
	
	private void MakeToast(String pText){
		 // Long duration, because each message here replaces a result screen.
		 Toast toast = Toast.makeText(this, pText, Toast.LENGTH_LONG);
		    toast.show();
	}
	
	
}
