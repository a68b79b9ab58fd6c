/*
 * Helpers for ad notifications: fetching a bitmap over HTTP, starting NotificationTask, and
 * looking up the host app's icon resource.
 */
package adplay.ir.api;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class NotificationHelper {
	/**
	 * Returns null on an I/O error; it can also return null when BitmapFactory can't decode the
	 * stream.
	 */
	public static Bitmap fetchBitmap(String urlString) {
		try {
			URL url = new URL(urlString);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(input);
			input.close();
			connection.disconnect();

			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static void showNotification(Context context, JSONObject adJson) {
		new NotificationTask(adJson, context).execute();
	}

	/**
	 * Returns 0 when the package is not found.
	 */
	static int getAppIcon(Context context, String packageName) {
		int appIcon = 0;

		try {
			PackageManager packageManager = context.getPackageManager();

			ApplicationInfo applicationInfo =
					packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);

			Resources resources = packageManager.getResourcesForApplication(applicationInfo);

			appIcon = applicationInfo.icon;
		} catch (NameNotFoundException e) {
		}

		return appIcon;
	}
}
