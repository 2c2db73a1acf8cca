/*
 * Shows a scrolling "now playing" line inside a padded vertical layout and keeps it current as the
 * player reports events. The constructor inflates one TextView, fills it from the wrapper's
 * current song or station, creates a Handler and then registers itself with MediaPlayerWrapper, so
 * callbacks reach a fully built view. Error and track callbacks post their work to that Handler,
 * so text changes run on the thread that built the ticker. A track change also updates the
 * wrapper's track and artist, deletes the cached artist picture when the artist differs, and
 * raises a status-bar notification.
 */
package com.sylaza.ui;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sylaza.R;
import com.sylaza.interfaces.IMediaPlayerObserver;
import com.sylaza.media.MediaPlayerWrapper;
import com.sylaza.utility.Use;

import java.io.File;

/**
 * Scrolling "now playing" ticker that follows the media player's track changes.
 */
public class Ticker extends LinearLayout implements IMediaPlayerObserver {
	TextView mTv;
	Context  mContext;
	Handler  mHandler;
    		
	public Ticker(Context context) {
		super(context);
		mContext = context;	
		
		LinearLayout.LayoutParams linearparams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		linearparams.topMargin = 5;
		this.setPadding(5, 5, 5, 5);		
		
		this.setLayoutParams(linearparams);
		this.setOrientation(LinearLayout.VERTICAL);
		this.setBackgroundResource(R.xml.tickershape);
		
		LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		mTv = (TextView)mInflater.inflate(R.layout.ticker,null);
		this.addView(mTv);
		mTv	= (TextView)this.findViewById(R.id.TextView01);
		// An empty song title falls back to the station name; the song value must not be null
		// here.
		String remark = MediaPlayerWrapper.getCurrentSong().length() > 0 ? MediaPlayerWrapper.getCurrentSong() : MediaPlayerWrapper.getCurrentStation();
		
		mTv.setText(mContext.getString(R.string.nowplaying) + ":  " + remark);
		// Selection is what lets a marquee-ellipsized TextView scroll its text.
		mTv.setSelected(true);
		// Bound to the looper of the constructing thread, which is where posted callbacks run.
		mHandler = new Handler();
		MediaPlayerWrapper.updateObserver(this);
    }
    
    public void MediaPlayerError(final String errorStr) {    	
    	mHandler.post( new Runnable() {  
    		public void run() {  
    			mTv.setText(errorStr);
    		}
    	});
    
    }
    
    public void currentPlayingTrack(final String track) {
    	mHandler.post( new Runnable() {  
    		public void run() {  
    			if(track != null) {
    				MediaPlayerWrapper.setTrackName(track);
    				String artist = null;
    				// Artist is the trimmed text before the first hyphen, so "Adele - Hello" gives
    				// "Adele"; with no hyphen it stays null and the stored artist is kept.
    				if(track.indexOf("-") != -1) artist = track.substring(0, track.indexOf("-")).trim().toString();

    				// a new artist invalidates the cached artist picture
    				if(artist != null && artist.length() > 0 && MediaPlayerWrapper.getCurrentArtist() != null && !artist.equals(MediaPlayerWrapper.getCurrentArtist())) {
    					if (NowPlaying.mImagelink != null && NowPlaying.mImagelink.length() > 0 )
    					{
    						File tempPic = new File(NowPlaying.mImagelink);
    						if(tempPic.exists()) tempPic.delete();
    					}
    					NowPlaying.mImagelink = ""; 
    					MediaPlayerWrapper.setArtistName(artist);
    				}

    				// As in the constructor, an empty title shows the station name instead.
    				String remark = track.length() > 0 ? track : MediaPlayerWrapper.getCurrentStation();    
    				Use.NotifyStatusBar(Ticker.this.getContext(), remark, Ticker.this.getContext().getString(R.string.app_name), mContext.getString(R.string.nowplaying) + ": " + remark);	
    				mTv.setText(mContext.getString(R.string.nowplaying) + ":  " + remark);    
    			} 
    		}
    	});
    
    }
    
    public void updateBitrate(final String bitrate) {    	
    	// A bitrate that is not a number leaves the stored bitrate unchanged.
    	try{ MediaPlayerWrapper.setBitrate(Integer.parseInt(bitrate));} catch(Exception e)  {}
    }
    
    public void bufferingPercent(final int value)
    {
    	
    }
    
    public void updateStatus(TMediaPlayerStatus ePlayerStatus) {
    	
    }
}
