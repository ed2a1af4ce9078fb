/*
 * Reads device identity strings: brand and model from the static build fields, and IMEI and IMSI
 * from the telephony service of the given context. Each getter turns any exception into an empty
 * string, so callers never get a throw.
 */
package as.relistic.device;

import android.content.Context;
import android.telephony.TelephonyManager;

public class InfoHelper {
	// 获取手机的品牌
	public static String GetBrand() {
		try {
			return android.os.Build.MANUFACTURER;
		} catch (Exception ex) {
			return "";
		}
	}

	// 获取手机的型号
	public static String GetModel() {
		try {
			return android.os.Build.MODEL;
		} catch (Exception ex) {
			return "";
		}
	}

	// 获取手机的IMEI号
	public static String GetIMEI(Context context) {
		try {
			// Without phone-state permission this call throws a SecurityException, which the catch
			// turns into "".
			TelephonyManager telephonemanage = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			return telephonemanage.getDeviceId();
		} catch (Exception ex) {
			return "";
		}
	}

	// 获取手机的IMSI号
	public static String GetIMSI(Context context) {
		try {
			TelephonyManager telephonemanage = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			return telephonemanage.getSubscriberId();
		} catch (Exception ex) {
			return "";
		}
	}

}
