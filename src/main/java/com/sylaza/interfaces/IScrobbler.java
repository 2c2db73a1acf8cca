/*
 * Receives success, or an error message, from scrobbling requests.
 */
package com.sylaza.interfaces;

public interface IScrobbler {
	public void onScrobblerSuccess();
	public void onScrobblerError(String aError);
}
