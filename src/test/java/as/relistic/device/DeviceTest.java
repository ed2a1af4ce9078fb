/*
 * Checks the device helpers under Robolectric. InfoHelper must report the brand and model set on
 * the shadowed Build, and the device and subscriber IDs set on the shadowed TelephonyManager.
 * SDCardHelper must return the external storage path only while storage is mounted.
 */
package as.relistic.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

	@Test
	public void infoComesFromBuildAndTelephony() {
		ShadowBuild.setManufacturer("Relistic");
		ShadowBuild.setModel("R1");
		assertEquals("Relistic", InfoHelper.GetBrand());
		assertEquals("R1", InfoHelper.GetModel());

		Application app = RuntimeEnvironment.getApplication();
		// Grants READ_PHONE_STATE on the shadowed application first, so the telephony reads below
		// run with the permission held.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("861234567890123");
		shadowOf(tm).setSubscriberId("460001234567890");
		assertEquals("861234567890123", InfoHelper.GetIMEI(app));
		assertEquals("460001234567890", InfoHelper.GetIMSI(app));
		// A null context gives an empty string for both IDs, with no exception.
		assertEquals("", InfoHelper.GetIMEI(null));
		assertEquals("", InfoHelper.GetIMSI(null));
	}

	@Test
	public void sdCardPathOnlyWhenMounted() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals(Environment.getExternalStorageDirectory().toString(), SDCardHelper.GetSDCardPath());
		// Any state other than mounted, here unmounted, must give an empty path instead of the
		// directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertEquals("", SDCardHelper.GetSDCardPath());
	}
}
