package adplay.ir.api.util;

import android.os.Build;

public class SdkInfo {
    /**
     * The SDK level of the running platform.
     */
    public static int getSdkInt() {
        return Build.VERSION.SDK_INT;
    }
}
