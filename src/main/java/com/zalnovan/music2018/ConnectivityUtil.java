/*
 * Reports whether the active network is connected, using a static application context that init
 * stores; isAvailable depends on init having run first.
 */
package com.zalnovan.music2018;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a connected network, from Android's ConnectivityManager.
 */
public final class ConnectivityUtil
{
	private static Context context;

	static void init(Context c)
	{
		context = c.getApplicationContext();
	}

	public static boolean isAvailable()
	{
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// When there is no active network the result is null, which counts as unavailable.
		return info != null && info.isConnected();
	}
}
