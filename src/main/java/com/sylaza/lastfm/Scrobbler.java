/*
 * Reports played tracks to the Last.fm Audioscrobbler service over plain HTTP, and receives every
 * server reply through the INWCallback methods. HandShake stores the credentials and sends a radio
 * handshake request. A reply whose first line is "OK" fills the static session id, now-playing URL
 * and submission URL, then announces the current song through nowplaying. Other replies may retry
 * with the token-based handshake in createLastFMsession. nowplaying resets the shared play-time
 * counter and starts a ScrobbleTimer, and a later scrobble call stops that timer and submits the
 * track only if enough seconds were counted.
 */
package com.sylaza.lastfm;

import android.content.Context;

import com.sylaza.http.PlainHttp;
import com.sylaza.interfaces.INWCallback;
import com.sylaza.interfaces.IScrobbler;
import com.sylaza.media.MediaPlayerWrapper;
import com.sylaza.utility.Use;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class Scrobbler implements INWCallback {

	/**
	 * Shared by all instances: ScrobbleTimer adds one per second, nowplaying resets it to zero and
	 * scrobble compares it against its thresholds.
	 */
	private static int mPlayTime = 0;
	/**
	 * These three statics are filled in order from the lines of an "OK" handshake reply, so every
	 * instance uses the same session.
	 */
	private static String mLastFmSessionId = "";
	private static String mSubmissionUrl = "";
	private static String mNowPlayingUrl = "";
	private IScrobbler mCallback = null;
	private Context iContext = null;
	private String mUsername = "";
	private String mPassword = "";
	private String mArtistname = "";
	private String mTrackname = "";
	/**
	 * Becomes true after an "OK" handshake reply and false when building or sending a submission
	 * throws.
	 */
	public boolean mScrobbleEnabled = false;
	private ScrobbleTimer iTimer = null;

	
	 public Scrobbler(IScrobbler aCallback, Context aContext) { iContext = aContext;
	   mCallback = aCallback; }
	 

	/**
	 * Does nothing unless both credentials are non-empty. The auth token is md5(md5(password) +
	 * timestamp), where the timestamp is the decimal Unix time also sent as t, so the server can
	 * recompute it. The reply arrives later in OnNWResponse.
	 */
	public void createLastFMsession()
	{
		//Check if we have a saved last fm user name and password
		if(mUsername.length() >0 && mPassword.length() > 0)
		{
			String server = "http://post.audioscrobbler.com";
			String request = "";
			
			int timestamp = Use.UnixTimeStamp();
			
			request += "/?hs=true&p=1.2.1&c=mun&v=1.0&u=" + mUsername + "&t=" +
				timestamp + "&a=" + Use.Md5Digest(Use.Md5Digest(mPassword) + timestamp);
			
            
			
			PlainHttp ph = new PlainHttp(this,iContext);
			ph.get(server + request,null);
						
		} 
	}
	
	/**
	 * Copies of the credentials are kept because createLastFMsession reuses them when the server
	 * reports a bad or unknown session. Only the username is URL-encoded here, and exceptions are
	 * only printed.
	 */
	public void HandShake(String userName, String Password)
	{
		
		mUsername = new String(userName);
		mPassword = new String(Password);
		
		String server = "http://ws.audioscrobbler.com";
		String request = "";
		try 
		{
			request =  "/radio/handshake.php?username=" + URLEncoder.encode(mUsername, "UTF-8") + 
				"&passwordmd5=" + Use.Md5Digest(mPassword);
			
            			
			PlainHttp ph = new PlainHttp(this,iContext);
			ph.get(server + request,null);
		} 

		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	public void scrobble()
	{
		// The submission URL is whatever the last "OK" handshake stored, or empty before that.
		String server = getSubmissionUrl();
		int TrackLength = 120;
		
		// The timer is cancelled before the threshold test, so counting stops whether or not the
		// track is submitted.
		if(iTimer != null)
		{
			iTimer.cancel();
		}
		
		// With TrackLength fixed at 120, this is true exactly when mPlayTime > 60. For example, 61
		// counted seconds submit the track and 60 do not.
		if (mPlayTime > 240 || (mPlayTime > 60 && TrackLength > 30)) {
			try {

				// The [0]-indexed keys describe a single track in the submission, with the start
				// time taken as the current Unix time.
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(11);
				nameValuePairs.add(new BasicNameValuePair("s", mLastFmSessionId));
				nameValuePairs.add(new BasicNameValuePair("a[0]", mArtistname));
				nameValuePairs.add(new BasicNameValuePair("t[0]", mTrackname));
				nameValuePairs.add(new BasicNameValuePair("i[0]", Integer.toString(Use.UnixTimeStamp())));
				nameValuePairs.add(new BasicNameValuePair("o[0]", "Pwmp"));
				nameValuePairs.add(new BasicNameValuePair("r[0]", ""));
				nameValuePairs.add(new BasicNameValuePair("l[0]", Integer.toString(TrackLength)));
				nameValuePairs.add(new BasicNameValuePair("b[0]", "SylaZa"));
				nameValuePairs.add(new BasicNameValuePair("n[0]", ""));
				nameValuePairs.add(new BasicNameValuePair("m[0]", ""));

				
				PlainHttp ph = new PlainHttp(this,iContext);
				ph.post(server,null, nameValuePairs);
			
			} 
			catch (Exception e) 
			{
				// A failure disables scrobbling and resets the counter so the next track starts
				// fresh.
				mScrobbleEnabled = false;
				mPlayTime = 0;
				iTimer = null;
			}
		}
	}
	
	public void nowplaying(String ArtistName, String TrackName,
			int TrackLength, String AlbumName)
	{
		String server = getNowPlayingUrl();
				
		// Artist and track are kept so that scrobble can submit the same values later.
		mArtistname = new String(ArtistName);
		mTrackname = new String(TrackName);
		
		mPlayTime = 0;
		// Counting stops once mPlayTime reaches TrackLength. For example, with the 120 passed from
		// OnNWResponse the counter never exceeds 120.
		iTimer = new ScrobbleTimer(TrackLength);
		
		try {

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(11);
			nameValuePairs.add(new BasicNameValuePair("s", mLastFmSessionId));
			nameValuePairs.add(new BasicNameValuePair("a", mArtistname));
			nameValuePairs.add(new BasicNameValuePair("t", mTrackname));
			nameValuePairs.add(new BasicNameValuePair("b", AlbumName));
			nameValuePairs.add(new BasicNameValuePair("l", Integer.toString(TrackLength)));
			nameValuePairs.add(new BasicNameValuePair("n", ""));
			nameValuePairs.add(new BasicNameValuePair("m", ""));
						
			PlainHttp ph = new PlainHttp(this, iContext);
			ph.post(server, null, nameValuePairs);

		} catch (Exception e) {

		}
	}

	public static String getLastFmSessionId(){
		return mLastFmSessionId;
	}
	
	public static String getSubmissionUrl(){
		return mSubmissionUrl;
	}
	
	public static String getNowPlayingUrl(){
		return mNowPlayingUrl;
	}
	
	public String getUserName(){
		return mUsername;
	}
	
	public String getPassword(){
		return mPassword;
	}
	
	/**
	 * The setters write the static fields, so they change the values seen by every instance.
	 */
	public void setSessionID(String SessionId){
		mLastFmSessionId = SessionId;
	}
	
	public void setNowPlayingUrl(String nowPlayingUrl){
		mNowPlayingUrl = nowPlayingUrl;
	}
	
	public void setSubbmissionUrl(String submissionUrl){
		mSubmissionUrl = submissionUrl;
	}
	
	// Counts played seconds once per second until the given delay is reached
	class ScrobbleTimer {
		Timer timer;
		int delay = 0;

		/**
		 * Schedules a single run after 1000 ms. Each run schedules the next one, giving one
		 * increment per second.
		 */
		public ScrobbleTimer(int seconds) {
			delay = seconds;
			timer = new Timer();
			timer.schedule(new TimeIsUp(), 1000);
		}

		/**
		 * Stops the Timer thread, and any pending run is dropped.
		 */
		public void cancel() {
			timer.cancel();
		}

		class TimeIsUp extends TimerTask {
			public void run() {
				
				mPlayTime++;
				// For example, with delay 120 the task runs 120 times, about two minutes, before
				// the timer thread ends.
				if (mPlayTime >= delay) {
					timer.cancel(); // Terminate the timer thread
				}
				else
				{
					timer.schedule(new TimeIsUp(), 1000);
				
				}
			}
		}
	}

	@Override
	public void OnNWError(String errorString) {
		// Network errors are passed straight to the owner's callback.
		mCallback.onScrobblerError(errorString);
	}

	@Override
	public void OnNWResponse(HttpResponse httpResponse) 
	{
		// If reading the body fails, response stays empty, no branch below matches, and nothing
		// happens.
		String response = new String("");
		try {
			 response = EntityUtils.toString(httpResponse.getEntity());

			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		StringTokenizer st =  new StringTokenizer(response, "\n");
		
		String tok = st.hasMoreTokens() ? st.nextToken() : "";
		
		// The next three reply lines are read in a fixed order: session id, now-playing URL,
		// submission URL.
		if(tok.compareTo("OK") == 0 && st.hasMoreTokens())
		{
			// SessionId
			mLastFmSessionId = st.nextToken();
			mNowPlayingUrl = st.nextToken();
			mSubmissionUrl = st.nextToken();
			mScrobbleEnabled = true;
			
			// The song title is the text after its first "-", trimmed. For example, "Artist -
			// Song" gives "Song", and a title with no "-" is kept whole because indexOf returns -1
			// and -1 + 1 = 0.
			nowplaying(MediaPlayerWrapper.getCurrentArtist(), MediaPlayerWrapper.getCurrentSong().substring(
					MediaPlayerWrapper.getCurrentSong().indexOf("-") + 1).trim(), 120, "SylaZa");
			mCallback.onScrobblerSuccess();
		}
		else if(tok.indexOf("BADSESSION") >= 0)
		{
			//Try to create the session
			createLastFMsession();
		}
		else 
		{
			// A first line such as "session=FAILED" splits into a key and a value. A "FAILED"
			// value leads to the second line, which is read as "msg=..." and checked for "no such
			// user".
			StringTokenizer st2 = new StringTokenizer(tok, "=");
			
			if(st2.countTokens() > 1 && st2.nextToken().indexOf("session") >= 0)
			{
				if(st2.nextToken().indexOf("FAILED") >= 0)
				{
					String msgtok = st.nextToken();
					
					StringTokenizer msg =  new StringTokenizer(msgtok, "=");
					
					if(msg.countTokens() > 1 && msg.nextToken().indexOf("msg") >= 0)
					{
						if(msg.nextToken().indexOf("no such user") >= 0)
						{
							//Generate a callback to notify use on user name failure
							mCallback.onScrobblerError("Last.fm login failed, please check your Credentials");
						}
					}
				}
				else 
				{
					//Try to create the session
					createLastFMsession();
				}
			}
		}
	}

	/**
	 * Replies over HTTPS connections are ignored by this class.
	 */
	@Override
	public void OnNWResponse(HttpsURLConnection httpsUrlConnection) {
		
	}

	
}
