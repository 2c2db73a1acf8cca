/*
 * Drives one stream download by starting a StreamDownloadThread for the URL given to setURL. It
 * moves mMediaPlayerState between EIdle, EPlaying, EPaused and EStopped. The observer and the
 * status flag are static, so the last constructor or updateObserver call decides who receives the
 * callbacks. These include calls that MediaService makes without an instance, such as
 * updateStatus.
 */
package com.sylaza.media;

import android.content.Context;
import android.util.Log;

import com.sylaza.R;
import com.sylaza.interfaces.IMediaPlayerObserver;
import com.sylaza.ui.NowPlaying;

public class MediaStreamer {

	private String m_Url = null;
	/**
	 * This field is shared by all instances, and each constructor replaces it.
	 */
	private static IMediaPlayerObserver mStreamObserver = null;
	private TPlayerState mMediaPlayerState = TPlayerState.EIdle;
	private static boolean mUmecPrepared = true;
	private Context mCxt = null;
	private StreamDownloadThread mPlayerThread = null;

	public enum TPlayerState {
		EBuffering, EPlaying, EPaused, EStopped, EIdle,

	}

	public MediaStreamer(IMediaPlayerObserver pObserver) {
		setUmecStatus(true);
		mMediaPlayerState = TPlayerState.EIdle;
		mStreamObserver = pObserver;
	}

	public TPlayerState mediaPlayerState() {
		return mMediaPlayerState;
	}

	public void setMediaPlayerState(TPlayerState state) {
		this.mMediaPlayerState = state;
	}

	public static void bufferingPercent(int value) {
		if (mStreamObserver != null) {
			mStreamObserver.bufferingPercent(value);
		}
	}

	public static void updateBitrate(String pBitrate) {
		if (mStreamObserver != null) {
			mStreamObserver.updateBitrate(pBitrate);
		}
	}

	public static void setSongName(String pSongName) {

		if (mStreamObserver != null && pSongName != null) {
			mStreamObserver.currentPlayingTrack(pSongName);
		}

		// Scrobbling needs a "-" after the first character. "Artist - Title" has index 7 and is
		// scrobbled, but "-Title" gives 0 and is skipped.
		if (pSongName != null && pSongName.indexOf("-") > 0) {
			if (NowPlaying.mLastfm != null && NowPlaying.mLastfm.mScrobbleEnabled) {
				NowPlaying.mLastfm.scrobble();
				NowPlaying.mLastfm.updateNowPlaying();
			}
		}

	}

	public static void setUmecStatus(Boolean pIsPrepared) {
		mUmecPrepared = pIsPrepared;
	}

	public static boolean isUmecPrepared() {
		return mUmecPrepared;
	}

	public void streamerError(String pError) {

		// With no observer or a null message, nothing happens, and the player is not stopped.
		if (mStreamObserver != null && pError != null) {
			stopPlayer();
			mStreamObserver.MediaPlayerError(pError);
		}
	}

	public static void updateStatus(IMediaPlayerObserver.TMediaPlayerStatus pStatus) {
		if (mStreamObserver != null) {
			mStreamObserver.updateStatus(pStatus);
		}
	}

	public void setURL(String pUrl) {

		m_Url = pUrl;

	}

	public void startStreaming(Context cxt) {

		try {

			mCxt = cxt;
			if (mPlayerThread != null) {
				stopPlayer();
			}

			// The state is set before the thread starts, so an early stopPlayer treats the stream
			// as running and stops the thread.
			mMediaPlayerState = TPlayerState.EPlaying;
			mPlayerThread = new StreamDownloadThread(this, m_Url, mCxt);
			mPlayerThread.start();

		} catch (Exception e) {
			// The observer gets the errknown text plus the exception, and streamerError also stops
			// the player.
			streamerError(mCxt.getString(R.string.errknown) + e.toString());
		}
	}

	public void stopPlayer() {

		try {
			// When the state is already stopped, only a still-live thread is stopped, and no
			// status is sent.
			if (mMediaPlayerState == TPlayerState.EStopped) {

				if (mPlayerThread != null && mPlayerThread.isAlive()) {
					mPlayerThread.stopAudio();
				}

			} else {

				// A paused thread still holds its stream, so it is stopped too.
				if (mMediaPlayerState == TPlayerState.EPlaying || mMediaPlayerState == TPlayerState.EPaused) {
					mMediaPlayerState = TPlayerState.EStopped;
					if (mPlayerThread != null) {
						mPlayerThread.stopAudio();
					}

				}

				// EPaused is also reported from EIdle or EBuffering, where no thread is told to
				// stop.
				updateStatus(IMediaPlayerObserver.TMediaPlayerStatus.EPaused);
				mMediaPlayerState = TPlayerState.EStopped;
				mPlayerThread = null;
				System.gc();
			}
		} catch (Exception ex) {
			Log.e(this.getClass().getName(), ex.toString());
		}

	}

	public void pausePlayer() {

		try {
			// Pausing is allowed only from EPlaying. From any other state the call does nothing.
			if (mMediaPlayerState == TPlayerState.EPlaying) {
				mMediaPlayerState = TPlayerState.EPaused;
				if (mPlayerThread != null) {
					mPlayerThread.pauseAudio();
				}
			}
		} catch (Exception ex) {
			Log.e(this.getClass().getName(), ex.toString());
		}

	}

	public void resumeAudio() {

		try {
			// Only the state changes here, and nothing is called on the download thread.
			if (mMediaPlayerState == TPlayerState.EPaused) {
				mMediaPlayerState = TPlayerState.EPlaying;

			}
		} catch (Exception ex) {
			Log.e(this.getClass().getName(), ex.toString());
		}

	}

	public void updateObserver(IMediaPlayerObserver pObserver) {
		mStreamObserver = pObserver;
	}

}
