/*
 * A stand-in for the app that adds the SDK: its Activity starts the SDK and prints each callback.
 */
package adplay.ir.stub;

import android.app.Activity;
import android.os.Bundle;

import adplay.ir.api.AdPlay;
import adplay.ir.api.AdPlayListener;

import org.json.JSONObject;

public class SampleActivity extends Activity implements AdPlayListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdPlay.init(this, "sample-app", "sample-developer", this);
    }

    public void onVideoFinished(JSONObject token) {
        System.out.println("app: video finished " + token);
    }

    public void onInstallFinished(JSONObject token) {
        System.out.println("app: install finished " + token);
    }

    public void onDownloadProgress(int percent) {
        System.out.println("app: download " + percent + "%");
    }

    public void onConnectionProgress(int percent) {
        System.out.println("app: connection " + percent + "%");
    }
}
