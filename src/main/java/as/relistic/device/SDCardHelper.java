/*
 * Returns the external storage root path, or an empty string when storage is not mounted
 * read-write or the lookup throws.
 */
package as.relistic.device;

public class SDCardHelper {

	// 获取手机SDCard根路径
	public static String GetSDCardPath() {
		try {
			String sdcardDir = "";
			String sDStateString = android.os.Environment.getExternalStorageState();
			if (!sDStateString.equals(android.os.Environment.MEDIA_MOUNTED)) {
				return sdcardDir;
			} else {
				return android.os.Environment.getExternalStorageDirectory()
						.toString();

			}
		} catch (Exception ex) {
			return "";
		}

	}
}
