/*
 * Answers device questions for the SDK. Whether a package is installed comes from a PackageManager
 * look-up, where NameNotFoundException means false. Network kind comes from activeNetwork, which
 * treats a present but unconnected network as none, so both type checks return false when offline.
 * getPublicIp only delegates to IpApiClient.
 */
package adplay.ir.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONObject;

public class DeviceInfo {

    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobileConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static boolean isNetworkAvailable(Context context) {
        return activeNetwork(context) != null;
    }

    /**
     * The IP look-up at the configured ipApi.
     */
    public static JSONObject getPublicIp() {
        return IpApiClient.postToApi();
    }

    /**
     * The active network while it is connected, else null.
     */
    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network; both that case and a
        // network that is not connected come back as null.
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected())
            return null;
        return info;
    }
}
