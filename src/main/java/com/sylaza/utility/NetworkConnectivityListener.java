/*
 * Keeps one connectivity receiver on the application context; each broadcast caches its
 * NetworkInfo and posts every registered handler a message with that handler's what code.
 * startListening must come first, and stopListening unregisters the receiver and clears the cache.
 */
package com.sylaza.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import java.util.HashMap;

/**
 * Listens for connectivity broadcasts and sends each registered handler its message on every one.
 */
public class NetworkConnectivityListener {

	private Context mContext;
	private NetworkInfo mNetworkInfo;
	/**
	 * Maps each handler to the what of its message; registering the same handler again replaces
	 * its code.
	 */
	private final HashMap<Handler, Integer> mHandlers = new HashMap<Handler, Integer>();

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mNetworkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			// Iterates over a copy of the keys, so the map can change while the messages are
			// posted.
			for (Handler handler : mHandlers.keySet().toArray(new Handler[0]))
				handler.sendMessage(handler.obtainMessage(mHandlers.get(handler)));
		}
	};

	public synchronized void startListening(Context pContext) {
		// Comparing against the application context keeps repeated calls from registering the
		// receiver twice.
		if (mContext != pContext.getApplicationContext()) {
			mContext = pContext.getApplicationContext();
			mContext.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}

	public synchronized void stopListening() {
		if (mContext != null) {
			mContext.unregisterReceiver(mReceiver);
			mContext = null;
			mNetworkInfo = null;
		}
	}

	/**
	 * Null before the first broadcast and after stopListening.
	 */
	public NetworkInfo getNetworkInfo() {
		return mNetworkInfo;
	}

	public void registerHandler(Handler pHandler, int pWhat) {
		mHandlers.put(pHandler, pWhat);
	}

	public void unregisterHandler(Handler pHandler) {
		mHandlers.remove(pHandler);
	}
}
