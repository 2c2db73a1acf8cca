/*
 * Static helpers: a flag-gated debug log, checks on the active network, the app's single
 * status-bar notification, an MD5 hex digest, an RC4 cipher returning hex, and the current Unix
 * time in seconds. Md5Digest and RC4encode both end in toHex.
 */
package com.sylaza.utility;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.sylaza.R;
import com.sylaza.ui.NowPlaying;

import java.security.MessageDigest;

/**
 * Small helpers shared by the screens, the media classes and the web services.
 */
public class Use {

	public static void logger(String pTag, String pMessage) {
		if (GlobalDefines._ISLOG_ENABLED_)
			Log.d(pTag, pMessage);
	}

	public static boolean isNetConnected(Context pContext) {
		NetworkInfo info = ((ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// No active network gives null, which counts as not connected.
		return info != null && info.isConnected();
	}

	public static boolean isWiFiActive(Context pContext) {
		NetworkInfo info = ((ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// True only for a connected WiFi network; a connected mobile network gives false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * Posts the app's one status-bar notification, under the id R.string.app_name; it opens NowPlaying.
	 */
	public static void NotifyStatusBar(Context pContext, String pTicker, String pTitle, String pText) {
		NotificationManager manager = (NotificationManager) pContext.getSystemService(Context.NOTIFICATION_SERVICE);
		String channel = pContext.getString(R.string.app_name);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Channels exist from Android 8 on; the channel's id and name are both the app name.
			manager.createNotificationChannel(new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(pContext, channel);
		} else
			builder = new Notification.Builder(pContext);
		Intent intent = new Intent(pContext, NowPlaying.class);
		// With NowPlaying already in the task, the screens above it are closed instead of another
		// one stacking on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		builder.setSmallIcon(R.drawable.icon).setTicker(pTicker).setContentTitle(pTitle).setContentText(pText)
				.setContentIntent(PendingIntent.getActivity(pContext, 0, intent, PendingIntent.FLAG_IMMUTABLE));
		// Reusing the same id replaces the earlier notification, so at most one shows at a time.
		manager.notify(R.string.app_name, builder.build());
	}

	/** MD5 of the text as 32 lowercase hex digits. */
	public static String Md5Digest(String pText) {
		try {
			// The 16 digest bytes give 32 hex digits; the text is encoded as UTF-8 first, and
			// checked exceptions are rethrown as RuntimeException.
			return toHex(MessageDigest.getInstance("MD5").digest(pText.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** RC4 of the data under the key, hex-encoded so that it can stand in a URL. */
	public static String RC4encode(String pKey, String pData) {
		byte[] key = pKey.getBytes();
		byte[] data = pData.getBytes();
		int[] s = new int[256];
		for (int i = 0; i < 256; i++)
			s[i] = i;
		// Key scheduling swaps the 256 entries under the key bytes, taken cyclically, so the key
		// needs at least one byte.
		for (int i = 0, j = 0; i < 256; i++) {
			j = (j + s[i] + (key[i % key.length] & 0xff)) & 0xff;
			int t = s[i]; s[i] = s[j]; s[j] = t;
		}
		byte[] out = new byte[data.length];
		// Each output byte XORs a data byte with the next keystream byte; the same key applied to
		// the raw output bytes gives the data back.
		for (int k = 0, i = 0, j = 0; k < data.length; k++) {
			i = (i + 1) & 0xff;
			j = (j + s[i]) & 0xff;
			int t = s[i]; s[i] = s[j]; s[j] = t;
			out[k] = (byte) (data[k] ^ s[(s[i] + s[j]) & 0xff]);
		}
		return toHex(out);
	}

	public static int UnixTimeStamp() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	/**
	 * Each byte becomes two lowercase digits: 10 gives "0a" and -1 gives "ff", since %x adds 256
	 * to a negative Byte.
	 */
	private static String toHex(byte[] pBytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : pBytes)
			hex.append(String.format("%02x", b));
		return hex.toString();
	}
}
