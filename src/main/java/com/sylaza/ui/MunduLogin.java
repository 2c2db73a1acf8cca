/*
 * Login screen that takes a username and password, stores them through DbStoreWrapper and sends
 * them to RadioApi, whose answers come back through the IRadioApi callbacks at the end of the
 * class. A successful login keeps the returned headers in the static mHeader and asks for the
 * user's stations. The stations are copied into the static favourites lists, and then the activity
 * finishes. onResume logs in automatically when a password was remembered. While the screen is
 * active, a handler registered with HomeScreen's network listener shows a dialog when the
 * connection type changes or drops.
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
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sylaza.R;
import com.sylaza.api.RadioApi;
import com.sylaza.dbstore.DbStoreWrapper;
import com.sylaza.interfaces.IRadioApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * RadioApi is built with this activity as both constructor arguments, and the onError and
 * onResponse methods below implement IRadioApi.
 */
public class MunduLogin extends Activity implements IRadioApi {

	private EditText mUsername, mPassword;
	private CheckBox mRemMe;
	private Button mLogin, mSignup;
	private Handler mHandler, mNetworkHandler;
	private TextView mForgotPassword;
	private ProgressDialog mProgress;
	private String d_msg;
	private RadioApi mRadioApi;
	/**
	 * Set from the headers of a successful login and passed to getAllUserStations; other screens
	 * reach it through the static accessors, and clearHeader resets it to "".
	 */
	private static  String mHeader = "";
	/**
	 * Station maps from the last station-list response; cleared on each successful login and then
	 * appended to, not replaced, when the list arrives.
	 */
	public static ArrayList<HashMap<String, String>> mFavoritesItemArray = new ArrayList<HashMap<String,String>>();
	/**
	 * The "stationid" value of each station map, in response order; a map without that key adds
	 * null.
	 */
	public static ArrayList<String> mFavArray = new ArrayList<String>();
	/** Menu Item Discover */
	private static final int DISCOVER_ID = 1;

	/** Menu Item Settings */
	private static final int SETTINGS_ID = 2;

	/** Dialog ShowProgress */
	private static final int SHOWPROGRESS_ID = 0;

	/** Dialog ShowError */
	private static final int SHOWERROR_ID = 1;

	/**
	 * Counts successful login responses; it is only incremented here, never reset.
	 */
	public static int loginAttemptCount=0;
	/** Dialog Show forgot Password */
	private final int SHOWFORGOT_ID = 3;
	
	/** Message id for network status changes */
	private final int NETWORK_STATUS_CHANGED = 30;
	
	/**
	 * Used as a dialog id; 10 and 11 differ from the other dialog ids 0, 1 and 3, so
	 * onCreateDialog can tell them apart.
	 */
	private final int NETWORK_DISCONNECTED = 10;
	
	private final int NETWORK_SWITCHED = 11;
	
	/**
	 * True between onResume and onPause; the error and network dialogs are only shown while it is
	 * true.
	 */
	private boolean isActive=false;
	
	/**
	 * Set in onResume when the store context is gone, so onDestroy starts SplashScreen once and
	 * clears the flag.
	 */
	private boolean FinishAll=false;
	/**
	 * Return Http headers
	 * 
	 * @return String
	 */
	public static String getHeader() {

		return mHeader;
	}

	/**
	 * Set Http headers
	 */
	public static void setHeader(String pHeader) {

		mHeader = pHeader;
	}

	/**
	 * Clear header
	 * 
	 */
	public static void clearHeader() {

		mHeader = "";

	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
	
		setContentView(R.layout.mundulogin);
		setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				R.drawable.icon);

		/** Referencing objects */
		mUsername = (EditText) findViewById(R.id.EditText01);
		mPassword = (EditText) findViewById(R.id.EditText02);
		mRemMe = (CheckBox) findViewById(R.id.CheckBox01);
		mLogin = (Button) findViewById(R.id.Button01);
		mLogin.setOnClickListener(mLoginLisner);

		mForgotPassword = (TextView) findViewById(R.id.TextView01);
		mForgotPassword.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				showDialog(SHOWFORGOT_ID);
				
			}
		});

		mSignup = (Button) findViewById(R.id.Button02);
		mSignup.setOnClickListener(mSignupListener);

		mRadioApi = new RadioApi(this, this);
		mHandler = new Handler();
		
		//Initialize network change listener
		mNetworkHandler= new Handler() {
			
			// Last seen network type mapped to its state, fetched once from HomeScreen when the
			// handler is built.
			HashMap<String, String> mStatus = HomeScreen.getNetworkStatus();
			public void handleMessage(Message msg) {
				
				switch (msg.what) {
				case NETWORK_STATUS_CHANGED:
					
					NetworkInfo info = HomeScreen.getNetworkListener().getNetworkInfo();
					String Key = info.getTypeName();
					String Value = info.getState().toString();
					
					// Nothing is shown for the first event, while the map is still empty. A new
					// type key that is now CONNECTED shows the switched dialog, and a known type
					// going from CONNECTED to DISCONNECTED shows the disconnected dialog. With
					// {WIFI=CONNECTED}, a MOBILE/CONNECTED event shows "switched", while a
					// WIFI/DISCONNECTED event shows "disconnected".
					if(mStatus.size()>0){
						if(!mStatus.containsKey(Key)){
							if(Value.equals("CONNECTED") && isActive){
								showDialog(NETWORK_SWITCHED);
							}
						}else{
							if(mStatus.get(Key).equals("CONNECTED") && Value.equals("DISCONNECTED") && isActive){
								showDialog(NETWORK_DISCONNECTED);
							}
						}
					}
					
					// The map is reset to the latest event only, so it never holds more than one
					// type.
					mStatus.clear();
					mStatus.put(Key,Value);
					
					break;
				default:break;
				}
				super.handleMessage(msg);
			}
		};
		// Registered here and again in onResume, and unregistered in onPause, so network dialogs
		// only come while the screen is in front.
		HomeScreen.getNetworkListener().registerHandler(mNetworkHandler,NETWORK_STATUS_CHANGED);
	
	}

	/**
	 * Restaure bundle data from bundle while orientation change
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		String idUser = null;
		String idPass = null;
		// The IDUSER and IDPASS keys are those written by onSaveInstanceState; if reading fails,
		// the fields keep their current text.
		try {
			idUser = savedInstanceState.getString("IDUSER");
			idPass = savedInstanceState.getString("IDPASS");
		} catch (Exception e) {
			idUser = null;
		}

		if (idUser != null) {

			mUsername.setText(idUser);
		}

		if (idPass != null) {

			mPassword.setText(idPass);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onPause() {
		isActive=false;
		HomeScreen.getNetworkListener().unregisterHandler(mNetworkHandler);
		super.onPause();
	}
	/**
	 * save instance data to bundle
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

		Editable edUser = mUsername.getText();
		String setUser = null;
		if (edUser != null)
			setUser = edUser.toString();

		Editable edPass = mPassword.getText();
		String setPass = null;
		if (edPass != null)
			setPass = edPass.toString();

		// Null text is stored as "", so the restore step always finds both keys.
		if (setUser != null)
			outState.putString("IDUSER", setUser);
		else
			outState.putString("IDUSER", "");

		if (setPass != null)
			outState.putString("IDPASS", setPass);
		else
			outState.putString("IDPASS", "");
		super.onSaveInstanceState(outState);
	}

	/**
	 * Restarts the splash screen when the app was forced to finish
	 */
	@Override
	protected void onDestroy() {
		
		
		if(FinishAll){
			FinishAll=false;
			Intent intent2 = new Intent(this, SplashScreen.class);
	
			startActivity(intent2);
		}
		super.onDestroy();
	}

	/**
	 * Restarts from HomeScreen when the store context is lost,
	 * otherwise logs in automatically with remembered credentials
	 */
	@Override
	protected void onResume() {
		// Without a store context the stored credentials can't be read, so HomeScreen is told to
		// finish all screens and is brought to the top, and this activity finishes.
		if(DbStoreWrapper.mContext==null){
			HomeScreen.FinishAll = true;
			Intent intent1 = new Intent(this, HomeScreen.class);
			intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent1);
			FinishAll=true;
			finish();
		}
		isActive=true;
		// Drops any progress dialog left from before the pause, so a stale wait message is not
		// shown again.
		removeDialog(SHOWPROGRESS_ID);
		HomeScreen.getNetworkListener().registerHandler(mNetworkHandler,NETWORK_STATUS_CHANGED);
		
		// Index 0 is the username and index 1 the password. The password is "" when remember-me
		// was off at login, so auto-login runs only for a remembered password.
		Vector<String> v = DbStoreWrapper.retrieveMunduUserCredentials();	
		if(v!=null && v.size()>0){
			String lPass=v.get(1);
			mUsername.setText(v.get(0));
			mPassword.setText(lPass);
			if(lPass!=null && lPass.length()>0){
				mRemMe.setChecked(true);
				d_msg = getResources().getString(R.string.pleasewaitlogin);
				showDialog(SHOWPROGRESS_ID);
				mRadioApi.loginMunduUser(v.get(0),lPass);
			}
		}
		super.onResume();
	}
	
	/**
	 * Create the menu
	 * 
	 * @param menu
	 * @return boolean
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);
		// Any exception while adding the items is swallowed, and the method still returns true, so
		// the menu is shown.
		try {
			menu.add(0, DISCOVER_ID, 0, R.string.discover).setIcon(
					android.R.drawable.ic_menu_search);
			menu.add(0, SETTINGS_ID, 0, R.string.settings).setIcon(
					android.R.drawable.ic_menu_manage);
		} catch (Exception e) {

		}
		return true;
	}

	/**
	 * Opens the screen for the selected menu item
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean isSelected = true;
		Intent intent;
		// The progress dialog is removed before any item is handled; ids other than the two menu
		// items fall through to the superclass.
		removeDialog(SHOWPROGRESS_ID);
		try {
			switch (item.getItemId()) {

			case DISCOVER_ID:
				intent = new Intent(this, SearchScreen.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				return isSelected;

			case SETTINGS_ID:
				intent = new Intent(this, SettingsScreen.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				return isSelected;

			default:
				break;

			}
		} catch (Exception e) {

			return false;
		}

		isSelected = super.onOptionsItemSelected(item);
		return isSelected;
	}

	/**
	 * Event listener for login
	 */
	View.OnClickListener mLoginLisner = new View.OnClickListener() {

		public void onClick(View v) {

			String username = mUsername.getText().toString();
			String passwsord = mPassword.getText().toString();
			// Both fields must be non-empty. Credentials are saved before the request, and the
			// password is saved only when remember-me is checked: user "ann" with the box
			// unchecked saves ("ann", ""), so the next onResume fills the name but does not log
			// in.
			if (username.length() > 0 && passwsord.length() > 0) {

				DbStoreWrapper
						.storeMunduUserCredentials(username, (mRemMe
								.isChecked() ? passwsord : ""));

				d_msg = getString(R.string.pleasewaitlogin);
				showDialog(SHOWPROGRESS_ID);
				mRadioApi.loginMunduUser(username, passwsord);
			} else {

				d_msg = getString(R.string.emptyuserpass);
				showDialog(SHOWERROR_ID);
			}
		}

	};

	/**
	 * Event listener to sign up
	 */
	View.OnClickListener mSignupListener = new View.OnClickListener() {

		public void onClick(View v) {

			// Opens registration; the login screen stays open under it unless CLEAR_TOP removes
			// it.
			Intent intent = new Intent(MunduLogin.this, MunduRegister.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}

	};

	/**
	 * Creates the progress, error, forgot password and network dialogs
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		// Activity caches each dialog by id after its first creation. That is why callers use
		// removeDialog: the next showDialog then builds the dialog again with the current d_msg.
		// An unknown id returns null.
		AlertDialog dialog = null;
		switch (id) {

		case SHOWPROGRESS_ID:
			mProgress = new ProgressDialog(this);
			// d_msg is read only at creation, so callers set it before showDialog.
			mProgress.setMessage(d_msg);
			mProgress.setIndeterminate(true);
			mProgress.setCancelable(true);
			dialog = mProgress;
			break;

		case SHOWERROR_ID:
			dialog = new AlertDialog.Builder(this).setIcon(
					android.R.drawable.ic_dialog_alert).setTitle(
					getString(R.string.error)).setMessage(d_msg)
					.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {

									removeDialog(SHOWERROR_ID);
								}
							}).setNegativeButton(null,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();
			break;

		case SHOWFORGOT_ID:
			LayoutInflater factoryuserid = LayoutInflater.from(this);
			final View textEntryView = factoryuserid.inflate(R.layout.forgotpass,
					null);

			TextView infotext = (TextView) textEntryView
					.findViewById(R.id.textInfo);

			final EditText userid = (EditText) textEntryView
					.findViewById(R.id.userid_edit);

			infotext.setText(this.getString(R.string.userinfo));
			dialog = new AlertDialog.Builder(this).setIcon(
					R.drawable.mundulogo).setTitle(
					getString(R.string.forgotpassword)).setView(textEntryView)
					.setPositiveButton(getString(R.string.reset),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {

									String user = userid.getText().toString();
									// A blank or all-space user id shows a toast and closes the
									// dialog without any request.
									if (user != null && user.trim().length() > 0) {

										// The reply arrives through onResponse(String, String),
										// which removes this progress dialog and shows the text as
										// a toast.
										mRadioApi.getForgotPassword(user);
										removeDialog(SHOWFORGOT_ID);
										d_msg = getString(R.string.pleasewait);
										showDialog(SHOWPROGRESS_ID);
									} else {

										MakeToast(getString(R.string.pleaseenter));
										removeDialog(SHOWFORGOT_ID);
									}

								}
							}).setNegativeButton(
							getString(R.string.cancel),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {

									removeDialog(SHOWFORGOT_ID);
								}
							}).create();
			break;
			
		case NETWORK_DISCONNECTED:
			dialog = new AlertDialog.Builder(this).setIcon(
					android.R.drawable.ic_dialog_alert).setTitle(
					getString(R.string.alert)).setMessage(getString(R.string.errinternetdisconnect))
					.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {

									removeDialog(NETWORK_DISCONNECTED);
									
								}
							}).setNegativeButton(null,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();
			break;
			
		case NETWORK_SWITCHED:
			dialog = new AlertDialog.Builder(this).setIcon(
					android.R.drawable.ic_dialog_alert).setTitle(
					getString(R.string.alert)).setMessage(getString(R.string.connectionchange))
					.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {

									removeDialog(NETWORK_SWITCHED);
								}
							}).setNegativeButton(null,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();
			
			break;

		}
		return dialog;
	}

	/**
	 * Shows the error message when an Api call fails
	 */
	public void onError(String error) {

		final String error_msg = error;
		// Posting to mHandler, created on the UI thread in onCreate, runs the dialog work on that
		// thread whichever thread calls onError. The progress dialog is always removed; the error
		// is only shown while active, though d_msg is updated either way.
		mHandler.post(new Runnable() {

			public void run() {

				removeDialog(SHOWPROGRESS_ID);
				d_msg = error_msg;
				if(isActive)
				showDialog(SHOWERROR_ID);
			}
		});

	}

	/**
	 * Shows the response text after forgot password
	 */
	public void onResponse(final String resp, final String headers) {

		mHandler.post(new Runnable() {

			public void run() {

				removeDialog(SHOWPROGRESS_ID);
				// Keeps the text after the last '|', trimmed. Without a '|', lastIndexOf gives -1
				// and the whole string is kept. For example, "X|Invalid parameter length" becomes
				// "Invalid parameter length", which is then replaced by the localised
				// minimum-length message.
				String d_Msg = resp.substring(resp.lastIndexOf('|') + 1,
						resp.length()).trim();
				if (d_Msg.contains("Invalid parameter length"))
					d_Msg = getString(R.string.minlength);
				MakeToast(d_Msg);

			}
		});
	}

	/**
	 * Handles the login result and the list of the user's stations
	 */
	public void onResponse(final ArrayList<HashMap<String, String>> resp,
			final String headers) {

		mHandler.post(new Runnable() {

			public void run() {
				// Logs the key set of every map at error level.
				for(int i=0;i<resp.size();i++){
					Log.e("Keys",""+resp.get(i).keySet().toString());
				}
				// The first map decides the case. A "login" key is a login result, and a "sylaza"
				// key finishes the screen. Anything else, including an empty list, is taken as the
				// station list.
				if(resp.size()>0 && resp.get(0).get("login")!=null ){
					String result = resp.get(0).get("login");
					if(result!=null){
						// On a "Success" substring the progress dialog stays open while the
						// stations are requested with the new headers; their list comes back
						// through this same method.
						if(result.contains("Success")){
							mHeader=headers;
							// Both lists are emptied so that a new login does not keep the
							// previous user's stations.
							mFavArray.clear();
							mFavoritesItemArray.clear();
							mRadioApi.getAllUserStations(mHeader);
							loginAttemptCount++;
							
						}else{
							removeDialog(SHOWPROGRESS_ID);
							d_msg="Login Failed";
							if(isActive)
								showDialog(SHOWERROR_ID);
							 
						}
					}else{
						removeDialog(SHOWPROGRESS_ID);
						d_msg="Login Failed";
						if(isActive)
						showDialog(SHOWERROR_ID);
					}
					
				}else if(resp.size()>0 && resp.get(0).get("sylaza")!=null ){
					removeDialog(SHOWPROGRESS_ID);
					finish();
				}else{
					// An empty response reaches here too: mFavArray ends up empty, nothing is
					// appended, and the activity still finishes.
					removeDialog(SHOWPROGRESS_ID);
					mFavArray.clear();
					Iterator<HashMap<String, String>> iterate = resp.listIterator();
					while (iterate.hasNext()) {
						
						mFavArray.add(iterate.next().get("stationid"));
					}
					mFavoritesItemArray.addAll(resp);
					finish();
				}
				
				
			}

		});

	}

	/** Displays a long Toast with the given text */
	private void MakeToast(String pText) {

		// Called from dialog listeners and posted Runnables, so it always runs on the UI thread.
		Toast.makeText(this, pText, Toast.LENGTH_LONG).show();
	}
}
