/*
 * Builds the settings page from the preferences XML and wires each entry to an action: opening the
 * about or login screens, showing credential and feedback dialogs, and writing the cellular-block
 * flag and bitrate limit through to DbStoreWrapper. A Handler compares each network status message
 * with the last network type and state it recorded, and raises a disconnected or switched alert,
 * but only while the screen is in the foreground. onResume and onPause register and unregister
 * that handler with the HomeScreen network listener and toggle isActive to match. When the
 * database context is found null on resume, the screen hands control back to HomeScreen and, on
 * destroy, restarts SplashScreen. Dialogs are built by id in onCreateDialog and closed with
 * removeDialog, so each showDialog builds them again from current data.
 */
package com.sylaza.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.sylaza.R;
import com.sylaza.dbstore.DbStoreWrapper;
import com.sylaza.lastfm.LfmWebServices;
import com.sylaza.media.MediaPlayerWrapper;
import com.sylaza.media.MediaStreamer;
import com.sylaza.utility.Use;

import java.util.HashMap;
import java.util.Vector;

/**
 * Class to handle Settings page for the application
 * 
 *
 */

public class SettingsScreen extends PreferenceActivity {
	/**
	 * Receives NETWORK_STATUS_CHANGED messages from the HomeScreen network listener; created once
	 * in onCreate so the same instance can be registered on resume and unregistered on pause.
	 */
	private Handler mNetworkHandler;
	/**
	 * Message code the handler is registered under, and the only msg.what value handleMessage acts
	 * on.
	 */
	private final int NETWORK_STATUS_CHANGED= 30;
	/**
	 * Dialog ids raised by the network handler; they share onCreateDialog's switch with MUNDU_ID,
	 * LASTFM_ID and FEEDBACK_ID, so all five values must stay distinct.
	 */
	private final int NETWORK_DISCONNECTED = 10;
	private final int NETWORK_SWITCHED = 11;
	/**
	 * True only between onResume and onPause; the handler checks it so network alerts are shown
	 * only while this screen is visible.
	 */
	private boolean isActive = false;
	/**
	 * Set in onResume when the database context is lost; onDestroy reads it once to launch
	 * SplashScreen, then clears it.
	 */
	private boolean FinishAll = false;
	
	/**
	 * Dialog ids used with showDialog and matched in onCreateDialog.
	 */
	private static final int MUNDU_ID = 0;
	private static final int LASTFM_ID = 1;
	private static final int FEEDBACK_ID = 2;
	/**
	 * Options menu item ids; menu ids and dialog ids are separate number spaces, so reusing 1 and
	 * 2 here does not collide with LASTFM_ID and FEEDBACK_ID.
	 */
	private static final int DISCOVER_ID = 1;
	private static final int FAVORITES_ID = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Must run before the findPreference lookups below; each one expects its key to exist in
		// R.xml.preferences with the type it is cast to.
		addPreferencesFromResource(R.xml.preferences);
		
		PreferenceScreen aboutPref = 
			(PreferenceScreen)getPreferenceScreen().findPreference("ABOUT_KEY");
		aboutPref.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {	
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent(SettingsScreen.this, AboutScreen.class);
						// CLEAR_TOP reuses an AboutScreen already in the task, clearing the
						// activities above it, instead of stacking another copy.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						// Returning false reports the click as not consumed, so the framework's
						// default handling for the preference still runs.
						return false;
					}
				});
		
		PreferenceScreen feedbackPref = 
			(PreferenceScreen)getPreferenceScreen().findPreference("FEEDBACK_KEY");
		feedbackPref.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {	
					public boolean onPreferenceClick(Preference preference) {
						showDialog(FEEDBACK_ID);
						return false;
					}
				});

		final CheckBoxPreference block3GPref = 
			(CheckBoxPreference)getPreferenceScreen().findPreference("BLOCK3G_KEY");
		// The checkbox is loaded from DbStoreWrapper, so the screen shows the stored flag rather
		// than only the preference file's value.
		block3GPref.setChecked(DbStoreWrapper.isCellularBlocked());
		block3GPref.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						// The checkbox toggles before its click listener runs, so isChecked is
						// already the new state and that is what gets stored.
						DbStoreWrapper.storeBlockCellular(block3GPref.isChecked());
						if (block3GPref.isChecked()) { // Block 3G was checked
							// Only turning the block on affects playback: if the player is in
							// EPlaying and WiFi is not active, playback is paused. Unchecking
							// leaves playback as it is.
							if (MediaPlayerWrapper.getPlayersCurrentState() == 
								MediaStreamer.TPlayerState.EPlaying)
							{	
								if (!Use.isWiFiActive(SettingsScreen.this)) {
									MediaPlayerWrapper.pauseMediaPlayer();
								} 
							}
						}						
						return false;
					}
				});
				
		ListPreference bitratePref = 
			(ListPreference)getPreferenceScreen().findPreference("BITRATE_LIST_KEY");
		// The limit is stored as an int but ListPreference works with strings, so 128 is shown as
		// "128".
		bitratePref.setValue(Integer.toString(DbStoreWrapper.retrieveBitrateLimit()));
		bitratePref.setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener() {	
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						// newValue is the chosen entry value, for example "64", which is parsed to
						// 64 and stored; returning true lets the ListPreference accept the change.
						DbStoreWrapper.storeBitrateLimit(Integer.parseInt((String)newValue));
						return true;
					}
				});
		
		PreferenceScreen munduPref = 
			(PreferenceScreen)getPreferenceScreen().findPreference("MUNDU_KEY");
		munduPref.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {	
					public boolean onPreferenceClick(Preference preference) {
						// A login count of zero opens the MunduLogin screen; any other count only
						// shows a toast.
						if (MunduLogin.loginAttemptCount == 0) {
							Intent intent = new Intent(SettingsScreen.this, MunduLogin.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						} else {
							Toast.makeText(SettingsScreen.this, 
									    "Already Logged In", 
									    Toast.LENGTH_SHORT).show();
						}
						return false;
					}
				});
		
		PreferenceScreen lastFmPref = 
			(PreferenceScreen)getPreferenceScreen().findPreference("LASTFM_KEY");
		lastFmPref.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {	
					public boolean onPreferenceClick(Preference preference) {
						showDialog(LASTFM_ID);
						return false;
					}
				});
		
		mNetworkHandler = new Handler() {
			// Snapshot of the last network seen, seeded from HomeScreen when the handler is
			// created; after each message it holds just the latest type and state.
			HashMap<String, String> mStatus = HomeScreen.getNetworkStatus();
	        @Override
	        public void handleMessage(Message msg) {
	        	
	            switch (msg.what) {	            
	            	case NETWORK_STATUS_CHANGED: {
	            		NetworkInfo nwInfo = HomeScreen.getNetworkListener().getNetworkInfo();
	            		String typeName = nwInfo.getTypeName();
	            		String stateName = nwInfo.getState().toString();
            			
	            		// An empty snapshot skips the comparison, so the first message only
	            		// records the current network.
	            		if (mStatus.size() > 0) {
		            		if (mStatus.containsKey(typeName)) {
		            			// Same network type, previously CONNECTED and now DISCONNECTED:
		            			// for example {WIFI=CONNECTED} followed by WIFI DISCONNECTED shows
		            			// the disconnected alert.
		            			if (mStatus.get(typeName).equals("CONNECTED") && 
		            				stateName.equals("DISCONNECTED")) {
		            				/* network was disconnected */
		            				if (isActive) {
		            					showDialog(NETWORK_DISCONNECTED);
		            				}
		            			}	
		            		} else {
		            			// A type not in the snapshot that is now CONNECTED, for example
		            			// {WIFI=CONNECTED} followed by MOBILE CONNECTED, shows the
		            			// switched alert.
		            			if (stateName.equals("CONNECTED")) {
		            				/* switched to a different network */
		            				if (isActive) {
		            					showDialog(NETWORK_SWITCHED);
		            				}
		            			}
		            		}
	            		}
	            		// The snapshot is replaced, not merged, so the next message is compared
	            		// only against this network.
	            		mStatus.clear();
	            		mStatus.put(typeName, stateName);
	            		break;
	            	}
	            }
	            
	            super.handleMessage(msg);
	        }
		};
		
		// Subscribes the handler to NETWORK_STATUS_CHANGED messages from the shared network
		// listener.
		HomeScreen.getNetworkListener().registerHandler(mNetworkHandler, NETWORK_STATUS_CHANGED);
		
	}
	
    @Override
    protected void onDestroy() {

    	// Launches SplashScreen only when onResume gave up on this screen, and clears the flag
    	// first so it fires once.
    	if (FinishAll) {
        	FinishAll = false;
            /*start the Splash screen*/
        	Intent intent2 = new Intent(this, SplashScreen.class);
    		startActivity(intent2);
    	}

    	super.onDestroy();
    	
    }

    @Override
	protected void onResume() {
    	// A null DbStoreWrapper context causes this screen to tell HomeScreen to finish
    	// everything, bring HomeScreen forward with CLEAR_TOP, set FinishAll so onDestroy starts
    	// SplashScreen, and finish itself.
    	if (DbStoreWrapper.mContext == null) {
    		HomeScreen.FinishAll = true;
    		Intent intent = new Intent(this, HomeScreen.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			FinishAll = true;
			finish();
		}
    	// Paired with onPause, which clears isActive and unregisters the same handler.
    	isActive = true;
    	HomeScreen.getNetworkListener().registerHandler(mNetworkHandler, NETWORK_STATUS_CHANGED);	    
		super.onResume();
	}

	@Override
	protected void onPause() {
        isActive = false;
		// Unregistering while paused stops network messages reaching this screen until the next
		// onResume.
		HomeScreen.getNetworkListener().unregisterHandler(mNetworkHandler);
		super.onPause();
	}

	@Override
    protected Dialog onCreateDialog(int id) {
		// The login layout is inflated on every call, whatever the id; the checkbox row is removed
		// so only the user and password fields remain.
		LayoutInflater factory = LayoutInflater.from(this);
		LinearLayout textEntryView = 
			(LinearLayout)factory.inflate(R.layout.logindialog, null);
		final EditText userIdEdit = 
			(EditText)textEntryView.findViewById(R.id.username_edit);
		final EditText passwordEdit = 
			(EditText)textEntryView.findViewById(R.id.password_edit);
		
		textEntryView.removeView(textEntryView.findViewById(R.id.checkbox));
		
		switch (id) {
          case LASTFM_ID:
        	  	// Fields are cleared first, so without stored credentials the dialog opens empty.
        	  	userIdEdit.setText("");
        		passwordEdit.setText("");
      		
        		/* Try and retrieve the login credentials */
        		Vector<String> v = DbStoreWrapper.retrieveLastFmCredentials();
        		if (v != null) {
        			// Stored credentials are read as the user at index 0 and the password at index
        			// 1; a null or empty vector leaves both fields blank.
        			if (v.size() > 0) {
        				userIdEdit.setText(v.get(0));
        				passwordEdit.setText(v.get(1));
        			}
        		}
	        		
        		return new AlertDialog.Builder(SettingsScreen.this)
	              .setIcon(R.drawable.lastfmlogo)
	              .setTitle(getString(R.string.lastfm))
	              .setView(textEntryView)
	              .setPositiveButton(getString(R.string.save), 
	                  new DialogInterface.OnClickListener() {
	                  public void onClick(DialogInterface dialog, int whichButton) {
	                	  // The current session and the NowPlaying instance are dropped before the
	                	  // new credentials are stored.
	                	  LfmWebServices.logout(); // To clear off Lastfm Credentials
	                	  NowPlaying.mLastfm = null;
	                	  DbStoreWrapper.storeLastFmCredentials(
	                		  userIdEdit.getText().toString(), passwordEdit.getText().toString());
	                	  // removeDialog, not dismiss, discards the dialog so the next showDialog
	                	  // rebuilds it and reloads the saved credentials.
	                	  removeDialog(LASTFM_ID);
	                  }
	              })
	              .setNegativeButton(getString(R.string.cancel), 
	                  new DialogInterface.OnClickListener() {
	                  public void onClick(DialogInterface dialog, int whichButton) {
	                	  removeDialog(LASTFM_ID);
	                  }
	              })
	              .create();
          
          case MUNDU_ID:
              userIdEdit.setText("");
              passwordEdit.setText("");

              /* Try and retrieve the login credentials */
              Vector<String> uc = DbStoreWrapper.retrieveMunduUserCredentials();
              if (uc != null) {
                      if (uc.size() > 0) {
                              userIdEdit.setText(uc.get(0));
                              passwordEdit.setText(uc.get(1));
                      }
              }

              // Saving stores the typed credentials, then opens the MunduLogin screen.
              return new AlertDialog.Builder(SettingsScreen.this)
              .setIcon(R.drawable.mundulogo)
              .setTitle(getString(R.string.mundu))
              .setView(textEntryView)
              .setPositiveButton(getString(R.string.save), 
                  new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                          DbStoreWrapper.storeMunduUserCredentials(
                                  userIdEdit.getText().toString(), passwordEdit.getText().toString());
                          removeDialog(MUNDU_ID); 
                          Intent intent = new Intent(SettingsScreen.this, MunduLogin.class);
                          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                          startActivity(intent);
                  }
              })
              .setNegativeButton(getString(R.string.cancel), 
                  new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                          removeDialog(MUNDU_ID);
                  }
              })
          .create();
		  
		  case NETWORK_DISCONNECTED:
			  // The negative button is given a null label, so only the OK button is shown.
			  return new AlertDialog.Builder(SettingsScreen.this)
			  		.setIcon(android.R.drawable.ic_dialog_alert)
			  		.setTitle(getString(R.string.alert))
			  		.setMessage(getString(R.string.errinternetdisconnect))
			  		.setPositiveButton(getString(R.string.ok), 
			  		  new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                      	  removeDialog(NETWORK_DISCONNECTED);
                        }        		
			  		  }).setNegativeButton(null, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                       	// Do nothing      	  
		          		  }
		            }).create();
		  case NETWORK_SWITCHED:
			  return new AlertDialog.Builder(SettingsScreen.this)
			  		.setIcon(android.R.drawable.ic_dialog_alert)
			  		.setTitle(getString(R.string.alert))
			  		.setMessage(getString(R.string.errconchanged))
			  		.setPositiveButton(getString(R.string.ok), 
			  	      new DialogInterface.OnClickListener() {
			  	        public void onClick(DialogInterface dialog, int whichButton) {
			  	      	  removeDialog(NETWORK_SWITCHED);
			  	        }        		
			  	      })
			  	      .setNegativeButton(null, new DialogInterface.OnClickListener() {
			  	        public void onClick(DialogInterface dialog, int whichButton) {
			  	      	// Do nothing         	  
				  		  }
			  	    }).create();
		  
		  case FEEDBACK_ID:
        		// The feedback text is shown as HTML in a WebView over a dark grey background at
        		// alpha 225 of 255.
        		WebView wv = new WebView(this);
        		wv.setBackgroundColor(Color.argb(225, 66, 66, 66));

  				// The '#' of the colour is percent-encoded as %23 because loadData reads its data
  				// as URL-encoded.
  				String summary = "<html>" +
  				"<font color=\"%23FFFFFF\">Please send your valuble feedback to " +
  				"<a href=\"mailto:feedback@radio.example\"" +
  				">feedback@radio.example</a>" +
  				"</font>" +
  				"</html>";
  				
  				wv.loadData(summary, "text/html", "utf-8");
        				
        		return new AlertDialog.Builder(this)
    	        .setIcon(android.R.drawable.ic_dialog_info)
    	        .setTitle(getString(R.string.feedback))
    	        .setView(wv)
    	        .setPositiveButton(getString(R.string.ok), 
    	          new DialogInterface.OnClickListener() {
    	            public void onClick(DialogInterface dialog, int whichButton) {
    	          	  removeDialog(FEEDBACK_ID);
    	            }        		
    	         }).setNegativeButton(null, new DialogInterface.OnClickListener() {
    	            public void onClick(DialogInterface dialog, int whichButton) {
    	          	// Do nothing      	  
	          		  }
    		      }).create();
        		
        }
		
		// Ids not matched above fall through to the base implementation.
		return super.onCreateDialog(id);
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	try {
	        // Both items are added inside a try; any exception is swallowed and the menu is still
	        // returned.
	        menu.add(0, DISCOVER_ID, 0, R.string.discover).setIcon(android.R.drawable.ic_menu_search);
	        menu.add(0, FAVORITES_ID, 0, R.string.favorites).setIcon(R.drawable.favoritesicon);
    	} catch (Exception e) {}
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	try {
	    	switch (item.getItemId()) {
	            // Each menu choice opens its screen with CLEAR_TOP and then finishes this one, so
	            // settings is not left on the back stack.
	            case DISCOVER_ID: {
	            	Intent intent = new Intent(this, SearchScreen.class);
	        		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        		startActivity(intent);	            	
	        		finish();
	                return true;
	            }
	            case FAVORITES_ID: {
        		
	            	// CustomListScreen is set up through static setters before launch: favourites
	            	// list type, its label, and an emptied item array.
	            	CustomListScreen.setListType(CustomListScreen.LIST_NAMES.E_FAVORITES);
					CustomListScreen.setLabel(this.getString(R.string.favorites));
					CustomListScreen.getItemArray().clear();
				
					Intent intent = new Intent(this, CustomListScreen.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					
					finish();
		                        		
	                return true;
	            }
	    	}
    	} catch (Exception e) {
    		// Any exception while handling the item reports it as not handled.
    		return false;
    	}
	
        return super.onOptionsItemSelected(item);
    }	
}
