/*
 * Signs and sends Last.fm API requests through PlainHttp and turns the text replies into
 * IScrobbler callbacks on the worker thread. getMobileSession obtains a session key that is kept
 * in a static field shared by all instances. The reply handler then runs love or, when NowPlaying
 * requested scrobbling, updateNowPlaying. updateNowPlaying saves the track and starts a
 * ScrobbleTimer that counts played seconds. scrobble stops that count and submits the track only
 * if enough seconds passed.
 */
package com.sylaza.lastfm;

import android.content.Context;

import com.sylaza.R;
import com.sylaza.http.PlainHttp;
import com.sylaza.interfaces.INWCallback;
import com.sylaza.interfaces.IScrobbler;
import com.sylaza.media.MediaPlayerWrapper;
import com.sylaza.ui.NowPlaying;
import com.sylaza.utility.Use;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/* Last.fm web service client: mobile session login, track.love,
 * track.updateNowPlaying and track.scrobble requests.
 * Results are reported through the IScrobbler callback
 * (onScrobblerSuccess / onScrobblerError).
 */
public class LfmWebServices implements INWCallback {
	/**
	 * An empty value means logged out; the key is set from a login reply and cleared by logout or
	 * by error code 9.
	 */
	private static String mSessionKey = "";
	/**
	 * The secret is only appended to signature strings and is never sent; the API key travels in
	 * every request.
	 */
	final String mSecret = "YOUR_LASTFM_API_SECRET";
	final String mApiKey = "YOUR_LASTFM_API_KEY";
	final String mBaseUrl = "http://ws.audioscrobbler.com/2.0/";
	private String mArtistName;
	private String mTrackName;
	/**
	 * Holds the seconds that ScrobbleTimer has counted since the last updateNowPlaying; the field
	 * is static, so all instances share it.
	 */
	private static int mPlayTime=0;
	private ScrobbleTimer mTimer = null;
	/**
	 * Becomes true on the first scrobble-requested login, so onScrobblerSuccess fires only once
	 * per instance.
	 */
	public boolean mScrobbleEnabled=false;
	private IScrobbler mCallback = null;
	private String mUsername;
	private String mPassword;
	Context iContext;

	public LfmWebServices(IScrobbler pCallback, Context pContext) {
		iContext = pContext;
		mCallback = pCallback;
	}

	public static String getSessionKey() {
		return mSessionKey;
	}

	public static void logout() {
		mSessionKey = "";
	}

	/**
	 * The auth token is the MD5 of the username followed by the MD5 of the password. The signed
	 * parameters go into a GET query string, and any failure while building it is silently
	 * ignored.
	 */
	public void getMobileSession(String username, String password) {
		mUsername = username;
		mPassword = password;
		String authToken = Use.Md5Digest(password);
		authToken = Use.Md5Digest(username + authToken);
		Map<String, String> params = map("api_key", mApiKey, "authToken",
				authToken, "username", username);
		String sig = createSignature("auth.getMobileSession", params, mSecret);
		// Now create the url
		String authurl;
		try {
			authurl = new String(mBaseUrl);
			authurl += "?";
			authurl += "api_key=" + mApiKey + "&";
			authurl += "authToken=" + authToken + "&";
			authurl += "method=" + "auth.getMobileSession" + "&";
			authurl += "username=" + URLEncoder.encode(username) + "&";
			authurl += "api_sig=" + sig;
			new PlainHttp(this, iContext).get(authurl, null);
		} catch (Exception e) {
		}
	}

	public void love() {
		String aArtist;
		aArtist = MediaPlayerWrapper.getCurrentArtist();
		String aTrack = "";
		// The title is whatever follows the first dash, trimmed: "A - B - C" gives "B - C". With
		// no dash, the track is empty.
		if (MediaPlayerWrapper.getCurrentSong().contains("-"))
			aTrack = MediaPlayerWrapper.getCurrentSong()
					.substring(
							MediaPlayerWrapper.getCurrentSong().indexOf("-") + 1)
					.trim();
		String loveurl = new String(mBaseUrl);
		final Map<String, String> params = map("api_key", mApiKey, "artist",
				aArtist, "sk", LfmWebServices.getSessionKey(), "track", aTrack);
		// The signature covers api_key, artist, sk, track and the method, but not api_sig, which
		// is added afterwards and sent as its own field.
		final String sig = createSignature("track.love", params, mSecret);
		params.put("api_sig", sig);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(11);
		nameValuePairs.add(new BasicNameValuePair("api_key", params
				.get("api_key")));
		nameValuePairs
				.add(new BasicNameValuePair("artist", params.get("artist")));
		nameValuePairs
				.add(new BasicNameValuePair("method", "track.love"));
		nameValuePairs.add(new BasicNameValuePair("sk", params.get("sk")));
		nameValuePairs.add(new BasicNameValuePair("track", params.get("track")));
		nameValuePairs.add(new BasicNameValuePair("api_sig",
				params.get("api_sig")));
		new PlainHttp(this, iContext).post(loveurl, null, nameValuePairs);
	}

	/**
	 * Resets the shared counter to zero with a new 120-second timer, and saves the artist and
	 * track that a later scrobble submits.
	 */
	public void updateNowPlaying() {
		if (mSessionKey != null) {
			mPlayTime=0;
			mTimer=new ScrobbleTimer(120);
			mArtistName = MediaPlayerWrapper.getCurrentArtist();
			mTrackName = "";
			if (MediaPlayerWrapper.getCurrentSong().contains("-"))
				mTrackName = MediaPlayerWrapper
						.getCurrentSong()
						.substring(
								MediaPlayerWrapper.getCurrentSong().indexOf("-") + 1)
						.trim();
			
			final Map<String, String> params = map("api_key", mApiKey, "artist",
					mArtistName, "sk", LfmWebServices.getSessionKey(), "track", mTrackName);
			final String sig = createSignature("track.updateNowPlaying", params, mSecret);
			params.put("api_sig", sig);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(11);
			nameValuePairs.add(new BasicNameValuePair("api_key", params
					.get("api_key")));
			nameValuePairs.add(new BasicNameValuePair("artist", params.get("artist")));
			nameValuePairs
					.add(new BasicNameValuePair("method", "track.updateNowPlaying"));
			nameValuePairs.add(new BasicNameValuePair("sk", params.get("sk")));
			nameValuePairs.add(new BasicNameValuePair("track", params.get("track")));
			nameValuePairs.add(new BasicNameValuePair("api_sig",
					params.get("api_sig")));
			new PlainHttp(this, iContext).post(mBaseUrl, null, nameValuePairs);
		}
	}
	
	public void scrobble() {
		int TrackLength=120;
		// Stopping the timer first freezes mPlayTime for the check below.
		if(mTimer!=null)mTimer.cancel();
		// Because TrackLength is fixed at 120, the second test reduces to more than 60 seconds
		// counted: 61 submits the track, while 60 sends nothing.
		if ((mPlayTime > 240)||(mPlayTime>60 && TrackLength>30)) {
				try{		
				// The keys carry the [0] index, and the timestamp is the time of sending. All of
				// these keys, plus the method, are signed.
				final Map<String, String> params = map("api_key", mApiKey, "artist[0]",
						mArtistName, "sk", LfmWebServices.getSessionKey(), "track[0]", mTrackName, "timestamp[0]", 
						Integer.toString(Use.UnixTimeStamp()));
				final String sig = createSignature("track.scrobble", params, mSecret);
				params.put("api_sig", sig);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(11);
				nameValuePairs.add(new BasicNameValuePair("api_key", params
						.get("api_key")));
				nameValuePairs.add(new BasicNameValuePair("artist[0]", params.get("artist[0]")));
				nameValuePairs.add(new BasicNameValuePair("method", "track.scrobble"));
				nameValuePairs.add(new BasicNameValuePair("sk", params.get("sk")));
				nameValuePairs.add(new BasicNameValuePair("track[0]", params.get("track[0]")));
				nameValuePairs.add(new BasicNameValuePair("timestamp[0]", params.get("timestamp[0]")));
				nameValuePairs.add(new BasicNameValuePair("api_sig",
						params.get("api_sig")));
				new PlainHttp(this, iContext).post(mBaseUrl, null, nameValuePairs);
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
	}

	public String getUserName() {
		return mUsername;
	}

	public String getPassword() {
		return mPassword;
	}

	/**
	 * Sorts the keys through a TreeMap, adds the method, joins each key and value with no
	 * separator, appends the secret and takes the MD5. For api_key=K, artist=A, track=T and method
	 * m, the input is "api_keyKartistAmethodmtrackT" followed by the secret. The caller's map is
	 * left unchanged.
	 */
	static String createSignature(String method, Map<String, String> params,
			String secret) {
		Map<String, String> sortedParams = new TreeMap<String, String>(params);
		sortedParams.put("method", method);
		StringBuilder b = new StringBuilder(100);
		for (Map.Entry<String, String> entry : sortedParams.entrySet()) {
			b.append(entry.getKey()).append(entry.getValue());
		}
		b.append(secret);
		final String sig = Use.Md5Digest(b.toString());
		return sig;
	}

	/**
	 * Pairs alternating arguments into a map: map("a","1","b","2") gives a=1 and b=2. An odd count
	 * throws, and a repeated key keeps its last value.
	 */
	public static Map<String, String> map(String... strings) {

		if (strings.length % 2 != 0)
			throw new IllegalArgumentException("strings.length % 2 != 0");

		final Map<String, String> mp = new HashMap<String, String>();

		for (int i = 0; i < strings.length; i += 2) {
			mp.put(strings[i], strings[i + 1]);
		}
		return mp;
	}

	@Override
	public void OnNWError(String errorString) {
		mCallback.onScrobblerError(errorString);
	}

	@Override
	public void OnNWResponse(HttpsURLConnection httpsUrlConnection) {
	}

	@Override
	public void OnNWResponse(HttpResponse httpResponse) {
		String stResp = "";
		try {
			// Bodies of 200, 400 and 403 replies all arrive here and are matched as text.
			stResp = EntityUtils.toString(httpResponse.getEntity());
			if (stResp.contains("<key>")) {
				// implies authentication is done sucessfully.Token for mobile
				// session
				mSessionKey = stResp.substring(stResp.indexOf("<key>") + 5,
						stResp.indexOf("</key>"));
				 // A pending love request wins, and the scrobble flag then stays set for a later
				 // login.
				 if(NowPlaying.mLoveRequested){
					NowPlaying.mLoveRequested = false;
					love();	
				 }
				 else if(NowPlaying.mScrobbleRequested){
					 if(mScrobbleEnabled==false){
						 mScrobbleEnabled=true;
					     mCallback.onScrobblerSuccess();
					 }
					 NowPlaying.mScrobbleRequested = false;
					 updateNowPlaying();
				 }
			} else if (stResp.contains("<lfm status=\"ok\">")) {
				//do nothing
			}
			else if(stResp.contains("<lfm status=\"failed\">") && stResp.contains("<error code=")){
				if(mTimer!=null)mTimer.cancel();//stop counting play time
				// "<error code=" is 12 characters long, so the substring runs from the opening
				// quote to the next ">". For <error code="9">, that gives "9" once the quotes are
				// removed.
				String errorCode = stResp.substring(
						stResp.indexOf("<error code=") + 12,
						stResp.indexOf(">", stResp.indexOf("<error code=") + 12))
						.replace("\"", "");
				int error;
				String errorMsg = "";
				try {
					error = Integer.parseInt(errorCode);
					// The codes grouped before the empty break leave no message, so no callback
					// follows for them. Any number that is not listed gets the unknown-error text.
					switch (error) {
					case 4:
						errorMsg = iContext.getString(R.string.lastfmloginfailed);
						break;
					case 9:
						logout();
						errorMsg = iContext.getString(R.string.invalidsk);
						break;
					case 11:
						errorMsg = iContext.getString(R.string.lastfmdown);
						break;
					case 16:
						errorMsg = iContext.getString(R.string.lastfmdown);
						break;
					case 2:
					case 3:
					case 5:
					case 6:
					case 7:
					case 10:
					case 13:
					case 26:
						break;
					default:errorMsg = iContext.getString(R.string.lastfmunknownerror);break;
					}
				} catch (Exception e) {
					errorMsg = iContext.getString(R.string.lastfmunknownerror);
				}
				if (errorMsg.length() > 0)
					mCallback.onScrobblerError(errorMsg);
			}
		} catch (Exception ex) {
			// Other failures, such as a missing closing tag, are only printed.
			ex.printStackTrace();
		}
	}
	/**
	 * Counts played seconds into mPlayTime by scheduling a one-shot task every second on its own
	 * Timer thread. Each task schedules the next one until delay is reached.
	 */
	class ScrobbleTimer {
		Timer timer;
		int delay=0;
		public ScrobbleTimer(int seconds) {
			delay = seconds;
            timer = new Timer();
			timer.schedule(new TimeIsUp(), 1000);
		}

		public void cancel() {
			timer.cancel();
		}

		class TimeIsUp extends TimerTask {
			public void run() {
				mPlayTime += 1; // in sec
				// With a delay of 120 and a counter starting at zero, the 120th tick cancels the
				// timer and leaves mPlayTime at 120.
				if (mPlayTime>=delay) {
					timer.cancel();
				} else {
					timer.schedule(new TimeIsUp(), 1000);
				}
			}
		}
	}
}
