/*
 * Checks that NetWork.haveNetWorkd reports true when the connectivity manager's active network is
 * a connected Wi-Fi network, and false when there is no active network.
 */
package as.relistic.internet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetWorkTest {

	@Test
	public void connectedActiveNetworkOnly() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Builds a connected Wi-Fi NetworkInfo and installs it as the active network on the
		// shadowed ConnectivityManager.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(NetWork.haveNetWorkd(activity));
		// A null active network must read as no network.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(NetWork.haveNetWorkd(activity));
	}
}
