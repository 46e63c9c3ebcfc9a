/*
 * Answers connectivity questions through the system ConnectivityManager. Each check fetches the
 * active network fresh on every call and reports false when there is none. The Context is used
 * only to look up the service.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

	public static ConnectivityManager getConnectivityManager(Context context) {
		return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * getActiveNetworkInfo returns null when no network is active, and the null test turns that
	 * into false.
	 */
	public static boolean isNetworkConnected(Context context) {
		NetworkInfo info = getConnectivityManager(context).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected(Context context) {
		NetworkInfo info = getConnectivityManager(context).getActiveNetworkInfo();
		return info != null
				&& info.getType() == ConnectivityManager.TYPE_WIFI
				&& info.isConnected();
	}

	private static final String[] networkTypeNames = {
			"未知",
			"WIFI",
			"2G",
			"3G",
			"4G",
	};
}
