/*
 * Shows the splash layout, posts a status bar notification and opens the database, then after 2000
 * ms moves on to HomeScreen; if that launch throws, it shows a network error, cancels the
 * notification, closes the database and finishes. The activity can also build a progress dialog, a
 * license activation dialog and an upgrade dialog by id. The activation dialog passes the typed
 * key to mLicensing and either continues to HomeScreen or shows the failure text. The typed key
 * survives recreation: it is saved under IDKEY and restored into mKey, which refills the field.
 * The cancel and back paths cancel notification id R.string.app_name and close the database before
 * finishing.
 */
package com.sylaza.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.sylaza.R;
import com.sylaza.dbstore.DbStoreWrapper;
import com.sylaza.licensing.MunduLicense;
import com.sylaza.utility.Use;

/**
 * Class to handle the SplashScreen view for the application
 * 
 */
public class SplashScreen extends Activity {
	/**
	 * Dialog ids matched in onCreateDialog.
	 */
	private static final int SHOWPROGRESS_ID = 0;
	private static final int SHOWACTIVATE_ID = 1;
	private static final int UPGRADEAVAILABLE_ID = 2;
	
	/**
	 * Licensing object whose activateLicense, getText and upgradeURL drive the activation and
	 * upgrade dialogs.
	 */
	private MunduLicense mLicensing;
	/**
	 * Key field of the activation dialog; null until that dialog is first built, which
	 * onSaveInstanceState checks.
	 */
	private EditText licenseEdit;
	/**
	 * Progress message prefix; "..." is appended, so an empty value shows just "...".
	 */
	private static String d_msg = "";
	/**
	 * Key text restored from saved state and used to prefill the activation field.
	 */
	private String mKey = null;	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);

        // requestWindowFeature must be called before setContentView, and
        // setFeatureDrawableResource after it.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.splashscreen);
        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);
		Use.NotifyStatusBar(SplashScreen.this, getString(R.string.app_name), getString(R.string.app_name), "");
		try {
			// A database init failure is ignored, so the splash still continues to the delayed
			// launch.
			DbStoreWrapper.initDB(this);
		} catch (Exception e1) {}

        /* Wait for an interval of 2 seconds and
         * move to the home screen if nothing happens
         */
        Handler handler = new Handler();
        // The Handler is created on the UI thread, so the launch runs there 2000 ms later.
        handler.postDelayed(new Runnable() {
    	 public void run() {
    		try {
    		  /*start the home screen*/
  			Intent intent = new Intent(SplashScreen.this, HomeScreen.class);
  			startActivity(intent);
  			SplashScreen.this.finish();
  			
        	} catch (Exception e) {
  			// Launch failure ends the app: error toast, notification cancelled, database closed,
  			// activity finished.
  			SplashScreen.this.removeDialog(SHOWPROGRESS_ID);
          
        	Toast.makeText(SplashScreen.this, getString(R.string.nwerror), Toast.LENGTH_LONG).show();
            //clear the status bar notification
  			NotificationManager mNotificationMgr =
  		    (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);	
  			mNotificationMgr.cancel(R.string.app_name);
  			
  			//close the database
  			DbStoreWrapper.close();
  			SplashScreen.this.finish();
        	}
    	 }
        }, 2000);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	try {
	    	// A missing IDKEY or any exception here leaves mKey null, so the field is not
	    	// prefilled.
	    	mKey = savedInstanceState.getString("IDKEY");
    	} catch (Exception e) {
    		mKey = null;
    	}
    	super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
		// The key is saved only after the activation dialog has been built; null text is saved as
		// an empty string.
		if (licenseEdit != null) {
			Editable keyEditable = licenseEdit.getText();
			String keyText = null;
			if (keyEditable != null) {
				keyText = keyEditable.toString();
			}
			if (keyText != null) {
				outState.putString("IDKEY", keyText);
			} else { 
				outState.putString("IDKEY", "");
			}
		}
		super.onSaveInstanceState(outState);

    }

    @Override
    protected Dialog onCreateDialog(int id) {
    	
    	switch (id) {
		  case SHOWPROGRESS_ID: {    
	   		 ProgressDialog pdialog = (new ProgressDialog(this));
	   		 pdialog.setMessage(d_msg + "...");
	   		 pdialog.setIndeterminate(true);
	   		 // Indeterminate and cancelable, so back can dismiss it.
	   		 pdialog.setCancelable(true);
	   		 return pdialog;
		  }
		  case SHOWACTIVATE_ID: {    
			    
				LayoutInflater factory = LayoutInflater.from(this);
				
				View textEntryView =
					factory.inflate(R.layout.activation, null);
	
				licenseEdit = (EditText)textEntryView.findViewById(R.id.licence_edit);
				licenseEdit.setHint(getString(R.string.EnterKey));
				licenseEdit.setSingleLine(true);
				// Refills the field after recreation with the key saved under IDKEY.
				if (mKey != null) {
					licenseEdit.setText(mKey);
				}
				Button bactivate = (Button)textEntryView.findViewById(R.id.bactivate);
				Button bcancel = (Button)textEntryView.findViewById(R.id.bcancel);
				
				bactivate.setOnClickListener(new View.OnClickListener() {
			        public void onClick(View v) {
				        // Keys shorter than 16 characters are rejected without calling the
				        // licensing object; a 15-character key re-shows the dialog with the
				        // minsixteen toast.
				        if (licenseEdit.getText().length() >= 16) {
				              try {
	  	  					  	  // On success the dialog is removed and HomeScreen opens; on
	  	  					  	  // failure the licensing object's own message is shown if
	  	  					  	  // non-empty, otherwise the generic activatefail text.
	  	  					  	  if (mLicensing.activateLicense(licenseEdit.getText().toString())) {
	  	  						  removeDialog(SHOWACTIVATE_ID);
			  	  				  Toast.makeText(SplashScreen.this, 
			  	  						  		getString(R.string.activatesuceess), 
			  	  						  		Toast.LENGTH_LONG).show();
	
			  	  				  /*start the home screen*/
			  	  				  Intent intent = new Intent(SplashScreen.this, HomeScreen.class);
			  	  				  startActivity(intent);
			  	  				  SplashScreen.this.finish();
	  	  					  	  } else {
	  	  					  		  	if (mLicensing.getText().length() > 0) {
									    Toast.makeText(SplashScreen.this, 
									           		mLicensing.getText(), 
									           		Toast.LENGTH_LONG).show();
	  	  					  		  	} else {
									    Toast.makeText(SplashScreen.this, 
									           		getString(R.string.activatefail), 
									           		Toast.LENGTH_LONG).show();	  	  					  		
	  	  					  		  	}
	  	  					  	  }
				              } catch (Exception e) {
				              	// An exception is only printed; the dialog stays open for another
				              	// try.
				              	e.printStackTrace();
				              }
			            } else {
			            	showDialog(SHOWACTIVATE_ID);
							Toast.makeText(SplashScreen.this, 
		                    		getString(R.string.minsixteen), 
		                    		Toast.LENGTH_LONG).show();
			            }
			        }
				});
				
				bcancel.setOnClickListener(new View.OnClickListener() {
			        public void onClick(View v) {
		        	  // Cancel closes the app the same way as the back key below.
		        	  removeDialog(SHOWPROGRESS_ID);
			            //clear the status bar notification
			  			NotificationManager mNotificationMgr =
			  		    (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);	
			  			mNotificationMgr.cancel(R.string.app_name);
			  			
			  			//close the database
			  			DbStoreWrapper.close();
			  			SplashScreen.this.finish();
			        }
				});
	       		
				// The builder's buttons have null labels so they are hidden; the layout's own
				// bactivate and bcancel buttons do the work.
				return new AlertDialog.Builder(SplashScreen.this)
		            .setTitle(getString(R.string.expired))
		            .setView(textEntryView)
		            .setPositiveButton(null, 
		  	              new DialogInterface.OnClickListener() {
		  	                public void onClick(DialogInterface dialog, int whichButton) {
		  	                  // do nothing
		  	            }		
		             }).setNegativeButton(null, new DialogInterface.OnClickListener() {
		          	    public void onClick(DialogInterface dialog, int whichButton) {
		  	              // Do nothing      	  
		  	            }
		             })
		             .setOnKeyListener(new DialogInterface.OnKeyListener() {
			            // Back cancels the notification, closes the database and finishes;
			            // returning false lets the dialog's default key handling run as well.
			            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			            	switch (event.getKeyCode()) {
			                 case KeyEvent.KEYCODE_BACK:
			                   {
					        	  removeDialog(SHOWPROGRESS_ID);
					        	    
					            //clear the status bar notification
					  			NotificationManager mNotificationMgr =
					  		    (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);	
					  			mNotificationMgr.cancel(R.string.app_name);
					  			
					  			//close the database
					  			DbStoreWrapper.close();
					  			SplashScreen.this.finish();
			                   }
			              }
			            	
		            		return false;
			            }
		            })
		          .create();
       
		  }
		  
		  case UPGRADEAVAILABLE_ID: {  
		        		WebView wv = new WebView(this);
		        		wv.setBackgroundColor(Color.argb(225, 66, 66, 66));
						// The upgrade link uses upgradeURL as both its target and its text.
						String summary = "<html><a href=\"" + 
										mLicensing.upgradeURL +
										"\" >" +
										mLicensing.upgradeURL +
										"</a></html>";
						
						wv.loadData(summary, "text/html", "utf-8");        				
						
		        		return new AlertDialog.Builder(SplashScreen.this)
					       .setIcon(android.R.drawable.ic_dialog_info)
					       .setTitle(getString(R.string.upgradeavailable))
					       .setView(wv)
					       .setPositiveButton(getString(R.string.upgrade), 
					        new DialogInterface.OnClickListener() {
					           // Upgrade opens the URL with ACTION_VIEW and finishes without
					           // continuing to HomeScreen.
					           public void onClick(DialogInterface dialog, int whichButton) {
									  removeDialog(UPGRADEAVAILABLE_ID);
									  Uri uri = Uri.parse(mLicensing.upgradeURL);
									  Intent it =  new Intent(Intent.ACTION_VIEW,uri);
									  startActivity(it);
						              SplashScreen.this.finish();
					           }        		
					         })
					       .setNegativeButton(R.string.cancel, 
					         new DialogInterface.OnClickListener() {
					           // Cancel skips the upgrade and continues to HomeScreen.
					           public void onClick(DialogInterface dialog, int whichButton) {
									  removeDialog(UPGRADEAVAILABLE_ID);
									  
							            /*start the home screen*/
							  			Intent intent = new Intent(SplashScreen.this, HomeScreen.class);
							  			startActivity(intent);
							  			SplashScreen.this.finish();
					           }        		
					         }).create();
		        		
		  }
		  
		  
    	}
    	
		// Ids not matched above fall through to the base implementation.
		return super.onCreateDialog(id);
	}


}
