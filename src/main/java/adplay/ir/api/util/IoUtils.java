/*
 * Closes any Closeable while swallowing IOException, and accepts null, so cleanup code can call it
 * on streams that were never opened.
 */
package adplay.ir.api.util;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils {
    /**
     * Closes quietly; null is allowed.
     */
    public static void close(Closeable closeable) {
        if (closeable == null)
            return;
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
