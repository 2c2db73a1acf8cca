/*
 * Keeps one process-wide MediaStreamer in static fields, together with the last URL, observer and
 * application context, plus now-playing metadata that callers set and read back. startStreaming
 * stops and replaces any existing streamer, pauseMediaPlayer stops it and drops it, and
 * resumeMediaPlayer rebuilds it from the saved URL, observer and context. While no streamer
 * exists, getPlayersCurrentState reports EStopped.
 */
package com.sylaza.media;

import android.content.Context;

import com.sylaza.interfaces.IMediaPlayerObserver;

public class MediaPlayerWrapper {

	private static MediaStreamer m_Player = null;
	private static String m_TrackName = null;
	private static String m_ArtistName = null;
	private static int m_Bitrate = 0;
	private static String m_StationName = null;
	private static String m_favStationId;
	private static String m_currentStationId;
	private static String mUrl;
	private static IMediaPlayerObserver mObserver;
	private static Context mContext;

	public static void startStreaming(String pUrl, IMediaPlayerObserver pObserver, Context context) {

		mUrl = pUrl;
		mObserver = pObserver;
		// Only the application context is stored, because this static field outlives the caller
		// and is reused by resumeMediaPlayer.
		mContext = context.getApplicationContext();

		// The old streamer is stopped first, so its download thread is told to stop before a new
		// streamer starts another.
		if (m_Player != null) {
			m_Player.stopPlayer();
			m_Player = null;
			System.gc();
		}

		m_Player = new MediaStreamer(pObserver);
		m_Player.setURL(pUrl);
		m_Player.startStreaming(mContext);

	}

	public static void updateObserver(IMediaPlayerObserver pObserver) {
		// With no streamer this does nothing, and the saved observer stays unchanged, so a later
		// resume still uses the older one.
		if (m_Player != null) {
			mObserver = pObserver;
			m_Player.updateObserver(pObserver);
		}
	}

	public static void resumeMediaPlayer() {
		if (m_Player != null) {
			m_Player.resumeAudio();
			// This restarts through startStreaming, which stops the streamer just resumed and
			// builds a new one. It relies on an earlier startStreaming having set mContext.
			if (mObserver != null && mUrl != null) {
				startStreaming(mUrl, mObserver, mContext);
			}
		}
	}

	public static void pauseMediaPlayer() {
		if (m_Player != null) {
			m_Player.stopPlayer();
			m_Player = null;
			System.gc();
		}
	}

	public static void setTrackName(String pTrackName) {
		m_TrackName = pTrackName;
	}

	public static void setArtistName(String pArtistName) {
		m_ArtistName = pArtistName;
	}

	public static void setBitrate(int pBitrate) {
		m_Bitrate = pBitrate;
	}

	public static void setStationName(String pStationName) {
		m_StationName = pStationName;
	}

	public static void setFavStationId(String pStationId) {
		m_favStationId = pStationId;
	}

	public static void setCurrentStationId(String pStationId) {
		m_currentStationId = pStationId;
	}

	public static String getCurrentSong() {
		// Unlike the artist and station getters, which can return null, this one returns an empty
		// string when no track is set.
		return (m_TrackName != null) ? m_TrackName : "";
	}

	public static String getCurrentArtist() {
		return m_ArtistName;
	}

	public static String getCurrentStation() {
		return m_StationName;
	}

	public static int getCurrentBitrate() {
		return m_Bitrate;
	}

	public static MediaStreamer.TPlayerState getPlayersCurrentState() {
		return (m_Player != null) ? m_Player.mediaPlayerState() : MediaStreamer.TPlayerState.EStopped;
	}

	public static String getCurrentUrl() {
		return mUrl;
	}

	public static String getfavStationId() {
		return m_favStationId;
	}

	public static String getCurrentStationId() {
		return m_currentStationId;
	}

	public static IMediaPlayerObserver getCurrentObserver() {
		return mObserver;
	}

}
