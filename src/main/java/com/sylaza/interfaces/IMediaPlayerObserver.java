package com.sylaza.interfaces;

/** Interface for observers that monitor MediaPlayer related events. */
public interface IMediaPlayerObserver {
	enum TMediaPlayerStatus {
		EConnecting, EBuffering, EStopped, EPaused, Eplaying
	};

	void updateStatus(TMediaPlayerStatus aStatus);

	void MediaPlayerError(String aError);

	void updateBitrate(String aBitrate);

	void currentPlayingTrack(String aTrack);

	void bufferingPercent(int percent);

}
