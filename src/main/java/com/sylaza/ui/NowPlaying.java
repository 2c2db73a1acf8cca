/*
 * Shows the radio station and track being streamed, toggles play and pause, and offers favourites,
 * lyrics, artist information, Last.fm scrobbling and Twitter posting from the options menu.
 * Station details are handed in through the static setStationParams before the activity opens, and
 * onCreate then either starts streaming or, after a rotation while paused, only restores the
 * screen. Player callbacks, RadioApi answers and Last.fm results arrive on other threads and are
 * forwarded to updateHandler, which makes the view changes; many of these forwards check
 * mDestroyed first. Much of the state is static so that it survives the activity being rebuilt,
 * and setStationParams and cleanUp reset it for a new station.
 */
package com.sylaza.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.sylaza.R;
import com.sylaza.api.RadioApi;
import com.sylaza.dbstore.DbStoreWrapper;
import com.sylaza.interfaces.IMediaPlayerObserver;
import com.sylaza.interfaces.IRadioApi;
import com.sylaza.interfaces.IScrobbler;
import com.sylaza.lastfm.LfmWebServices;
import com.sylaza.media.MediaPlayerWrapper;
import com.sylaza.media.MediaStreamer;
import com.sylaza.media.MediaStreamer.TPlayerState;
import com.sylaza.twitter.Twitter;
import com.sylaza.utility.GlobalDefines;
import com.sylaza.utility.RadioApiDefinitions;
import com.sylaza.utility.Use;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Acts as listener for its own RadioApi and LfmWebServices instances and as observer of the player
 * started in playMadiaplayer, so their results all come back through the callbacks further down.
 */
public class NowPlaying extends Activity implements IRadioApi, IMediaPlayerObserver, IScrobbler
{
	private String mLabel;
	/**
	 * Featured-or-added flag of the current station, recorded by setStationParams; its ordinal is
	 * what gets stored with the now-playing info.
	 */
	private static RadioApiDefinitions.ADD_OR_FAV mFeatured;
	private RadioApi mRadApi;
	/**
	 * Second RadioApi used only for artist information and picture requests, so getArtistPic on it
	 * is not mixed up with favourite and lyric calls made on mRadApi.
	 */
	private RadioApi mRadioApiArtPic;
	private ImageView mfavorite;
	private ImageView mdivider;
	private ImageView mArtistPic;
	private TextView mArtistName;
	private TextView mStationNmae;
	/**
	 * Path of the downloaded artist picture: null after cleanUp or a station change, empty while a
	 * new track's lookup is pending, and the file's absolute path once an "image" response
	 * arrives; onStart starts a lookup only when it is empty and mArtPic is null.
	 */
	public  static String mImagelink;
	/**
	 * File shown as artwork; currentPlayingTrack compares it by identity with the value it saw at
	 * entry to tell whether a newer picture arrived meanwhile.
	 */
	public File mArtPic;
	/**
	 * The station fields are static so they survive the activity being recreated; a null mUrl
	 * means no station was chosen and the play paths skip streaming.
	 */
	private static String mStationName;
    private static String mUrl;
    private static String mBitrate;
	private Handler mNetworkHandler;
	/**
	 * Text for the SHOWERROR_MSG dialog, set by MediaPlayerError just before that dialog is
	 * requested.
	 */
	private static String d_msg;
	/**
	 * Shape of the display when onCreate last ran: 0 for a newly chosen station, 1 when wider than
	 * high, 2 otherwise; onCreate compares it with the current shape to tell a rotation from a
	 * fresh start.
	 */
	private static int mPreviousOrientation = 0;
	/**
	 * Set to "CanTweet" after a successful Twitter login response.
	 */
	public static String mLoginController ="";
	/**
	 * Login id returned by exchanging the OAuth verifier; shown in the tweet dialog and cleared by
	 * cleanUpTweetDetails.
	 */
	private static String mTwitterLoginId = null;
	private View textEntryView;
	private EditText LastfmUserId;
	private EditText LastfmPassWord;
	private CheckBox LastfmCheckbox;
	/**
	 * Shared Last.fm client, built lazily by the scrobble and love menu items and set back to null
	 * by the logout dialog.
	 */
	public static LfmWebServices mLastfm = null;
	/**
	 * Love and scrobble flags mark a request that waits for the Last.fm login dialog; they are
	 * dropped when the user is offline or leaves the fields empty.
	 */
	public static boolean mLoveRequested = false;
	public static  boolean mScrobbleRequested =false;
	/**
	 * True while the user was sent to the login screen to favourite this station; onStart then
	 * completes the add and resets it.
	 */
	private boolean mFavoriteAttempt = false;
	/**
	 * Lifecycle stage last entered; onStop reads it to know that onPause came right before.
	 */
	private static GlobalDefines.NOWPLAYING_STATE mNowplayingState;
	private static String mLastfmUserId;
	private static String mLastfmPassWord;

	/**
	 * Map of the latest artist information response, holding the name and biography passed to the
	 * artist screen.
	 */
	private static HashMap<String, String> mArtistinfo;
	private TextView leftText;
	private TextView rightText;
	/**
	 * True when the current station is a favourite; the favourite drawables shown with the "off"
	 * look when true and the "on" look when false.
	 */
	private boolean mFavControl = false;


	// Dialogues
	
	private static final int SHOW_DIALOGWAIT = 33;
	/**
	 * Dialog ids for showDialog and onCreateDialog; UPDATE_ALERT and SHOWERROR_MSG below are also
	 * used as dialog ids with the same numbers.
	 */
	private static final int SHOW_CONNECTIONALERT = 29;
	private static final int SHOW_LOGIN = 28;
	private static final int SHOW_LASTFMLOGIN = 31;
	private static final int STATIONINFO_ID = 30;
	private static final int SHOW_NOWPLAYINGTWIT = 32;
	private static final int VOLUME_ID = 34;
	private static final int SHOWLASTFM_LOGOUT = 35;
	/**
	 * NETWORK_STATUS_CHANGED is a message code for mNetworkHandler, not a dialog id, so sharing
	 * the value 30 with STATIONINFO_ID does not mix the two; NETWORK_DISCONNECTED and
	 * NETWORK_SWITCHED are dialog ids.
	 */
	private final int NETWORK_STATUS_CHANGED = 30;
	private final int NETWORK_DISCONNECTED = 10;
	private final int NETWORK_SWITCHED = 11;

	
	// Handler messages
	private static final int UPDATE_FAVORITES  = 21;
	/**
	 * Message codes for updateHandler; UPDATE_ALERT and SHOWERROR_MSG each lead to the dialog with
	 * the same id.
	 */
	private static final int UPDATE_ALERT = 22;
	private static final int UPDATE_ARTISTPIC = 23;
	private static final int SHOWERROR_MSG = 27;

	// Dialogue menu Options
	private static final int MEMUITEM_HOME = Menu.FIRST;
	/**
	 * With MEMUITEM_HOME equal to Menu.FIRST, which is 1, the nine items use the ids 1 through 9.
	 */
	private static final int MEMUITEM_TWITTER = 2;
	private static final int MEMUITEM_STATIONINFO = 3;
	private static final int MEMUITEM_LYRICS = 4;
	private static final int MEMUITEM_ARTISTINFO = 5;
	private static final int MEMUITEM_FAVORITES = 6;
	private static final int MEMUITEM_SCROBBLE = 7;
	private static final int MEMUITEM_LOVESONG = 8;
	private static final int MEMUITEM_EXIT = 9;
	
	/**
	 * Lyrics and artist details cached from the latest responses and handed to the lyrics and
	 * artist screens; cleanUp resets them to null for a new station.
	 */
	private static String mLyricArtist;
	private static String mLyricTrack;
	private static String mLyricInfo;
	
	private static String mArtistInfoName;
	private static String mArtistInfoBio;
	/**
	 * When set, onDestroy starts SplashScreen after this activity is torn down.
	 */
	private boolean FinishAll = false;
	
	boolean mPauseToggle = false;
	/**
	 * One ProgressDialog reused for every SHOW_DIALOGWAIT; a non-null value means the wait dialog
	 * was built at least once.
	 */
	private ProgressDialog dialog;
	/**
	 * Menu items kept so their titles can be switched between enable/disable and Twitter/Tweet
	 * without rebuilding the menu.
	 */
	private MenuItem mTwitmenu;
	private MenuItem mScrobblemenu;
 
	/**
	 * Set in onDestroy; callbacks from other threads check it before touching dialogs or views.
	 */
	private boolean mDestroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	// The stage is recorded before anything else so onStop and other code always see where the
    	// activity is in its lifecycle.
    	mNowplayingState = GlobalDefines.NOWPLAYING_STATE.ON_CREATE;
    	
        super.onCreate(savedInstanceState);
        
        // The custom title feature must be requested before setContentView, and its layout can
        // only be set after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        mLabel = getString(R.string.nowplaying);
        setContentView(R.layout.nowplaying);        
        
     	
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.nowplayingtitle);
                			       

       /*----------------start Now playing header------------------------------------*/
       
        leftText = (TextView) findViewById(R.id.lefttext);
        leftText.setTextAppearance(this,
                android.R.style.TextAppearance_WindowTitle);
        leftText.setText(mLabel);


        rightText =  (TextView) findViewById(R.id.righttext);
        rightText.setTextAppearance(this,
                android.R.style.TextAppearance_WindowTitle);
        rightText.setText("");
        
  
 /*---------------------------end header----------------------------------*/
	
          
        mRadApi = new RadioApi(this,this);
        mRadioApiArtPic = new RadioApi(this,this);
        mArtistinfo = new HashMap<String, String>();

        mfavorite = (ImageView) findViewById(R.id.FavoritePic);
        mdivider = (ImageView) findViewById(R.id.divider);
        
        mArtistPic = (ImageView) findViewById(R.id.Artistpic);
        mArtistName =(TextView)findViewById(R.id.ArtistName);
        // Long artist and station names fade at the edges instead of being cut, over 55 and 50
        // pixels.
        mArtistName.setHorizontalFadingEdgeEnabled(true);
        mArtistName.setFadingEdgeLength(55);
        mStationNmae =(TextView) findViewById(R.id.ChannelName);
        mStationNmae.setHorizontalFadingEdgeEnabled(true);
        mStationNmae.setFadingEdgeLength(50);

        // Default look: the logo as artwork and the star drawables in the not-a-favourite state
        // until onStart checks the station.
        mArtistPic.setImageResource(R.drawable.nowplayinglogo);
        mdivider.setBackgroundResource(R.drawable.divideron);
        mfavorite.setBackgroundResource(R.drawable.favouriteon);

    // A song already reported by the player is shown at once, so a recreated screen does not start
    // blank.
    if 	(MediaPlayerWrapper.getCurrentSong()!= null)
    {
    	mArtistName.setText(MediaPlayerWrapper.getCurrentSong());
    }
	
   LinearLayout mParent = (LinearLayout)findViewById(R.id.nowplaying3);
   // A tap anywhere on this layout toggles playback; a long press opens the volume bar instead.
   mParent.setOnClickListener(mPauseClickListener);	
	
	

   mfavorite.setOnClickListener(new View.OnClickListener() 
	{
       public void onClick(View view) 
       {
    	    // Only a logged-in user with no login pending can change favourites; otherwise the
    	    // login screen opens and onStart finishes the add when the user returns.
    	    if (MunduLogin.getHeader().length() > 0 && mFavoriteAttempt == false) 
			{
				if (MediaPlayerWrapper.getCurrentStationId() != null) 
				{
					// The star toggles: a station not in the favourite id list is added, one
					// already in it is removed, with the wait dialog until onResponse answers.
					if (!MunduLogin.mFavArray.contains(MediaPlayerWrapper.getCurrentStationId())) 
					{
						showDialog(SHOW_DIALOGWAIT);
						mRadApi.addToFavorites(MediaPlayerWrapper.getCurrentStationId(),MunduLogin.getHeader());

					} 
					else 
					{
						showDialog(SHOW_DIALOGWAIT);
						mRadApi.deleteUserStation(MediaPlayerWrapper.getCurrentStationId(), MunduLogin.getHeader());
					}
				}
			}
			else 
			{
				// Recorded before opening the login screen so onStart knows to add the station
				// after a successful login.
				mFavoriteAttempt = true;
				Intent intent = new Intent(NowPlaying.this, MunduLogin.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
       }
   });


        
        

  // When the player is not playing, the screen decides between starting playback and only
  // restoring the paused view.
  if  (MediaPlayerWrapper.getPlayersCurrentState() != TPlayerState.EPlaying) 
  { 
      if (mStationName != null) 
      {
          mStationNmae.setText(mStationName);
      }    
  // A non-zero previous shape means the activity ran before for this station; zero means
  // setStationParams just chose it and playback starts straight away.
  if (mPreviousOrientation != 0) 
  {
  int currentorientation;
  // 1 = wider than high, 2 = otherwise
  if (this.getWindowManager().getDefaultDisplay().getWidth() >this.getWindowManager().getDefaultDisplay().getHeight())  
{
	currentorientation = 1;
}
else 
{
	currentorientation = 2;
}
	// Same shape as before means no rotation happened, so the stream is restarted if a URL is
	// known; a changed shape means a rotation while paused, so only the artwork and the paused
	// label come back.
	if (mPreviousOrientation == currentorientation) 
	{
		if (mUrl != null)
		{
		playMadiaplayer();
		}
	}
	else 
	{ 
		if (mArtPic != null && mArtPic.exists()) 
		{
		mArtistPic.setImageURI(Uri.parse(mArtPic.toString()));
		}
		else if (mImagelink!= null && mImagelink.length() >0)
		{
			mArtPic = new File(mImagelink);
		if (mArtPic.exists())
		{
		mArtistPic.setImageURI(Uri.parse(mArtPic.toString()));
		}
		}
		// After a rotation while paused the label must say paused, since the player was not
		// restarted.
		rightText.setText(getString(R.string.paused));
			}
	}
	else 
	{		
	playMadiaplayer();
	}
	}
	else   
	{		
		// While playing, the new activity becomes the player's observer so status and track
		// updates reach this screen.
		MediaPlayerWrapper.updateObserver(this);
	    if (mArtPic  != null && mArtPic.exists())
	{
		mArtistPic.setImageURI(Uri.parse(mArtPic.toString()));
	}
	       mArtistName.setText(MediaPlayerWrapper.getCurrentSong());
	       mStationNmae.setText(MediaPlayerWrapper.getCurrentStation());
}
// The shape is stored after the decision above so the next onCreate can compare against it.
if (this.getWindowManager().getDefaultDisplay().getWidth() >this.getWindowManager().getDefaultDisplay().getHeight()) 
{
	mPreviousOrientation = 1;
}
else 
{
	mPreviousOrientation = 2;
}


// Reacts to connectivity changes: a drop of the known network or a switch to a different one
// pauses playback and shows a dialog.
mNetworkHandler = new Handler() 
{
    // Last known network type and state, taken from HomeScreen when this handler is built; after
    // each message it holds only the newest pair.
    HashMap<String, String> mStatus = HomeScreen.getNetworkStatus();

    public void handleMessage(Message msg) 
    {
          switch (msg.what) 
          {
          case NETWORK_STATUS_CHANGED:
        {             
           NetworkInfo info = HomeScreen.getNetworkListener().getNetworkInfo();
           String Key = info.getTypeName();
           String Value = info.getState().toString();
          // With an empty map nothing is compared; the first message only records the current
          // pair.
          if (mStatus.size() > 0) 
          {
              if (mStatus.containsKey(Key)) 
              { 
                  // Example: map {WIFI=CONNECTED} and a WIFI DISCONNECTED message pauses and shows
                  // the disconnected dialog; a MOBILE CONNECTED message instead takes the other
                  // branch and shows the switched dialog.
                  if (mStatus.get(Key).equals("CONNECTED")&& (Value.equals("DISCONNECTED")))
                  {
                	  if (!mDestroyed) 
                	  {
                       	Use.NotifyStatusBar(NowPlaying.this, getString(R.string.app_name),getString(R.string.app_name),"");
           				 MediaPlayerWrapper.pauseMediaPlayer();
           				 rightText.setText(getString(R.string.paused));
           				 pausePic();
           				 showDialog(NETWORK_DISCONNECTED);
					}
                  }

              } 
              else if (Value.equals("CONNECTED")&& !mDestroyed) 
              {
					Use.NotifyStatusBar(NowPlaying.this,getString(R.string.app_name),getString(R.string.app_name),"");
					MediaPlayerWrapper.pauseMediaPlayer();
					rightText.setText(getString(R.string.paused));
					pausePic();
					showDialog(NETWORK_SWITCHED);
              }
          }
          // Only the newest type and state are kept, so the next message is compared against this
          // one.
          mStatus.clear();
          mStatus.put(Key, Value);
          
          break;
        }
          }
          super.handleMessage(msg);
     }
};
// Registered here and again in onResume, and removed in onPause, so changes are only handled while
// the screen is in front.
HomeScreen.getNetworkListener().registerHandler(mNetworkHandler,NETWORK_STATUS_CHANGED);

// Long press opens the volume dialog; see mArtistPicLongClick.
mParent.setOnLongClickListener(mArtistPicLongClick);
}
    
    
    @Override
protected void onStart()
{
	// Re-attaching as observer on each start lets the player report to this instance after
	// returning from another screen.
	mNowplayingState = GlobalDefines.NOWPLAYING_STATE.ON_START;
	MediaPlayerWrapper.updateObserver(this);


	// Favourite state is only checked for a logged-in user; otherwise the star keeps its current
	// look.
	if ((MunduLogin.getHeader().length() > 0))
	{
		// Return from the login screen after a star tap: the add is sent now if the station is not
		// yet a favourite, without the wait dialog, else the star just shows it as a favourite.
		if (mFavoriteAttempt)
		{
			mFavoriteAttempt = false;
			if (MediaPlayerWrapper.getCurrentStationId() != null)
			{
				if (!MunduLogin.mFavArray.contains(MediaPlayerWrapper.getCurrentStationId()))
				{
					mRadApi.addToFavorites(MediaPlayerWrapper.getCurrentStationId(), MunduLogin.getHeader());
				}
				else
				{
					mFavControl = true;
					mfavorite.setBackgroundResource(R.drawable.favouriteoff);
					mdivider.setBackgroundResource(R.drawable.divideroff);
				}
			}
		}

		else
		{
			// Normal start: the star mirrors whether the current station id is in the favourite id
			// list.
			if (MediaPlayerWrapper.getCurrentStationId() != null)
			{
				if (MunduLogin.mFavArray.contains(MediaPlayerWrapper.getCurrentStationId()))
				{
					mFavControl = true;
					mfavorite.setBackgroundResource(R.drawable.favouriteoff);
					mdivider.setBackgroundResource(R.drawable.divideroff);

				}
				else
				{
					mFavControl = false;
					mfavorite.setBackgroundResource(R.drawable.favouriteon);
					mdivider.setBackgroundResource(R.drawable.divideron);

				}

			}
		}
	}
	// While playing, stored artwork is shown again, from mArtPic or else from the path in
	// mImagelink.
	if ((MediaPlayerWrapper.getPlayersCurrentState() == TPlayerState.EPlaying))
	{
		if (mArtPic != null && mArtPic.exists())
		{
			mArtistPic.setImageURI(Uri.parse(mArtPic.toString()));
		}
		else if (mImagelink != null && mImagelink.length() > 0)
		{
			mArtPic = new File(mImagelink);
			if (mArtPic.exists())
			{
				mArtistPic.setImageURI(Uri.parse(mArtPic.toString()));
			}
		}
		if 	(MediaPlayerWrapper.getCurrentSong() != null)
		{
		 String TrackName = MediaPlayerWrapper.getCurrentSong();
	 mArtistName.setText(TrackName);
		 String ArtName = null;
		 // The artist is the text before the first '-', trimmed: "Artist A - Song B" gives "Artist
		 // A" and the title "Song B"; without a '-' no lookup is made.
		 if (TrackName.indexOf("-") != -1)
		 {
		 ArtName = TrackName.substring(0, TrackName.indexOf("-")).trim().toString();
		 }
		 // A lookup is only started when no picture exists and mImagelink is the empty string set
		 // for a pending track; a null mImagelink skips it.
		 if (ArtName != null && mArtPic == null && mImagelink != null && mImagelink.length() == 0 && ArtName.length() > 0)
	 {
		 mRadioApiArtPic.getArtistInformation(ArtName.trim());
		 mRadApi.getTrackLyrics(ArtName.trim(), TrackName.substring(TrackName.indexOf("-") + 1).trim());
		 MediaPlayerWrapper.setArtistName(ArtName.trim());
	 }
	 }
	}
	else
	{
		// Not playing: the pause icon is drawn over whatever artwork is shown.
		pausePic();
	}
	super.onStart();
}



    /**
     * Finishes a Twitter OAuth login: reads oauth_verifier from the intent's data, exchanges it
     * for a login id and opens the tweet dialog. Runs on a background thread from onResume, so
     * dialogs and toasts are posted to updateHandler.
     */
    private void doTweet()
    {
	try 
	{
		Uri uri = this.getIntent().getData();
		if (uri != null) 
		{
			// No verifier in the data means no login is in progress, and nothing is shown.
			String access_verifier = uri.getQueryParameter("oauth_verifier");
			if (access_verifier != null) 
			{
				mTwitterLoginId = Twitter.getAccessToken(access_verifier);
				if (mTwitterLoginId != null) 
				{
					 updateHandler.post(new Runnable() 
					{
                        public void run() 
                        {
        			    showDialog(SHOW_NOWPLAYINGTWIT);
                        }
                    });
				}
			}
		}
			// The data is cleared so a later onResume does not exchange the same verifier again.
			this.getIntent().setData(null);
	} 
		catch (Exception e) 
	{
			// On any failure the data is also cleared, and the login-failed toast is shown on the
			// UI thread.
			this.getIntent().setData(null);
			updateHandler.post(new Runnable() 
			{
				public void run() 
				{
					MakeToast(getString(R.string.errtwitloginfailed));
				}
			});
	}	
} 

    @Override
protected void onResume() 
{
// The token exchange runs off the UI thread because doTweet calls Twitter.getAccessToken directly.
mNowplayingState = GlobalDefines.NOWPLAYING_STATE.ON_RESUME;
new Thread()
{
    public void run() 
    {
    	doTweet();
    }
}.start();
// Without a context in DbStoreWrapper the app is sent back through HomeScreen with both FinishAll
// flags set, and onDestroy then starts SplashScreen.
if (DbStoreWrapper.mContext == null) 
{
    HomeScreen.FinishAll = true;
    Intent intent = new Intent(this, HomeScreen.class);
	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	startActivity(intent);
	FinishAll = true;
	this.finish();
}
// onStop may have recycled the shown bitmap; a recycled one is replaced with the stored picture if
// its file exists, else with the logo, and redrawn with the pause icon if stopped.
if(mArtistPic.getDrawable() !=null && ((BitmapDrawable)mArtistPic.getDrawable()).getBitmap().isRecycled())
{
	mArtistPic.setImageURI(null);
	if (mImagelink!= null && mImagelink.length() > 0) 
    {
	mArtPic = new File(mImagelink);
	if (mArtPic.exists()) 
	{
		mArtistPic.setImageBitmap(BitmapFactory.decodeFile(mImagelink));
	}
	else 
	{
		Bitmap bmg = BitmapFactory.decodeResource(getResources(),R.drawable.nowplayinglogo);
		mArtistPic.setImageBitmap(bmg);
	}
    }
	else 
    {
		Bitmap bmg = BitmapFactory.decodeResource(getResources(),R.drawable.nowplayinglogo);
		mArtistPic.setImageBitmap(bmg);
	}
	// A stopped player gets the pause overlay on the freshly loaded artwork.
	if (MediaPlayerWrapper.getPlayersCurrentState() == TPlayerState.EStopped) 
	{
		pausePic();
	}
	
}
else if (mArtistPic.getDrawable() == null)
{
		Bitmap bmg = BitmapFactory.decodeResource(getResources(),R.drawable.nowplayinglogo);
		mArtistPic.setImageBitmap(bmg);
		if (MediaPlayerWrapper.getPlayersCurrentState() == TPlayerState.EStopped) 
		{
			pausePic();
		}
}
  // Any wait dialog left from before the screen was hidden is discarded.
  removeDialog(SHOW_DIALOGWAIT);

HomeScreen.getNetworkListener().registerHandler(mNetworkHandler,NETWORK_STATUS_CHANGED);

super.onResume();
}


@Override
protected void onPause() 
{
mNowplayingState = GlobalDefines.NOWPLAYING_STATE.ON_PAUSE;
// Unregistered so network changes are not acted on while another screen is in front.
HomeScreen.getNetworkListener().unregisterHandler(mNetworkHandler);
super.onPause();
}


@Override
protected void onStop() 
{
// The bitmap is recycled only when onPause ran just before, and onResume reloads it when the
// screen comes back.
if (mNowplayingState == GlobalDefines.NOWPLAYING_STATE.ON_PAUSE) 
{
if(mArtistPic.getDrawable()!= null && !((BitmapDrawable)mArtistPic.getDrawable()).getBitmap().isRecycled())
{
	((BitmapDrawable)mArtistPic.getDrawable()).getBitmap().recycle();
}
}
// Clearing the image here releases the view's reference even when the bitmap was not recycled.
mArtistPic.setImageURI(null);
mNowplayingState = GlobalDefines.NOWPLAYING_STATE.ON_STOP;
super.onStop();
}

/**
 * Tap handler that toggles playback: a stopped or paused player restarts the stream and shows the
 * artwork; a playing, buffering or connecting player is paused.
 */
OnClickListener mPauseClickListener = new  OnClickListener()
{
    public void onClick(View arg0) 
    {
    	    // Any state other than playing or buffering counts as stopped here, so a paused or
    	    // errored player is restarted.
    	    if (MediaPlayerWrapper.getPlayersCurrentState() != TPlayerState.EPlaying && MediaPlayerWrapper.getPlayersCurrentState() != TPlayerState.EBuffering)
    	    {
    		    Use.logger("Playback", "Resumed");
    		    if (mUrl != null) 
    			{
    		    playMadiaplayer();
    		 }
    		if (mArtPic != null && mArtPic.exists()) 
    		 {
    			mArtistPic.setImageURI(Uri.parse(mArtPic.toString()));      
    		 }
    		 else 
    		 {
			mArtistPic.setImageResource(R.drawable.nowplayinglogo);
        }
    	}
        else if ((MediaPlayerWrapper.getPlayersCurrentState() == TPlayerState.EPlaying)||(MediaPlayerWrapper.getPlayersCurrentState() == TPlayerState.EBuffering)||rightText.getText().equals(getString(R.string.connecting)))
        {
                Use.logger("Tried to  ", "Pause");
                // Pausing is only done once MediaStreamer.isUmecPrepared returns true; before that
                // the tap changes nothing.
                if (MediaStreamer.isUmecPrepared())
                {
                    Use.NotifyStatusBar(NowPlaying.this, getString(R.string.app_name),getString(R.string.app_name),"");
                    MediaPlayerWrapper.pauseMediaPlayer();
                    rightText.setText(getString(R.string.paused));
                    pausePic();
                    Use.logger("Playback", "Paused");
                }
        }
    	mPauseToggle = !mPauseToggle;
}
};

/**
 * Starts streaming mUrl if any network reports CONNECTED, else shows the connection error dialog.
 * Callers check mUrl for null first.
 */
private void playMadiaplayer()
{
  boolean bConnected = false;
  ConnectivityManager connec = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
  NetworkInfo[] info = connec.getAllNetworkInfo();
  if (info != null)
  {
  // One connected network among all those listed is enough; a null array counts as offline.
  for (int i = 0; i < info.length; i++) 
  {
  if (info[i].getState() == NetworkInfo.State.CONNECTED) 
  {
  bConnected = true;
  }
  }
  }
  if(bConnected)
  {
	  // The current playback is paused before the new stream starts, with this activity passed as
	  // listener and observer.
	  MediaPlayerWrapper.pauseMediaPlayer();
   		MediaPlayerWrapper.startStreaming(mUrl, this,this);
  }
  else
  {
	  MediaPlayerError(getString(R.string.errconresolvefailed));
  }
}


/**
 * Records a newly chosen station before the activity opens: stores it, resets track and picture
 * state, and zeroes mPreviousOrientation so the next onCreate starts playing. A bitrate that is
 * not an integer becomes "128": "64" stays "64", "abc" or null becomes "128".
 */
public static void setStationParams(String pUrl, String pStationName,String pBitrate, String pRating, String pStationId,RadioApiDefinitions.ADD_OR_FAV pFeaturedOrNot) 
{
	mFeatured = pFeaturedOrNot;
    // Checking the bitrate here keeps the later parse from throwing on bad input.
    try 
    {
      Integer.parseInt(pBitrate);
    
    } 
    catch (NumberFormatException e) 
	{
		pBitrate = "128";
	}
    
    // The station is saved, with the featured flag's ordinal as text, so it can be restored from
    // the store.
    MediaPlayerWrapper.setCurrentStationId(pStationId);
	DbStoreWrapper.storeNowPlayingInfo(pStationName, pUrl, pBitrate,pRating, pStationId, Integer.toString(pFeaturedOrNot.ordinal()));

	mUrl = pUrl;
	mStationName = pStationName;
	MediaPlayerWrapper.setStationName(mStationName);
	mBitrate = pBitrate;
	// Safe to parse here because the value was checked or replaced above.
	MediaPlayerWrapper.setBitrate(Integer.parseInt(mBitrate));

	MediaPlayerWrapper.setArtistName("");
	MediaPlayerWrapper.setTrackName("");
	// A playing stream is paused so the old station stops before the new one starts.
	if(MediaPlayerWrapper.getPlayersCurrentState() == TPlayerState.EPlaying)
	{
		MediaPlayerWrapper.pauseMediaPlayer();
	}
	// The previous artist picture file is deleted, since it belongs to the old station's track.
	if (mImagelink!= null)
	{
		File removeFile = new File(mImagelink);
		if(removeFile.exists())
		{
		removeFile.delete();
		}
	}
	mImagelink = null;

	// Zero marks a fresh station, which makes onCreate start playback instead of treating the
	// start as a rotation.
	mPreviousOrientation = 0;
	cleanUp();
	
}

/**
 * Menu titles are refreshed each time it opens, since scrobbling can be switched on or off by
 * dialogs and callbacks in between.
 */
public boolean onMenuOpened(int featureId, Menu menu) 
{
	if(mLastfm != null && mLastfm.mScrobbleEnabled)
	{
		if(mScrobblemenu != null)
		{
		mScrobblemenu.setTitle(R.string.disablescrobble);
		}
	}
	else
	{
		if(mScrobblemenu != null)
		{
		mScrobblemenu.setTitle(R.string.enablescrobble);
		}
	}

	return super.onMenuOpened(featureId, menu);
}

/**
 * Builds the menu and keeps the scrobble and Twitter items so their titles can change later; an
 * exception still returns true, showing the items added so far.
 */
public boolean onCreateOptionsMenu(Menu menu) {
	super.onCreateOptionsMenu(menu);

	try {
		menu.add(0, MEMUITEM_HOME, 0, R.string.home).setIcon(R.drawable.home);
		menu.add(0, MEMUITEM_STATIONINFO, 0, R.string.stationinformation).setIcon(R.drawable.station);
		menu.add(0, MEMUITEM_LYRICS, 0, R.string.lyrics).setIcon(R.drawable.lyrics);
		menu.add(0, MEMUITEM_ARTISTINFO, 0, R.string.artist).setIcon(R.drawable.artistinfo);
		menu.add(0, MEMUITEM_FAVORITES, 0, R.string.favorites).setIcon(R.drawable.favoritesicon);
		// The scrobble title offers the opposite of the current state.
		if (mLastfm != null && mLastfm.mScrobbleEnabled) 
		{
			mScrobblemenu = menu.add(0, MEMUITEM_SCROBBLE, 0,R.string.disablescrobble).setIcon(R.drawable.scrobble);
		} 
		else 
		{
			mScrobblemenu = menu.add(0, MEMUITEM_SCROBBLE, 0,R.string.enablescrobble).setIcon(R.drawable.scrobble);

		}
		menu.add(0, MEMUITEM_LOVESONG, 0, R.string.lovesong).setIcon(R.drawable.favorites);
		// With an access token the item reads as tweet, otherwise as the Twitter login entry.
		if (Twitter.accessToken != null) 
		{
			mTwitmenu = menu.add(0, MEMUITEM_TWITTER, 0,getString(R.string.tweet)).setIcon(R.drawable.twitter);
		} 
		else 
		{
			mTwitmenu = menu.add(0, MEMUITEM_TWITTER, 0, R.string.twitter).setIcon(R.drawable.twitter);

		}
		menu.add(0, MEMUITEM_EXIT, 0, R.string.exit).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
	} 
	catch (Exception e) 
	{
		return true;
	}

	return true;
}

/**
 * Returns true if any network reports CONNECTED; a null array or an exception gives false.
 */
private boolean checkConnection() 
{
	boolean bConnected = false;
    try 
    {
    ConnectivityManager connec = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    NetworkInfo[] info = connec.getAllNetworkInfo();
    if (info != null)
    {
    for (int i = 0; i < info.length; i++) 
    {
    if (info[i].getState() == NetworkInfo.State.CONNECTED) 
    {
    bConnected = true;
    }
    }
    }
    
    } 
    catch (Exception e) 
    {
    bConnected = false;
    }
    
    return bConnected;
}

/**
 * Starts Twitter login when connected: a background thread fetches the OAuth token URL and opens
 * it in CustomWebview, and this activity finishes. Offline, or on an exception while starting, the
 * connection error dialog is shown.
 */
private void launchBrowser() 
{

	boolean bConnected = false;
    ConnectivityManager connec =(ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    NetworkInfo[] info = connec.getAllNetworkInfo();

    if (info != null)
    {
    for (int i = 0; i < info.length; i++) 
    {
    if (info[i].getState() == NetworkInfo.State.CONNECTED) 
    {
    bConnected = true;
    }
    }
    }
 try 
 {        
        if (bConnected) 
        {
        	   
        	// The token URL is fetched on its own thread because Twitter.getOauthTokenURL is
        	// called directly inside it.
        	final Thread thread =  new Thread () 
        	{
                public void run() 
                {
        	      Intent it = new Intent(NowPlaying.this, CustomWebview.class);
                  try 
                  {
    	              Log.e("Twitter ", " Start thread ");
    	              String tokenurl = Twitter.getOauthTokenURL();
    	              Log.e("Twitter ", " token url:-" + tokenurl);
    	              it.putExtra("uri",  tokenurl);
    	              // NO_HISTORY keeps the web view out of the back stack once the user leaves
    	              // it.
    	              it.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
     	              startActivity(it);
      	              // This screen closes; doTweet later looks for an oauth_verifier in the
      	              // intent's data.
      	              finish();

                  }
                  catch (Exception e) 
                  {
                      // Any failure while getting the token URL shows the device date error as a
                      // toast on the UI thread.
                      updateHandler.post(new Runnable() 
                      {
                          public void run() 
                          {
                              MakeToast(getString(R.string.errdevicedate));
                          }
                      });
 
                }
        	}
        	};
            thread.start(); 
	    }
	    else 
	    {
	       MediaPlayerError(getString(R.string.errconresolvefailed));
	    }
    } 
     catch (Exception e) 
    { 
           MediaPlayerError(getString(R.string.errconresolvefailed));
    }
}

/*Dialogue Menu options*/
public boolean onOptionsItemSelected(MenuItem item) 
{
try 
{
	switch (item.getItemId()) 
	{

	case MEMUITEM_HOME:
	{
		// Tells HomeScreen it was opened from this screen before clearing the stack above it.
		HomeScreen.CallingFromNowPlaying = true;
		Intent intent = new Intent(this, HomeScreen.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
		break;
	}
	case MEMUITEM_TWITTER:
	{
		// Without a token the login flow starts; with one the tweet dialog opens directly.
		if (!mDestroyed) 
		{
			if (Twitter.accessToken == null) 
			{
			launchBrowser();
			}
			else 
			{
			showDialog(SHOW_NOWPLAYINGTWIT);
			}
		}
		break;
	}
	
	case MEMUITEM_STATIONINFO:
	{
		showDialog(STATIONINFO_ID);
		break;
	}
	case MEMUITEM_LYRICS:
	{
		Intent intent = new Intent(this, LyricsScreen.class);
		
        // All three lyric fields must be present; otherwise the lyrics screen gets blanks and the
        // no-lyrics text as the track name.
        if (mLyricArtist != null && mLyricTrack != null && mLyricInfo != null) 
        {
            intent.putExtra("artistName", mLyricArtist);
            intent.putExtra("trackname", mLyricTrack);
            intent.putExtra("lyrics", mLyricInfo);
        }
        else 
        {
            intent.putExtra("artistName", "");
            intent.putExtra("trackname", getString(R.string.nolyrics));
            intent.putExtra("lyrics", "");
        }
        startActivity(intent);
        break;
	}
	case MEMUITEM_ARTISTINFO:
	{
		Intent intent = new Intent(this, ArtistInformation.class);
		// Nulls become empty strings so the artist screen always gets three extras; this also
		// leaves mImagelink empty, which onStart reads as a pending lookup.
		if (mImagelink == null) 
        {
            mImagelink = "";
        }
        if (mArtistInfoName == null) 
        {
            mArtistInfoName = "";
        }
        if (mArtistInfoBio == null) 
        {
            mArtistInfoBio = "";
        }
        
        intent.putExtra("piclink", mImagelink);
        intent.putExtra("artistName", mArtistInfoName);
        intent.putExtra("artistBio", mArtistInfoBio);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        break;
	}
	case MEMUITEM_FAVORITES:
	{
		// The list screen is set to favourites and its items cleared before it opens, so it does
		// not show the previous list.
		CustomListScreen.setListType(CustomListScreen.LIST_NAMES.E_FAVORITES);
		CustomListScreen.setLabel(getString(R.string.favorites));
		CustomListScreen.getItemArray().clear();
		Intent intent = new Intent(this, CustomListScreen.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		break;
	}
    case MEMUITEM_SCROBBLE:
    {
    	// Scrobbling without a Last.fm session opens the login dialog while keeping the request
    	// flag; with a session the item switches scrobbling off (and offers logout) or on (and
    	// sends the current track). Example: no session and online shows the login dialog and
    	// scrobbling stays off.
    	mScrobbleRequested = true;
    	if (mLastfm == null) 
    	{
    		mLastfm = new LfmWebServices(this, this);
    	}
    	// An empty session key means the user has not logged in to Last.fm.
    	if(LfmWebServices.getSessionKey().length() <= 0)
    	{
    		if (Use.isNetConnected(this)) 
    		{
    			showDialog(SHOW_LASTFMLOGIN);
    		}
    		else
    		{
    			mScrobbleRequested = false;
    			onScrobblerError(getString(R.string.errconinternet));
    		}
    	}
    	else
    	{
    		mScrobbleRequested = false;
    	}
    	// Turning scrobbling off also asks whether to log out of Last.fm.
    	if(mLastfm.mScrobbleEnabled)
    	{
    		mLastfm.mScrobbleEnabled = false;
    		if (mScrobblemenu != null)
    		{
    			mScrobblemenu.setTitle(R.string.enablescrobble);
    		}
    		MakeToast(getString(R.string.scrobdisable));
    		showDialog(SHOWLASTFM_LOGOUT);
    		break;
    	}
    	else
    	{
    		// Scrobbling is only switched on with a session key and a network; offline gives the
    		// internet error.
    		if(LfmWebServices.getSessionKey().length() > 0)
    		{
    			if (Use.isNetConnected(this))
    			{
    				mLastfm.mScrobbleEnabled = true;
    				if (mScrobblemenu != null)
    				{
    					mScrobblemenu.setTitle(R.string.disablescrobble);
    				}
    				MakeToast(getString(R.string.scrobEnable));
    				mLastfm.updateNowPlaying();
    		     	break;
    			}
    			else
    			{
    				onScrobblerError(getString(R.string.errconinternet));
    			}
    		}
    	}
		break;
     }
    case MEMUITEM_LOVESONG:
    {
    	// Same login check as scrobbling; with a session and a network the current song is loved
    	// at once and the flag reset.
    	mLoveRequested = true;
    	if(mLastfm == null)
    	{
    		mLastfm = new LfmWebServices(this,this);
    	}
    	if(LfmWebServices.getSessionKey().length() <=0)
    	{
    		if (Use.isNetConnected(this))
    		{
    			showDialog(SHOW_LASTFMLOGIN);
    		}
    		else
    		{
    			mLoveRequested = false;
    			onScrobblerError(getString(R.string.errconinternet));
    		}
    	}
    	else
    	{
    		if (Use.isNetConnected(this))
    		{
    			mLastfm.love();
    			mLoveRequested = false;
    		}
    		else
    		{
    			mLoveRequested = false;
    			onScrobblerError(getString(R.string.errconinternet));
    		}
    	}
    	break;
    }
	case MEMUITEM_EXIT:
	{
		// Exit goes through HomeScreen with its FinishAll flag set, clearing the activities above
		// it.
		HomeScreen.FinishAll = true;
		Intent intent = new Intent(this, HomeScreen.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
		break;
	}
	

	}
}
	catch (Exception e) 
{
	// Any exception in a menu action reports the item as not handled.
	return false;
}
return super.onOptionsItemSelected(item);
}

@Override
protected void onDestroy() 
{
mNowplayingState = GlobalDefines.NOWPLAYING_STATE.ON_DESTROY;
// Marks the activity as gone so callbacks from other threads stop touching its views and dialogs.
mDestroyed = true;
// FinishAll was set when onResume found no store context; the app restarts from SplashScreen.
if (FinishAll)
{
	FinishAll = false;
	Intent intent = new Intent(this, SplashScreen.class);
	startActivity(intent);
}
// Clears the image so the view holds no bitmap once the activity is destroyed.
mArtistPic.setImageURI(null);

super.onDestroy();
}



/**
 * Radio API error callback: only the wait dialog is discarded on the UI thread, so the screen
 * keeps its state.
 */
public void onError(String error) 
{
if (!mDestroyed) 
{
updateHandler.post(new Runnable()
{
    public void run() 
    {
	  removeDialog(SHOW_DIALOGWAIT);
}
});
}
}

/**
 * Text answers from the radio API and the login flows: "image" means the artist picture was
 * downloaded; "-2", "-1" and "0" end a login or request and remove the wait dialog.
 */
public void onResponse(String resp, String headers) 
{
	if (resp.equals("image"))
	{ 
		// The file path comes from the picture RadioApi, which stored the download.
		mArtPic = new File(mRadioApiArtPic.getArtistPic());
		if (mArtPic != null && !mDestroyed)
	{
		updateHandler.post(new Runnable() 
		{
			public void run()  
			{
				// The path is kept so onStart and the artist menu can find the picture later.
				mImagelink = mArtPic.getAbsolutePath();
				if ((MediaPlayerWrapper.getPlayersCurrentState() == TPlayerState.EPlaying) && mArtPic != null && mArtPic.exists())
				{
				// The bitmap shown so far is recycled before the new picture replaces it, only
				// while the player is still playing.
				if(mArtistPic.getDrawable() != null && !((BitmapDrawable)mArtistPic.getDrawable()).getBitmap().isRecycled())
				{
				((BitmapDrawable)mArtistPic.getDrawable()).getBitmap().recycle();
				}
				mArtistPic.setImageURI(Uri.parse(mArtPic.toString()));
			}

			}
		});
		}
	}

	else if (resp.equals("-2")) // successful Twitter login
	{
	updateHandler.post(new Runnable() 
	{
	public void run() 
	{
		// The login id is stored with an empty second value, and the tweet dialog opens right
		// away.
		DbStoreWrapper.storeTwitterCredentials(mTwitterLoginId, ""); 
		mLoginController = "CanTweet";
		if (mTwitmenu != null) 
	{
		mTwitmenu.setTitle("Tweet");
	}
	if (dialog != null) 
	{
		removeDialog(SHOW_DIALOGWAIT);
	}
	showDialog(SHOW_NOWPLAYINGTWIT);        			            	 
	}
	}); 
	}
	
	else if (resp.equals("-1"))    // Failed authentication credentials
	{
	updateHandler.post(new Runnable() 
	{
	public void run() 
	{
	if (dialog != null) 
	{
	removeDialog(SHOW_DIALOGWAIT);
	}
	// A failed login also clears the stored Last.fm user id and password fields.
	mLastfmUserId = null; 
	mLastfmPassWord = null; 
	MakeToast(getString(R.string.errtwitloginfailed));
	}
	}); 
	}
	
	else if(resp.equals("0"))
	{
	// Neither success nor failure: the wait dialog, if ever built, is removed.
	updateHandler.post(new Runnable() 
	{
	public void run()
	{
			if (dialog != null) 
			{
				removeDialog(SHOW_DIALOGWAIT);
			}
  }
});    				    
}
}


/**
 * List answers from the radio API, told apart by which key the first map holds. Favourite add or
 * delete results update the favourite lists and the star; "Session Failed" leads to the session
 * dialog; artist information triggers a picture download; lyrics are only stored.
 */
public void onResponse(ArrayList<HashMap<String, String>> resp,String headers) 
{
	try 
	{
		if (resp.size() > 0)
		{
			boolean avoid = false;
			boolean bAddToFavList = true;
			Message m = new Message();
			// Works on a copy of the list, holding the same maps, so later changes to the caller's
			// list do not affect it.
			ArrayList<HashMap<String, String>> lresp = new ArrayList<HashMap<String, String>>();
			lresp.addAll(resp);
			HashMap<String, String> iresp = lresp.get(0);
			// Keys are tried in order: favorites, result, imagelink, artistname, delete_favorite,
			// add_user_station; the first one found gives stResp.
			String stResp = iresp.get("favorites");
			if (stResp == null)
			{
				stResp = iresp.get("result");
			}
			// An artist information response is recognised by imagelink; its name and biography
			// are cached for the artist screen, and the link value goes on to the picture request
			// below.
			if (stResp == null)
			{
				stResp = iresp.get("imagelink");
				if (stResp != null)
				{
					mArtistinfo.clear();
					mArtistinfo = lresp.get(0);
					mArtistInfoName = mArtistinfo.get("artistname");
					mArtistInfoBio = mArtistinfo.get("artistbio");
				}
			}
			// A lyrics response is recognised by artistname once no earlier key matched; avoid
			// stops it from being sent on as a picture request.
			if (stResp == null)
			{
				stResp = iresp.get("artistname");
				if (stResp != null)
				{
					avoid = true;
					mLyricArtist = stResp.trim();
					mLyricTrack = iresp.get("songtitle").trim();
					mLyricInfo = iresp.get("lyrics").trim();
				}
			}
			if (stResp == null)
			{
				if (stResp != null)
				{
					avoid = true;
				}
				// A delete response clears bAddToFavList so a success removes the station from the
				// lists instead of adding it.
				stResp = iresp.get("delete_favorite");
				if (stResp != null)
				{
					avoid = true;
					bAddToFavList = false;
				}
			}
			if (stResp == null)
			{
				if (stResp != null)
				{
					avoid = true;
				}
				// A successful add_user_station answer brings the station's new id, which is
				// stored and saved as a non-featured station.
				stResp = iresp.get("add_user_station");
				if (stResp != null && stResp.equals("Success"))
				{
					MediaPlayerWrapper.setCurrentStationId(resp.get(0).get("stationid"));
					DbStoreWrapper.storeNowPlayingInfo(MediaPlayerWrapper.getCurrentStation(), mUrl, mBitrate,null, MediaPlayerWrapper.getCurrentStationId(), Integer.toString(RadioApiDefinitions.ADD_OR_FAV.E_NONFEATURED.ordinal()));
					avoid = true;
				}
			}
			// Both spellings of success are accepted.
			if ((stResp.equals("success"))||(stResp.equals("Success")))
			{
				// Delete path: the id leaves the favourite id list, and the first favourite entry
				// with a matching stationid leaves the item list.
				if (!bAddToFavList)
				{
					mFavControl = false;
					if (MediaPlayerWrapper.getCurrentStationId() != null)
					{
					if (MunduLogin.mFavArray.contains(MediaPlayerWrapper.getCurrentStationId()))
					{
					MunduLogin.mFavArray.remove(MediaPlayerWrapper.getCurrentStationId());
					}
					}
					// The search stops at the first match, so only one entry with that id is
					// removed.
					boolean exists = false;
					HashMap<String, String> localHmap = null;
					Iterator<HashMap<String, String>> iterate = MunduLogin.mFavoritesItemArray.listIterator();
					while (iterate.hasNext())
					{
						localHmap = iterate.next();
						if (MediaPlayerWrapper.getCurrentStationId().equals(localHmap.get("stationid")))
						{
							exists = true;
							break;
						}

					}
					if (exists == true && localHmap!= null)
					{
						MunduLogin.mFavoritesItemArray.remove(localHmap);
					}

				}
				else
				{
					// Add path: the id joins the favourite id list and a new entry describing the
					// station is appended.
					mFavControl = true;
					if (MediaPlayerWrapper.getCurrentStationId() != null)
					{
						if (!MunduLogin.mFavArray.contains(MediaPlayerWrapper.getCurrentStationId()))
						{
						MunduLogin.mFavArray.add(MediaPlayerWrapper.getCurrentStationId());	
						}
					}
					HashMap<String, String> localHmap = new HashMap<String, String>();
					localHmap.put("stationid", MediaPlayerWrapper.getCurrentStationId());
					localHmap.put("stationname",MediaPlayerWrapper.getCurrentStation());
					localHmap.put("url", mUrl);
					localHmap.put("type", "audio");
					localHmap.put("bitrate",Integer.toString(MediaPlayerWrapper.getCurrentBitrate()));
					localHmap.put("status", "0");
					// A list holding only one entry with the "sylaza" key is cleared before the
					// new favourite is added.
					if ((MunduLogin.mFavoritesItemArray.size() == 1) && MunduLogin.mFavoritesItemArray.get(0).containsKey("sylaza"))
					{
						MunduLogin.mFavoritesItemArray.clear();
					}
					// HashMap equality compares contents, so an identical entry already present is
					// not added twice.
					if (!MunduLogin.mFavoritesItemArray.contains(localHmap))
					{
						MunduLogin.mFavoritesItemArray.add(localHmap);
					}

				}
				m.what = UPDATE_FAVORITES;
				if (!mDestroyed) 
				{
					updateHandler.sendMessage(m);
				}
			}
			else if (stResp.equals("\"Session Failed\"")) 
			{
		        // The quotes are part of the response text; this opens the session expired dialog.
		        m.what = UPDATE_ALERT;
		        if (!mDestroyed) 
		        {
		        	updateHandler.sendMessage(m);
		        }
		    }
			else if (iresp.containsKey("favorites") || iresp.containsKey("delete_favorite"))
			{
				// the star's request failed: the wait ends and the star stays as it is
				m.what = UPDATE_FAVORITES;
				if (!mDestroyed) 
				{
					updateHandler.sendMessage(m);
				}
			}
			else if (!avoid)
			{
				// Any other unmarked answer, such as the imagelink value of an artist information
				// response, is trimmed and sent as a picture request.
				stResp = stResp.trim();
			    mRadioApiArtPic.requestArtistPic(stResp);
			}
		}
	}
	catch(Exception e)
	{
	}

}

/**
 * Main-thread handler built with the activity, so the messages and runnables posted from player,
 * API and Last.fm threads all run on the UI thread in posting order.
 */
Handler updateHandler = new Handler()
{
    @Override
	public void handleMessage(Message message)
	{

		switch (message.what)
		{
        case UPDATE_ALERT:        	
        	if (!mDestroyed) 
        	{
        	showDialog(UPDATE_ALERT); 
        	}
        	break;



        // Ends the wait and sets the star from mFavControl: a favourite shows the "off" drawables,
        // any other station the "on" ones.
        case UPDATE_FAVORITES:
        	if (!mDestroyed) 
        	{
        	removeDialog(SHOW_DIALOGWAIT);
        	if(mFavControl)
        	{
        		mfavorite.setBackgroundResource(R.drawable.favouriteoff);
        		mdivider.setBackgroundResource(R.drawable.divideroff);
        	}
        	else
        	{
        	mfavorite.setBackgroundResource(R.drawable.favouriteon);
        	mdivider.setBackgroundResource(R.drawable.divideron);
        	}
        }
        	
		break;        	
		
        case  UPDATE_ARTISTPIC:
        if(mDestroyed == false)
        {
        if (mArtPic != null && mArtPic.exists()) 
        		{
        	mArtistPic.setImageURI(Uri.parse(mArtPic.toString()));      
        	
        }
        }
        break;
        case  SHOWERROR_MSG:
       	if (!mDestroyed) 
       	{
       	 removeDialog(SHOW_DIALOGWAIT);
       showDialog(SHOWERROR_MSG);
       	}
       	break;
       
        // Sent by the session expired dialog's OK button: opens the login screen and closes this
        // one.
        case SHOW_LOGIN:
        {
        Intent intent = new Intent(NowPlaying.this,MunduLogin.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
        break;
        }
        case SHOW_CONNECTIONALERT:
	if (!mDestroyed) 
    {
    showDialog(SHOW_CONNECTIONALERT);
    }

    break;
		}
		
        super.handleMessage(message);

	}
};
 
/**
 * Builds each dialog on its first showDialog; most handlers call removeDialog, so the next
 * showDialog rebuilds it with current data such as station details or the tweet text.
 */
@Override
protected Dialog onCreateDialog(int id) 
{
	switch (id) 
	{
	
      
	// Example of the pattern used by several alerts: the negative button has no label, so only OK
	// shows.
	case SHOW_CONNECTIONALERT:
      return new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(getString(R.string.error))
        .setMessage(getString(R.string.connectionerror))
        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
        {
	        public void onClick(DialogInterface dialog, int whichButton)
	        {
	        	removeDialog(SHOW_CONNECTIONALERT);
	        }
	    })
	    .setNegativeButton(null, new DialogInterface.OnClickListener() 
	    {
	        public void onClick(DialogInterface dialog, int whichButton)
	        {
	        }
	    })
        .create();
        
    case STATIONINFO_ID:
 

      // A nearly opaque dark grey background, alpha 225 of 255 and each colour 66, behind the
      // white station details.
      WebView wv = new WebView(this);
      wv.setBackgroundColor(Color.argb(225, 66, 66, 66));
  	// loadData takes the text as URL-encoded data, so '%' is escaped first, before '#' and '?' add
  	// more '%'s; station name and URL are HTML-encoded before that. Example: a name "Rock #1?"
  	// becomes "Rock %231%3f" and shows as typed.
  	String summary = "<html>"+"<font color=\"%23FFFFFF\"><b>"+getString(R.string.stationname).replace("%", "%25").replace("#", "%23").replace("?", "%3f").replace("\u00f3", "&#243;")+ "</b><br/>"+TextUtils.htmlEncode(MediaPlayerWrapper.getCurrentStation()).replace("%", "%25").replace("#", "%23").replace("?", "%3f")+ "<br/><br/><b>"+getString(R.string.bitrate).replace("%", "%25").replace("#", "%23").replace("?", "%3f")+"</b><br/>"+MediaPlayerWrapper.getCurrentBitrate()+"kbps"+ "<br/><br/><b>"+getString(R.string.streamurl).replace("%", "%25").replace("#", "%23").replace("?", "%3f").replace("\u00f3", "&#243;") + "</b><br/>"+TextUtils.htmlEncode(MediaPlayerWrapper.getCurrentUrl()).replace("%", "%25").replace("#", "%23").replace("?", "%3f")+"<br/><br/>"+ "</font>"+ "</html>";

  	// The bitrate comes from the player, shown as a number followed by kbps.
  	wv.loadData(summary, "text/html", "utf-8");
  	return new AlertDialog.Builder(this)
          .setIcon(android.R.drawable.ic_dialog_info)
          .setTitle(getString(R.string.stationdetails))
          .setView(wv)
          .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
          { 
              public void onClick(DialogInterface dialog, int whichButton)
              {
                removeDialog(STATIONINFO_ID);
              }
          })
          .setNegativeButton(null, new DialogInterface.OnClickListener() 
          {
              public void onClick(DialogInterface dialog, int whichButton)
              {
              }
          })
          .create();
    
    // Last.fm login dialog, prefilled from the stored credentials; index 0 of the vector holds the
    // user and index 1 the password.
    case SHOW_LASTFMLOGIN:
	 LayoutInflater inflater = LayoutInflater.from(this);
	 textEntryView = inflater.inflate(R.layout.logindialog,null);
	  LastfmUserId = (EditText) textEntryView.findViewById(R.id.username_edit);
	  LastfmPassWord = (EditText) textEntryView.findViewById(R.id.password_edit);
	  LastfmCheckbox = (CheckBox) textEntryView.findViewById(R.id.checkbox);
	  Vector<String> vector = DbStoreWrapper.retrieveLastFmCredentials();
	  if(vector != null && vector.size() > 0 && vector.get(0) != null && vector.get(1) != null)
	  {
			String lPass = vector.get(1);
			LastfmUserId.setText(vector.get(0));
			LastfmPassWord.setText(lPass);
			// A stored non-empty password ticks the checkbox.
			if (lPass != null && lPass.length() > 0)
			{
				LastfmCheckbox.setChecked(true);
			}
		} 
		else 
		{
			LastfmUserId.setText("");
			LastfmPassWord.setText("");
		}
		String title = getString(R.string.lastfm);
		return new AlertDialog.Builder(this).setTitle(title).setIcon(
				R.drawable.lastfmlogo).setView(textEntryView).setPositiveButton(
						getString(R.string.login),
						new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog,
									int whichButton) 
							{
								// Empty fields drop any pending scrobble or love request and turn
								// scrobbling off; otherwise a mobile session is requested, with
								// the result reported to onScrobblerSuccess or onScrobblerError.
								mLastfmUserId = LastfmUserId.getText().toString();
								mLastfmPassWord = LastfmPassWord.getText().toString();
								if(mLastfmUserId.length() <= 0 || mLastfmPassWord.length() <= 0)
								{
									if(mLastfm != null && mScrobbleRequested)
									{
										mScrobbleRequested = false;
										mLastfm.mScrobbleEnabled = false;
									}
									if(mLoveRequested)
									{
										mLoveRequested = false;
									}
									removeDialog(SHOW_LASTFMLOGIN);
								MakeToast(getString(R.string.erremptycredentials));
								}
								else
								{   mLastfm.getMobileSession(mLastfmUserId, mLastfmPassWord);
									// The dialog is removed in both paths, so its fields are
									// refilled from the store the next time.
									removeDialog(SHOW_LASTFMLOGIN);
								}
							}
						}).setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) 
							{
								removeDialog(SHOW_LASTFMLOGIN);
							}
						}).create();
// Tweet dialog showing the logged-in name and a message about the current song that the user can
// edit.
case SHOW_NOWPLAYINGTWIT:
		LayoutInflater tweetInflater = LayoutInflater.from(this);
		final View textEntryView1 = tweetInflater.inflate(R.layout.tweet, null);
		TextView loggedinas = (TextView) textEntryView1.findViewById(R.id.loggedinas);
		TextView changeuser = (TextView) textEntryView1.findViewById(R.id.changeuser);
		TextView loginname = (TextView) textEntryView1.findViewById(R.id.loginname);
		final EditText tweet = (EditText) textEntryView1.findViewById(R.id.tweet_edit);
		loggedinas.setText(getString(R.string.loggedinas) + " ");
		loginname.setText(mTwitterLoginId + ", ");

		// Changing user drops the token and login id and starts a new browser login.
		changeuser.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				Twitter.accessToken = null;
				cleanUpTweetDetails();
				if (!mDestroyed)  
				{
					launchBrowser();
					removeDialog(SHOW_NOWPLAYINGTWIT);
				}
			}
		});

		// Without a known song the text box stays empty.
		String track = null;
		if (MediaPlayerWrapper.getCurrentSong() != null) 
		{
			track = getString(R.string.listeningto)+" "+ "\"" + MediaPlayerWrapper.getCurrentSong()+ "\" "+ getString(R.string.nowplayingtweet)+ " " + getString(R.string.munduradiotweet); 
		}
		if (track != null)
		{
			tweet.setText(track);
		}
		return new AlertDialog.Builder(this).setIcon(R.drawable.twitterlogo).setTitle(getString(R.string.twitter)).setView(textEntryView1).setPositiveButton(getString(R.string.tweet),
		new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog,int whichButton)
			{
				// The tweet is only sent with a network; otherwise the dialog closes and the
				// connection error shows.
				if (checkConnection() == true)
				{
					removeDialog(SHOW_NOWPLAYINGTWIT);
					Twitter.updateStatus(tweet.getText().toString());
				}
				else 
				{
					removeDialog(SHOW_NOWPLAYINGTWIT);
					MediaPlayerError(getString(R.string.errconresolvefailed));
				}
			}
		}).setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() 

		{
		public void onClick(DialogInterface dialog,int whichButton) 
		{
		removeDialog(SHOW_NOWPLAYINGTWIT);
		}
		}).create();

  // The same ProgressDialog is reused each time, so onResponse can test the field for null to know
  // the wait dialog was ever built.
  case SHOW_DIALOGWAIT:
	  if (dialog == null) 
	  {
	      dialog = new ProgressDialog(this);
	  }
	  dialog.setMessage(getString(R.string.pleasewait));
	  dialog.setIndeterminate(true);
	  dialog.setCancelable(true);

	     return dialog; 	
    
	// Session expired dialog: OK sends SHOW_LOGIN to open the login screen; cancel only closes the
	// dialog.
	case UPDATE_ALERT:
	       return new AlertDialog.Builder(this)
	         .setIcon(android.R.drawable.ic_dialog_alert)
	         .setTitle(getString(R.string.error))
	         .setMessage(getString(R.string.sessionexpired))
	         .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
	         {
	         public void onClick(DialogInterface dialog, int whichButton)
	         {
	             removeDialog(UPDATE_ALERT);
	             Message m = new Message();
	             m.what = SHOW_LOGIN;
	             updateHandler.sendMessage(m);
	         }
	     })
	     .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() 
	     {
	         public void onClick(DialogInterface dialog, int whichButton)
	         {
	        	 removeDialog(UPDATE_ALERT);
	         }
	     })
	         .create();
	     
	        
	// Volume bar dialog at the bottom of the screen that sets the music stream volume as the bar
	// moves.
	case VOLUME_ID:
	{
		// Close the volume bar automatically after ten seconds
		Timer timer = new Timer();
		timer.schedule(new TimerTask()
		{
			public void run()
			{

				updateHandler.post(new Runnable()
				{
					public void run()
					{
						removeDialog(VOLUME_ID);
						
					}
				});

				// The task and its timer are both cancelled after the one closing, so the timer
				// thread ends.
				cancel();
				timer.cancel();
			}

		}, 10000);
         LayoutInflater volumeInflater = LayoutInflater.from(this);
		 final View volview = volumeInflater.inflate(R.layout.volumebar,null);
		 SeekBar volume = (SeekBar) volview.findViewById(R.id.SeekBar01);
		 // The bar is two thirds of the display width, divided first: a 480 pixel width gives 160
		 // then 320.
		 volume.getLayoutParams().width = (this.getWindowManager().getDefaultDisplay().getWidth() / 3)*2;
		 final AudioManager pAudioManager =(AudioManager)this.getSystemService(AUDIO_SERVICE);
		 // The bar's range matches the music stream's steps and starts at the current volume.
		 volume.setMax(pAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		 volume.setProgress(pAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		 volume.setOnSeekBarChangeListener(new OnSeekBarChangeListener() 
		 {
	             @Override
	             public void onStopTrackingTouch(SeekBar seekBar)
	             {

	             }

	            @Override
	            public void onStartTrackingTouch(SeekBar seekBar)
	            {

	            }

	      @Override
	      public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser)
	      {
		  // Flag 0 changes the volume without showing the system volume panel.
		  pAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,progress, 0);
	      }

		 });
		 // This local dialog hides the ProgressDialog field inside this case; the field is left as
		 // it was.
		 final Dialog dialog = new AlertDialog.Builder(this).setView(volview).create();
		Window Dial = dialog.getWindow();
		WindowManager.LayoutParams wl = Dial.getAttributes();
		// Gravity on the window's layout attributes puts the dialog at the bottom of the screen.
		wl.gravity = Gravity.BOTTOM;
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		 {

		public void onDismiss(DialogInterface dialogInterface)
		{
		// The long click cleared the pause listener; restore it
		LinearLayout mParent = (LinearLayout) findViewById(R.id.nowplaying3);
		mParent.setOnClickListener(mPauseClickListener);
		}
	});
	return dialog;
}
    
	// Logout confirmation offered when scrobbling is switched off: yes logs out of Last.fm and
	// drops the client so the next menu use builds a new one.
	case SHOWLASTFM_LOGOUT:
		return new AlertDialog.Builder(this)
        .setIcon(R.drawable.lastfmlogo)
        .setTitle(getString(R.string.alert))
        .setMessage(R.string.lastfmlogout)
        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() 
        {
	        public void onClick(DialogInterface dialog, int whichButton)
	        {
	        	if(!mDestroyed)
	        	{
	        		removeDialog(SHOWLASTFM_LOGOUT);
		            if(mScrobblemenu != null)
	  				{
	  					mScrobblemenu.setTitle(R.string.enablescrobble);
	  				}
		            mLastfm.mScrobbleEnabled = false;
	  				LfmWebServices.logout();
	  				mLastfm = null;
	        	}
	        }
        })
        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() 
        {
	        public void onClick(DialogInterface dialog, int whichButton)
	        {
	        	if (!mDestroyed)
	        	{
	          removeDialog(SHOWLASTFM_LOGOUT);
	          }
	        }
	    })
        .create();	    

// Shows d_msg as it was when the dialog is built; removing it on OK makes the next error rebuild
// it with new text.
case SHOWERROR_MSG:
    return new AlertDialog.Builder(this)
    .setIcon(android.R.drawable.ic_dialog_alert)
    .setTitle(getString(R.string.error))
    .setMessage(d_msg)
    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
    {
        public void onClick(DialogInterface dialog, int whichButton)
        {
        	if (!mDestroyed) 
        	{
        		removeDialog(SHOWERROR_MSG);
        	}
        }
    })
    .setNegativeButton(null, new DialogInterface.OnClickListener() 
    {
        public void onClick(DialogInterface dialog, int whichButton)
        {
        }
    })
    .create();	    
	
// Shown when another network type connects; both buttons remove it.
case NETWORK_SWITCHED:
    return new AlertDialog.Builder(this)
    .setIcon(android.R.drawable.ic_dialog_alert)
    .setTitle(getString(R.string.alert))
    .setMessage(getString(R.string.errconchanged))
    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
    {
        public void onClick(DialogInterface dialog, int whichButton)
        {
         removeDialog(NETWORK_SWITCHED); 
        }
    })
    .setNegativeButton(null, new DialogInterface.OnClickListener() 
    {
        public void onClick(DialogInterface dialog, int whichButton)
        {
      
          removeDialog(NETWORK_SWITCHED);
        }
    })
    .create();	

// Shown when the known network drops; both buttons remove it.
case NETWORK_DISCONNECTED:
    return new AlertDialog.Builder(this)
    .setIcon(android.R.drawable.ic_dialog_alert)
    .setTitle(getString(R.string.alert))
    .setMessage(getString(R.string.errinternetdisconnect))
    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
    {
        public void onClick(DialogInterface dialog, int whichButton)
        {
         removeDialog(NETWORK_DISCONNECTED); 
        }
    })
    .setNegativeButton(null, new DialogInterface.OnClickListener() 
    {
        public void onClick(DialogInterface dialog, int whichButton)
        {
          removeDialog(NETWORK_DISCONNECTED);
        }
    })
    .create();	     

	}


// Unknown ids give no dialog.
return null;
}  



/**
 * Player error callback, also used for local connection errors: stores the text, draws the paused
 * look, then asks updateHandler to remove the wait dialog and show the error.
 */
public void MediaPlayerError(String errorStr)
{   
	MediaStreamer.setUmecStatus(true);
	d_msg = errorStr;
    Message m = new Message();
    m.what = SHOWERROR_MSG;
    // The runnable is queued before the message on the same handler, so the paused look is drawn
    // before the error dialog opens.
    updateHandler.post(new Runnable() 
    {
        public void run() 
        {	
        	pausePic();
        	rightText.setText(getString(R.string.paused));
        }      
    });
    // The error dialog is skipped once the activity is destroyed; the runnable above is posted
    // even then.
    if (!mDestroyed) 
    {
        updateHandler.sendMessage(m);
    }
}

/**
 * Buffer fill callback: below 96 while playing shows the buffering label; 96 or more clears it.
 * Example: 40 shows buffering, 100 clears it.
 */
public void bufferingPercent(final int value) 
{
    if (!mDestroyed)
    {
        updateHandler.post(new Runnable() 
        {
            public void run()
            {
                // Outside playing the label is left to updateStatus.
                if (value < 96 && (MediaPlayerWrapper.getPlayersCurrentState() == TPlayerState.EPlaying))
                {
                    rightText.setText(getString(R.string.buffering));
                } 
                else if((MediaPlayerWrapper.getPlayersCurrentState() == TPlayerState.EPlaying))
                {
                    rightText.setText("");
                }
            }
        });
    }
}

/**
 * New track from the stream: a new artist triggers artist information and lyric lookups, the track
 * is stored, and on the UI thread the name and status bar change and the old artwork is dropped. A
 * track without '-' skips the lookups; the first '-' splits, so "Ab-Cd - Song" gives artist "Ab".
 */
public void currentPlayingTrack(String track)  
{
    try
    {
        final String itrack = track;
        // The picture file at entry, used below to see if a newer one arrived before the runnable
        // runs.
        final File oldPic = mArtPic;
        String artist = null;
        if (track.indexOf("-") != -1)
        {
            artist = track.substring(0, track.indexOf("-")).trim().toString();
        }
        if (artist != null && artist.length() > 0 )
        {
            if (MediaPlayerWrapper.getCurrentArtist() != null) 
            {
                // The same song reported again ends the call without any update.
                if (itrack.equals(MediaPlayerWrapper.getCurrentSong()))
                {
                    return;
                } 
                else 
                {
                    mRadioApiArtPic.getArtistInformation(artist.trim());
                    mRadApi.getTrackLyrics(artist.trim(),track.substring(track.indexOf("-") + 1).trim());
                    MediaPlayerWrapper.setArtistName(artist.trim());
                    // Empty mImagelink marks the picture lookup as pending, which onStart also
                    // reads.
                    mImagelink = "";
                }
            }
            else
            {
                MediaPlayerWrapper.setArtistName(artist.trim());
                mRadioApiArtPic.getArtistInformation(artist.trim());
                mRadApi.getTrackLyrics(artist.trim(), track.substring(track.indexOf("-") + 1).trim());
                MediaPlayerWrapper.setArtistName(artist);
                mImagelink = "";
            }
        }
        // The track is stored even when no artist could be found.
        MediaPlayerWrapper.setTrackName(track);
        if (!mDestroyed)
        {
            updateHandler.post(new Runnable() 
            {
                public void run() 
                {
                    if (itrack != null)
                    {
                        Use.NotifyStatusBar(NowPlaying.this, itrack,getString(R.string.app_name),getString(R.string.nowplaying) + ": " + itrack);
                        mArtistName.setText(itrack);
                        // Only the picture of the previous track is removed; if a newer one
                        // already replaced mArtPic, it is kept.
                        if (mArtPic != null && mArtPic == oldPic)
                        {
                            if (mArtPic.exists()) 
                            {
                                mArtPic.delete();
                            }
                            if(mArtistPic.getDrawable() != null && !((BitmapDrawable)mArtistPic.getDrawable()).getBitmap().isRecycled())
                            {
                                ((BitmapDrawable)mArtistPic.getDrawable()).getBitmap().recycle();
                            }
                            // The logo replaces the deleted picture, and showLogoIfPicLost then
                            // covers a recycled or missing drawable.
                            mArtistPic.setImageResource(R.drawable.nowplayinglogo);
                            showLogoIfPicLost();
                            // A collection is requested after the bitmap is recycled.
                            System.gc();
                        }
                    }
                }
            });
        }
    }
    catch(Exception e)
    {
        onError(e.getMessage());
    }

}

/**
 * Bitrate update from the player; text that is not an integer throws NumberFormatException to the
 * caller.
 */
public void updateBitrate(String bitrate) 
    {
        
        MediaPlayerWrapper.setBitrate(Integer.parseInt(bitrate));
    }
/**
 * Puts the logo back when the view holds a recycled bitmap or no drawable, and adds the pause icon
 * when the player is stopped; any exception leaves the view as it is.
 */
private void showLogoIfPicLost()
{
	try
	{
		if (mArtistPic.getDrawable() != null && ((BitmapDrawable) mArtistPic.getDrawable()).getBitmap().isRecycled())
		{
			Bitmap Pic = BitmapFactory.decodeResource(getResources(), R.drawable.nowplayinglogo);
		mArtistPic.setImageBitmap(Pic);
		}
	else if (mArtistPic.getDrawable() == null)
		{
		Bitmap bmg = BitmapFactory.decodeResource(getResources(), R.drawable.nowplayinglogo);
		mArtistPic.setImageBitmap(bmg);
		if (MediaPlayerWrapper.getPlayersCurrentState() == TPlayerState.EStopped)
		{
		pausePic();
		}
	       }
	}
	catch (Exception e)
	{

	}

}	
	
/**
 * Player state callback that sets the status label on the UI thread; a stopped player also gets
 * the pause overlay.
 */
public void updateStatus(final IMediaPlayerObserver.TMediaPlayerStatus status) 
{
	if (!mDestroyed)
	{
        updateHandler.post(new Runnable() 
        {
            public void run() 
            {
                switch (status)
                {
                case EConnecting:        	
                    rightText.setText(getString(R.string.connecting));
                break;
                
                case EBuffering:        	
                    rightText.setText(getString(R.string.buffering));
                break;
        
                case EStopped:        	
                    pausePic();
                    rightText.setText(getString(R.string.stopped));
                break;
                
                case EPaused:        	
                    rightText.setText(getString(R.string.paused));
                break;
                        
                case Eplaying:        	
                    rightText.setText("");
                break;
        
                default: break;
                }
                
            }        
        });
	}
}

// Draws the pause icon centred over the current artwork
private void pausePic() 
{
	// Every paused display sets the status through MediaStreamer first.
	MediaStreamer.setUmecStatus(true);
	try
	{
	Bitmap mBitmap1;
	try 
	{
		// The current artwork is the base unless it is missing or recycled, in which case the logo
		// is decoded.
		if (mArtistPic.getDrawable() != null && !((BitmapDrawable) mArtistPic.getDrawable()).getBitmap().isRecycled())
		{
	    	mBitmap1 = ((BitmapDrawable)mArtistPic.getDrawable()).getBitmap();
		}
		else 
		{
			mBitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.nowplayinglogo);
		}
	}
	catch (Exception e)
	{
		mBitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.nowplayinglogo);
	}
	Bitmap mBitmap2 =   BitmapFactory.decodeResource(getResources(),R.drawable.pause); 
	// The overlay copies the base's size and pixel configuration.
	Bitmap bmOverlay = Bitmap.createBitmap(mBitmap1.getWidth(), mBitmap1.getHeight(), mBitmap1.getConfig());
	Canvas canvas = new Canvas();
	canvas.setBitmap(bmOverlay);
	
	canvas.drawBitmap(mBitmap1, new Matrix(), null);
	// The icon is centred: a 200 by 200 base with a 50 by 50 icon puts it at 75, 75.
	canvas.drawBitmap(mBitmap2, (canvas.getWidth()/2) - (mBitmap2.getWidth()/2), (canvas.getHeight()/2) - (mBitmap2.getHeight()/2), null);
	mArtistPic.setImageBitmap(bmOverlay);
	}
	catch(RuntimeException e)
	{
	}

}


/**
 * Long press handler that opens the volume dialog.
 */
OnLongClickListener mArtistPicLongClick = new OnLongClickListener() 
{
@Override
public boolean onLongClick(View v) 
{
   // Returning false lets the normal click still fire on release, so the tap listener is removed
   // first to keep a long press from also toggling playback.
   v.setOnClickListener(null);
	showDialog(VOLUME_ID);
	return false;
}
};
/**
 * Resets cached picture, lyric and artist data and the stored display shape, so the next station
 * starts without the old track's details.
 */
public static void cleanUp()
{
	mImagelink = null;
	mLyricArtist = null;
    mLyricTrack =null;
    mLyricInfo = null;
	mArtistInfoName = null;
    mArtistInfoBio = null;
    mPreviousOrientation = 0;
}

/**
 * Forgets the Twitter login id, as done when the user changes account.
 */
public static void cleanUpTweetDetails() 
{
	mTwitterLoginId = null;
}
private void MakeToast(String pText) 
{
	Toast.makeText(this, pText, Toast.LENGTH_LONG).show();
}
/**
 * Last.fm error callback: an invalid session message marks scrobbling as requested and reopens the
 * login dialog if no session key remains; the error is always shown as a toast.
 */
public void onScrobblerError(final String error)
{
	updateHandler.post(new Runnable() 
			{
				public void run()
				{
					if(error.contains(getString(R.string.invalidsk)))
					{
						mScrobbleRequested = true;
						if(LfmWebServices.getSessionKey().length() <= 0)
						{
							showDialog(SHOW_LASTFMLOGIN);
						}
					}
					MakeToast(error);
				}
			});
}

/**
 * Last.fm success callback: with scrobbling on, the credentials are stored and the menu offers to
 * disable it; with it off, the menu offers to enable it.
 */
public void onScrobblerSuccess()
{
	updateHandler.post(new Runnable()
	{
		public void run()
		{	
			if(mLastfm.mScrobbleEnabled)
			{
			DbStoreWrapper.storeLastFmCredentials(mLastfm.getUserName(), mLastfm.getPassword());
			if(mScrobblemenu != null)
			 {
				mScrobblemenu.setTitle(R.string.disablescrobble);
			 }
			MakeToast(getString(R.string.scrobEnable));
			}
			else
			{ 
			if (mScrobblemenu != null)
				  {
				  mScrobblemenu.setTitle(R.string.enablescrobble);
				  }
			}
		}
	});
}
}
