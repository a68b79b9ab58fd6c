package adplay.ir.api;

import org.json.JSONObject;

/**
 * Implemented by the app and given to AdPlay.init.
 */
public interface AdPlayListener {
    void onVideoFinished(JSONObject token);

    void onInstallFinished(JSONObject token);

    void onDownloadProgress(int percent);

    void onConnectionProgress(int percent);
}
