/*
 * Lets a new user sign up by entering a username, a password twice, an email address and a
 * country, checking these locally and then calling RadioApi.registerMunduUser while an
 * indeterminate progress dialog is shown. The result comes back through the IRadioApi callbacks,
 * which post to mHandler and show an error or success dialog whose text is taken from the shared
 * d_Msg field. A handler registered with the HomeScreen network listener raises alerts when the
 * connection drops or changes type. isActive is true only between onResume and onPause, and every
 * dialog is shown only while it is set.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.sylaza.R;
import com.sylaza.api.RadioApi;
import com.sylaza.dbstore.DbStoreWrapper;
import com.sylaza.interfaces.IRadioApi;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Allows new Mundu users to register with an email address and password.
 */
public class MunduRegister extends Activity implements IRadioApi{
	/**
	 * Options menu item ids; both items open another screen with FLAG_ACTIVITY_CLEAR_TOP.
	 */
	private static final int DISCOVER_ID = Menu.FIRST;
	private static final int SETTINGS_ID = Menu.FIRST + 1;
	private RadioApi mRadioApi;
	private EditText mUsername,mPassword,mConfPassword,mEmail;
	private Spinner mCountryList;
	/**
	 * Text for the error and success dialogs. onCreateDialog reads it only when it builds a
	 * dialog, so it must be set before showDialog is called.
	 */
	private String d_Msg;
	private Button mSignUp;
	/**
	 * Dialog ids passed to showDialog and onCreateDialog. They must not clash with
	 * NETWORK_DISCONNECTED and NETWORK_SWITCHED below, which are also used as dialog ids.
	 */
	private static final int SHOWPROGRESS_ID = 0;
	private static final int SHOWERROR_ID = 1;
	private static final int SHOWSUCCESS_ID = 2;
	Handler mHandler;
	
	private ProgressDialog mProgress;
	
    /**
     * Generic Network listener and alerts - start
     */
    private Handler mNetworkHandler;
    /**
     * Message code the network listener sends to mNetworkHandler. The two values that follow are
     * dialog ids, not message codes.
     */
    private final int NETWORK_STATUS_CHANGED = 30;
    private final int NETWORK_DISCONNECTED = 10;
    private final int NETWORK_SWITCHED = 11;
    private boolean isActive = false;
    /**
     * Set by onResume when it restarts the app, and read and cleared in onDestroy.
     */
    private boolean FinishAll = false;
    /**
     * Generic Network listener and alerts - end
     */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.munduregister);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,R.drawable.icon);
		mCountryList = (Spinner) findViewById(R.id.Spinner01);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this,
				R.array.countrylist,
				android.R.layout.simple_spinner_item );
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mCountryList.setAdapter(adapter);
		
		mUsername = (EditText) findViewById(R.id.EditText01);
		mPassword = (EditText) findViewById(R.id.EditText02);
		mConfPassword = (EditText) findViewById(R.id.EditText03);
		mEmail = (EditText) findViewById(R.id.EditText04);
		
		mSignUp = (Button) findViewById(R.id.Button01);
		mSignUp.setOnClickListener(mSignUpListener);
		
		// The same activity is passed for both arguments; its onError and onResponse methods below
		// receive the registration result.
		mRadioApi = new RadioApi(this,this);
		// Created in onCreate on the UI thread, so the runnables posted by the API callbacks run
		// there and can safely touch views and dialogs.
		mHandler = new Handler();
		
		/**
		 * Generic Network listener and alerts - start
		 */
		mNetworkHandler = new Handler() {
			// Holds the last seen network type and its state. It is cleared and refilled on every
			// change, so it keeps at most one entry.
			HashMap<String, String> mStatus = HomeScreen.getNetworkStatus();
			@Override
			public void handleMessage(Message msg) 
			{
				switch(msg.what) 
				{
					case NETWORK_STATUS_CHANGED:
						NetworkInfo info = HomeScreen.getNetworkListener().getNetworkInfo();
						String Key = info.getTypeName();
						String Value = info.getState().toString();
						// Example: the map holds WIFI=CONNECTED. A new WIFI=DISCONNECTED event
						// shows the disconnect alert, while MOBILE=CONNECTED shows the switched
						// alert because the key differs. On the first event the map is empty, so
						// nothing is shown and the state is only recorded.
						if(mStatus.size()>0)
						{
							if (mStatus.containsKey(Key))
							{
								if(mStatus.get(Key).equals("CONNECTED") && (Value.equals("DISCONNECTED")))
								{
									if(isActive)
										showDialog(NETWORK_DISCONNECTED);
								}
							}
							else
							{
								if(Value.equals("CONNECTED"))
								{
									if(isActive)
										showDialog(NETWORK_SWITCHED);
								}
							}
						}
						mStatus.clear();
						mStatus.put(Key,Value);							 
					break;
				}
				super.handleMessage(msg);
			}
		};
		//register network listener
		HomeScreen.getNetworkListener().registerHandler(mNetworkHandler, NETWORK_STATUS_CHANGED);
	}
	/**
	 * Restarts the app from the splash screen when this activity was finished to reset the whole app.
	 */
	protected void onDestroy(){
		if(FinishAll)
		{
			FinishAll = false;
			Intent intent = new Intent(this,SplashScreen.class);
			startActivity(intent);
		}
		super.onDestroy();
	}
	
	/**
	 * If this activity is killed in between due to system resource crunch then it will kill the entire app as it depends upon variables initialized in HomeScreen.
	 * So kill the current activity and bring up home screen activity in such a case.
	 */
	protected void onResume(){
		if(DbStoreWrapper.mContext == null){
			//kill all 
			HomeScreen.FinishAll = true;
			Intent intent = new Intent(this,HomeScreen.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			FinishAll = true;
			this.finish();
		}
		
		/**
		 * Generic Network listener and alerts - start
		 */
		isActive = true;
		//register network listener
		HomeScreen.getNetworkListener().registerHandler(mNetworkHandler, NETWORK_STATUS_CHANGED);
		/**
		 * Generic Network listener and alerts - end
		 */
		super.onResume();
	}

	protected void onPause(){
		/**
		 * Generic Network listener and alerts - start
		 */
		isActive = false;
		//force remove SHOWPROGRESS_ID dialog
		removeDialog(SHOWPROGRESS_ID);
		//unregister network listener
		HomeScreen.getNetworkListener().unregisterHandler(mNetworkHandler);
		/**
		 * Generic Network listener and alerts - end
		 */
		super.onPause();
	}
	public boolean onCreateOptionsMenu(Menu menu){
		super.onCreateOptionsMenu(menu);
		try{
			menu.add(0, DISCOVER_ID, 0, R.string.discover).setIcon(android.R.drawable.ic_menu_search);
			menu.add(0, SETTINGS_ID, 0, R.string.settings).setIcon(android.R.drawable.ic_menu_manage);
		}catch(Exception e){
		}
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item){
	    boolean result = true;
	    
	    //first remove this dialog
	    removeDialog(SHOWPROGRESS_ID);
	    
	    try{
	    	switch (item.getItemId()) {
	    	case DISCOVER_ID:
	    			Intent i = new Intent(this,SearchScreen.class);
	    			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    			startActivity(i);
	    			return result;
	    	case SETTINGS_ID:
					i = new Intent(this,SettingsScreen.class);
	    			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
	    			return result;
	    		default:
	    			break;
		    }
	    }catch(Exception e){
	    	// Any exception while starting the target screen reports the item as unhandled.
	    	return false;
	    }
	    result = super.onOptionsItemSelected(item);
	    return result;
		
	}
	
	/**
	 * Android caches each dialog after it is first built, so d_Msg is only read on the first
	 * showDialog for an id. Every path that closes the error and success dialogs calls
	 * removeDialog, so the next show rebuilds them with the current message.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id){
		case SHOWPROGRESS_ID: {
			mProgress = new ProgressDialog(this);
			mProgress.setMessage(getString(R.string.pleasewaitsignup));
			mProgress.setIndeterminate(true);
			// Cancelling only closes the dialog; the registration request is not stopped, and its
			// result is still handled.
			mProgress.setCancelable(true);
			dialog = mProgress;
		}
		break;
		case SHOWERROR_ID:{
			dialog = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(getString(R.string.error))
			.setMessage(d_Msg)
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					removeDialog(SHOWERROR_ID);
				}
			})
			.setNegativeButton(null, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			// Back cancels the dialog without OK; it is removed then too.
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					removeDialog(SHOWERROR_ID);
				}
			})
			.create();
		}
		break;
		case SHOWSUCCESS_ID:{
			dialog = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(getString(R.string.success))
			.setMessage(d_Msg)
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					removeDialog(SHOWSUCCESS_ID);
					// After a successful registration, OK also closes this screen.
					finish();
				}
			})
			.setNegativeButton(null, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.create();
		}
		break;
		case NETWORK_DISCONNECTED: {
			dialog = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(getString(R.string.alert))
			.setMessage(getString(R.string.errinternetdisconnect))
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					removeDialog(NETWORK_DISCONNECTED);
				}
			})
			.setNegativeButton(null, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.create();
		}break;
		case NETWORK_SWITCHED: {
			dialog = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(getString(R.string.alert))
			.setMessage(getString(R.string.connectionchange))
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
		}break;
		}
		return dialog;
	}
	
	View.OnClickListener mSignUpListener = new View.OnClickListener() {
		public void onClick(View v) {
			String mUname,mPass,mConfPass,mEmailAdd,mCountry;
			mUname = mUsername.getText().toString();
			mPass = mPassword.getText().toString();
			mConfPass = mConfPassword.getText().toString();
			mEmailAdd = mEmail.getText().toString();
			
			// The country value is the displayed string at the selected position of the same array
			// that feeds the spinner. It is compared with the placeholder string regcountry below.
			String[] country_codes = getResources().getStringArray(R.array.countrylist);
			mCountry = country_codes[mCountryList.getSelectedItemPosition()];
			
			//validations
			boolean fail = true;
			// Checks run in order and only the first failure sets d_Msg. For example, an empty
			// username together with mismatched passwords reports only the empty-username message.
			if(mUname.length() <= 0 ){
				d_Msg = getString(R.string.emptyusername);
			}else if(mPass.length() <= 0 || mConfPass.length() <= 0){
				d_Msg = getString(R.string.emptypassword);
			}else if (mPass.compareTo(mConfPass) != 0){
				d_Msg = getString(R.string.passwordmismatch);
			}else if(mEmailAdd.length() <= 0 ){
				d_Msg = getString(R.string.emptyemail);
			}else if(mCountry.equals(getString(R.string.regcountry))){
				d_Msg = getString(R.string.emptycountry);
			}else{
				fail = false;
				showDialog(SHOWPROGRESS_ID);
				mRadioApi.registerMunduUser(mUname, mPass, mEmailAdd, mCountry);
			}
			if(fail){ //access dialogs only in visible state 
				if(isActive)
					showDialog(SHOWERROR_ID);
			}
		}
	};
	
	public void onError(final String error) {
		mHandler.post(new Runnable() {
			public void run() {
				removeDialog(SHOWPROGRESS_ID);
				d_Msg = error;
				if(isActive)
					showDialog(SHOWERROR_ID);			
				}
		});
	}
	public void onResponse(final String resp, String headers) {
		mHandler.post(new Runnable() {
			public void run() {
				removeDialog(SHOWPROGRESS_ID);
				// The message is the text after the last '|', trimmed. For example, "1|Success|
				// Done " gives "Done". With no '|', lastIndexOf returns -1 and the whole response
				// is used.
				d_Msg = resp.substring(resp.lastIndexOf('|')+1, resp.length()).trim();
				// Success is judged by a case-sensitive search of the whole raw response, not just
				// the part kept in d_Msg.
				if(resp.contains("Success")){
					//store
					DbStoreWrapper.storeMunduUserCredentials(mUsername.getText().toString(), "");
					if(isActive)
						showDialog(SHOWSUCCESS_ID);
				}else{
					if(isActive)
						showDialog(SHOWERROR_ID);
				}
			}
		});
	}
	/**
	 * This screen ignores the list form of the response; only the string form drives the dialogs.
	 */
	public void onResponse(final ArrayList<HashMap<String,String>> resp, String headers){}
}
