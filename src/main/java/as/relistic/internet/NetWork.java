/*
 * Reports whether there is an active network that is both available and connected. The context
 * must be an Activity, because it is cast before use.
 */
package as.relistic.internet;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetWork {
	// 检查是否有wifi或联网
	public static boolean haveNetWorkd(Context context) {
		Activity netactivity = (Activity) context;
		ConnectivityManager connManager = (ConnectivityManager) netactivity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network this is null, and the method returns false.
		NetworkInfo NetworkInfo = connManager.getActiveNetworkInfo();
		if (NetworkInfo != null && NetworkInfo.isAvailable()
				&& NetworkInfo.isConnected()) {
			return true;
		}
		return false;
	}
}
