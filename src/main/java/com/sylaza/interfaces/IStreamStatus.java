/*
 * Lets callers query a stream player's state and status and release the player.
 */
package com.sylaza.interfaces;

public interface IStreamStatus {
	public boolean stillIterating();

	public boolean isMediaPlaying();

	public boolean isMediaActive();

	public void getStreamStatus(IMediaPlayerObserver.TMediaPlayerStatus aStatus);

	public int returnReamining();
	
	public void releaseplayer();
}
