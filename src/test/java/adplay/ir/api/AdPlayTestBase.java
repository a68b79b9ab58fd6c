/*
 * Shared Robolectric fixture for the SDK tests. Before each test it runs AsyncTasks inline, grants
 * fine location and builds a resumed Activity. It writes AdPlay's static fields directly instead
 * of calling init, and resets ContentStore's updating and checking flags, since static state
 * survives between tests. It then starts a stub server with ads.json, points the SDK at it and
 * reports Wi-Fi as connected. Helpers drive the main looper, poll conditions, and read the latest
 * dialog and started intent. The listener methods record each callback as text in calls for
 * assertions.
 */
package adplay.ir.api;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import adplay.ir.stub.AdServerStub;
import adplay.ir.stub.StartSdk;
import ir.adPlay.plugin.adPlayActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Each test: a fresh app with an Activity on screen, the stand-in on a free port with ads.json,
 * the SDK pointed at it, Wi-Fi up, and this test as the app's listener.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AdPlayTestBase implements AdPlayListener {
    AdServerStub stub;
    Context context;
    Activity activity;
    final List<String> calls = new ArrayList<String>();

    @Before
    public void startSdk() throws Exception {
        // Runs each AsyncTask body on the calling thread, so its effects are visible as soon as
        // the call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        context = RuntimeEnvironment.getApplication();
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdPlay.application = context;
        AdPlay.currentActivity = activity;
        AdPlay.listener = this;
        AdPlay.cipherPassword = "";
        ContentStore.updating = false;
        ContentStore.checking = false;
        serve(null);
        network(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    /** Restarts the stand-in with the given data, or ads.json for null. */
    void serve(String data) throws Exception {
        if (stub != null)
            stub.stop();
        // Null data selects the ads.json fixture; otherwise the given JSON text is served, with
        // files taken from stubs/files.
        stub = data == null ? AdServerStub.start("ads.json") : new AdServerStub(data, new File("stubs/files"), 0);
        // Repointing after every restart keeps the SDK's URLs on the server that is currently
        // running.
        StartSdk.pointAt(stub, context);
    }

    /** The active network's type, or none for a negative type. */
    void network(int type) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type clears the active network, so DeviceInfo reports no connection; any
        // other type is reported as CONNECTED.
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // Polls at most 100 times with 100 ms sleeps, about ten seconds, draining the main looper
        // each round so posted work can run; on timeout it returns silently, and the caller's
        // assertions then fail.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
            idle();
        }
    }

    static String dialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null until some AlertDialog has been shown.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    Intent nextStarted() {
        // Each call removes one intent from Robolectric's queue, so consecutive calls walk the
        // launch order; the result is null once none are left.
        return shadowOf((Application) context).getNextStartedActivity();
    }

    /** The ad screen of the given type ("video" or "web") for the token, as the SDK starts it. */
    adPlayActivity adScreen(String type, JSONObject token) {
        // setup drives onCreate through resume, so adPlayActivity.me and the screen's views are
        // set when this returns.
        return Robolectric.buildActivity(adPlayActivity.class, new Intent(context, adPlayActivity.class)
                .putExtra("type", type).putExtra("json", token.toString())).setup().get();
    }

    JSONObject syncedToken() {
        // Fetches tokens from the stub server and returns the first stored one; get(0) throws if
        // the response held none.
        ContentStore.syncTokens(context);
        return ContentStore.loadTokens(context).get(0);
    }

    public void onVideoFinished(JSONObject token) {
        calls.add("video " + token.optString("tokenId"));
    }

    public void onInstallFinished(JSONObject token) {
        calls.add("install " + token.optString("tokenId"));
    }

    public void onDownloadProgress(int percent) {
        calls.add("download " + percent);
    }

    public void onConnectionProgress(int percent) {
        calls.add("connection " + percent);
    }
}
