package com.sylaza.media;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;
import android.widget.SeekBar;

import com.sylaza.interfaces.IMediaPlayerObserver;
import com.sylaza.interfaces.IStreamStatus;
import com.sylaza.utility.Use;

import java.io.IOException;
import java.io.InputStream;

public class MediaService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, SeekBar.OnSeekBarChangeListener,
		MediaPlayer.OnSeekCompleteListener, IStreamStatus {

	/**
	 * MediaPlayer constants
	 */
	private static final int NOTIFICATION_ID = 1;
	/**
	 * This is set true in onCreate and false again in stopPlaying.
	 */
	public static boolean isRunning = false;
	private static final String LOG_TAG = MediaService.class.toString();
	private NotificationManager notificationManager;
	private static MediaPlayer mediaPlayer;
	private ShoutcastProxy proxy;
	private volatile boolean isPrepared = false; // Mediaplayer is prepared or not, field
										// will be always set with accordance to
										// Mediaplayer internal state
	private int bindCount = 0;
	/**
	 * stopPlaying sets this to break out of both loops in listen, and listen clears it on entry.
	 */
	private volatile boolean mStationSwitched = false;

	@Override
	public void onCreate() {
		// listen calls this again after releaseplayer has set the player to null, so each new
		// player gets these listeners.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnInfoListener(this);
		mediaPlayer.setOnPreparedListener(this);
		isRunning = true;
	}

	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// The service stops itself only when no bindings remain and nothing is playing. Returning
		// false means the framework will not call onRebind.
		bindCount--;
		if (!isPlaying() && bindCount == 0) {
			stopSelf();
		}
		return false;
	}

	public synchronized Boolean isPlaying() {
		// Before preparation this answers false and does not query the player. The getters below
		// return 0 in the same case.
		if (isPrepared) {
			return mediaPlayer.isPlaying();
		} else {
			return false;
		}
	}

	public synchronized int getPosition() {
		if (isPrepared) {
			return mediaPlayer.getCurrentPosition();
		} else {
			return 0;
		}
	}

	public synchronized int getDuration() {
		if (isPrepared) {
			return mediaPlayer.getDuration();
		} else {
			return 0;
		}
	}

	public synchronized int getCurrentPosition() {
		if (isPrepared) {
			return mediaPlayer.getCurrentPosition();
		} else {
			return 0;
		}
	}

	public synchronized void seekTo(int pos) {
		if (isPrepared) {
			mediaPlayer.seekTo(pos);
		}
	}

	public synchronized void play() {
		if (isPrepared) {
			mediaPlayer.start();
		}
	}

	public synchronized void pause() {
		if (isPrepared) {
			mediaPlayer.pause();
		}
		// The notification is cancelled even when the player was never prepared.
		if (notificationManager != null) {
			notificationManager.cancel(NOTIFICATION_ID);
		}
	}

	public synchronized void stop() {

		try {
			if (isPrepared && mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
			}
			Log.e("MediaService", "Stoping Service");
			stopSelf();
			// The observer is told EPaused even if the player was not playing.
			MediaStreamer.updateStatus(IMediaPlayerObserver.TMediaPlayerStatus.EPaused);
		} catch (Exception e) {
			Log.e("MediaService", e.getMessage());
		}
	}

	public synchronized void stopOnError() {

		try {

			if (isPrepared && mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
			}

			Log.e("MediaService", "Stoping Service");
			stopSelf();
			// The observer receives EStopped here. pauseMediaPlayer then calls stopPlayer on a
			// streamer that is playing, which reports EPaused as well.
			MediaStreamer.updateStatus(IMediaPlayerObserver.TMediaPlayerStatus.EStopped);
			MediaPlayerWrapper.pauseMediaPlayer();

		} catch (Exception e) {
			Log.e("MediaService", e.getMessage());
		}

	}

	/**
	 * Tries to set a connection to stream and start playing it
	 * 
	 * @param is
	 *            - InputStream, connection to the stream
	 * @param headers
	 *            - String, headers of connections
	 * @param bitRate
	 *            - int, max bitrate of stream
	 * @param metainfoInterval
	 *            - amount of data received until next meta-block
	 * @throws IllegalArgumentException
	 *             , IllegalStateException, IOException
	 */
	public void listen(InputStream is, String headers, int bitRate, int metainfoInterval) throws IllegalArgumentException, IllegalStateException, IOException {

		// Try to set up proxy to stream
		if (proxy == null) {
			// The proxy is built only once. Later calls reuse it and ignore the new stream,
			// headers and rates until releaseplayer sets proxy to null.
			proxy = new ShoutcastProxy(this);
			proxy.init(is, headers, bitRate, metainfoInterval);
			proxy.start();
		}

		String playUrl = String.format("http://127.0.0.1:%d/", proxy.getPort());

		// This is cleared so that a flag left over from an earlier stopPlaying does not end this
		// new attempt at once.
		mStationSwitched = false;

		boolean mediaPrecessed = false;
		int frameResetCount = 0;
		// Each reset-and-prepare round waits up to 12 × 22 sleeps of 500 ms, which is 132 s,
		// before the outer loop resets the player again. frameResetCount reaches 21 > 20 on the
		// 22nd sleep, and retryCount passes 10 on its 12th check.
		int frameResetCountMaxCount = 10;

		// Keep resetting and preparing the framework player on the local proxy
		// until it is prepared, the station is switched or the proxy gives up.
		while (!mediaPrecessed && !mStationSwitched && proxy != null && !proxy.isUMEC()) {

			// The lock keeps reset, setDataSource and prepareAsync from running between
			// stopPlaying's or onPrepared's locked steps.
			synchronized (this) {

				// releaseplayer drops the player; a listen after it makes a new one.
				if (mediaPlayer == null) {
					onCreate();
				}
				Use.logger("Frame Work", "Resetting");
				// reset returns the player to its idle state, which setDataSource requires on
				// every retry.
				mediaPlayer.reset();
				Use.logger("Frame Work", "Reset");
				mediaPlayer.setDataSource(playUrl);
				Use.logger("Frame Work", "Preparing");
				// prepareAsync returns at once, and the inner loop then polls isPrepared until
				// onPrepared sets it.
				mediaPlayer.prepareAsync();
			}

			int maxCount = 20;
			frameResetCount = 0;
			int retryCount = 0;
			while (!isPrepared && !mStationSwitched && proxy != null && !proxy.isUMEC()) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
				if (frameResetCount++ > maxCount) {
					frameResetCount = 0;
					Use.logger("Still ", "Waiting for Frame Work to prepare");
					if (retryCount++ > frameResetCountMaxCount) {
						break;
					}

				}

			}
			if (isPrepared) {
				mediaPrecessed = true;
			}
		}

	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		Use.logger("Frame Work", "Prepared");
		// The streamer's status is set to true each time preparation finishes.
		MediaStreamer.setUmecStatus(true);
		if (!isPrepared) {
			// On the first prepare, isPrepared is still false here, so playback is moved to the
			// start.
			mediaPlayer.seekTo(0);
		}
		MediaStreamer.updateStatus(IMediaPlayerObserver.TMediaPlayerStatus.Eplaying);
		synchronized (this) {
			// The flag is set only if the player still exists, so play below does nothing after a
			// release.
			if (mediaPlayer != null)
				isPrepared = true;
		}
		play();
	}

	public void stopPlaying() {
		mStationSwitched = true;

		if (proxy != null) {
			try {
				// A failure to stop the proxy is logged, and shutdown goes on.
				proxy.stop();
			} catch (Exception e) {
				Use.logger("Stop", e.getMessage() + " in service");
			}
		}

		synchronized (this) {
			if (mediaPlayer != null) {
				if (isPrepared) {
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.stop();
					}
					// Clearing the flag makes the getters return 0 or false until the next
					// prepare.
					isPrepared = false;
				}
			}
		}
		isRunning = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopPlaying();

	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int i) {
		Use.logger("Buffered ", String.valueOf(i) + "%");

	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Use.logger("Completed ", "Playback complete");
		// This uses the same rule as onUnbind: stop only when nothing is bound and nothing plays.
		if (bindCount == 0 && !isPlaying()) {
			stopSelf();
		}

	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Use.logger("Frame Work error", "FoundError(" + what + ", " + extra + ")");
		// Returning false leaves the error unhandled, so MediaPlayer goes on to call onCompletion.
		return false;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		switch (what) {
		default:
			Use.logger("Frame Work info", "FoundInfo(" + what + ", " + extra + ")");
			break;
		}
		return false;
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

	}

	@Override
	public boolean isMediaActive() {

		return false;
	}

	@Override
	public boolean isMediaPlaying() {

		try {
			// Unlike isPlaying, this does not check isPrepared. Any exception from the player
			// gives false.
			if (mediaPlayer != null) {
				return mediaPlayer.isPlaying();
			} else {
				return false;
			}
		} catch (Exception e) {
		}

		return false;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		Use.logger("Frame Work", "Seek Complete");

		MediaStreamer.updateStatus(IMediaPlayerObserver.TMediaPlayerStatus.EBuffering);
	}

	@Override
	public void getStreamStatus(IMediaPlayerObserver.TMediaPlayerStatus pStatus) {

		try {
			// Only EPaused and EStopped lead to any action, and every other status is ignored.
			switch (pStatus) {
			case EPaused:
				stop();
				break;

			case EStopped:
				stopOnError();
				break;
			}
		} catch (Exception e) {

		}
	}

	@Override
	public int returnReamining() {

		int returnCurrent = 0;

		try {

			// The result is the playback position in milliseconds while playing, and 0 otherwise.
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) {
					returnCurrent = mediaPlayer.getCurrentPosition();
				}
			}
		} catch (Exception e) {

		}

		return returnCurrent;
	}

	@Override
	public void releaseplayer() {
		try {
			if (mediaPlayer != null) {

				if (isPrepared) {
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.stop();
					}

				}
				// Errors from this seek, start and stop sequence are only logged, and the release
				// still runs.
				try {
					mediaPlayer.seekTo(0);
					mediaPlayer.start();
					mediaPlayer.stop();

				} catch (Exception err) {
					Use.logger("Frame Work Service ", "while releasing resourec " + err.getMessage());
				}
				mediaPlayer.release();
				// Setting player and proxy to null, and clearing isPrepared, makes the next listen
				// create both again.
				mediaPlayer = null;
				proxy = null;
				isPrepared = false;
				Use.logger("Frame Work Service", "resource release complete");

			}
		} catch (Exception e) {

		}

	}

	@Override
	public boolean stillIterating() {
		return isPrepared;
	}

}
