/*
 * Holds the SDK's process-wide state in static fields and starts it up. init records the activity,
 * ids and listener, loads the stored config into userPrefs and fills locationString from a
 * LocationTracker. It then runs one content cycle on a new background thread: run the cycle,
 * handle installed packages, schedule notifications, save the config, in that order. Other classes
 * in the package read these fields, so they see nulls until init (or the test base) sets them.
 * Listener callbacks go through forwarders that do nothing while no listener is set.
 */
package adplay.ir.api;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.widget.Toast;

import adplay.ir.api.util.SdkInfo;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The SDK's state and its start. The app calls init on its UI thread; the listener it gives
 * receives the callbacks below.
 */
public class AdPlay {

    /**
     * Application context taken in init, so it outlives the activity; isAdAvailableCached returns
     * false while it is null.
     */
    public static Context application;
    /**
     * The activity that showNotDownloadable and the message runnables draw on; showNotDownloadable
     * returns early while it is null.
     */
    public static Activity currentActivity;
    /**
     * Config JSON loaded by ContentStore.getConfig in init and written back by saveConfig at the
     * end of the background cycle; LaterClickListener stores nextPopup in it.
     */
    public static JSONObject userPrefs;
    public static JSONObject publicIp;
    public static JSONObject privateIp;
    public static String cipherPassword = "";
    public static String locationString;
    public static String extraId = "android";
    public static boolean enabled = true;
    public static boolean reportingEnabled = true;
    public static String appId;
    public static String developerId;
    /**
     * Package-private so the test base can install itself as the listener; each forwarder below
     * checks it for null.
     */
    static AdPlayListener listener;

    /**
     * Key and header names shared with the request code; each value is the name used on the wire.
     */
    public static final String developerIdKey = "developerId";
    public static final String applicationIdKey = "applicationId";
    public static final String parseAppIdHeader = "X-Parse-Application-Id";
    public static final String parseRestApiKeyHeader = "X-Parse-REST-API-Key";
    public static final String appKey = "appKey";
    public static final String secretKey = "secretKey";
    public static final String jsonContentType = "application/json";
    public static final String charsetName = "UTF-8";

    public static String tokenRequestUrl;
    public static String tokenBeginUrl;
    public static String tokenEndUrl;
    public static String tokenCheckUrl;

    static {
        // Runs once at class load so the four URLs are set before any call; setServer can repoint
        // them later.
        setServer("http://adnetwork.example/");
    }

    /**
     * Points the four server functions at the given base address.
     */
    public static void setServer(String baseUrl) {
        tokenRequestUrl = baseUrl + "tokenRequest";
        tokenBeginUrl = baseUrl + "tokenBegin";
        tokenEndUrl = baseUrl + "tokenEnd";
        tokenCheckUrl = baseUrl + "tokenCheck";
    }

    /**
     * activity must be non-null, since its application context is taken first; the method returns
     * as soon as the background thread has started, before the cycle ends.
     */
    public static void init(Activity activity, String appId, String developerId, AdPlayListener listener) {
        AdPlay.application = activity.getApplicationContext();
        AdPlay.currentActivity = activity;
        AdPlay.appId = appId;
        AdPlay.developerId = developerId;
        AdPlay.listener = listener;
        // Loaded before the thread starts, so the cycle and the final saveConfig both work on this
        // same object.
        AdPlay.userPrefs = ContentStore.getConfig(application);

        LocationTracker tracker = new LocationTracker(activity);
        // Joined as "lat,lng": a tracker reporting 35.7 and 51.4 gives "35.7,51.4", as
        // startRunsOneCycleAndLocation checks.
        AdPlay.locationString = tracker.getLatitude() + "," + tracker.getLongitude();

        // Network and file work runs here, off the calling thread; saveConfig comes last, so it
        // writes userPrefs after the other three steps have run.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ContentStore.runCycle(application);
                ContentStore.handleInstalledPackages();
                ContentStore.scheduleNotifications(application);
                ContentStore.saveConfig(application);
            }
        }).start();
    }

    /**
     * Each forwarder passes its argument through unchanged and drops the call while no listener is
     * set.
     */
    public static void onVideoFinished(JSONObject token) {
        if (listener != null)
            listener.onVideoFinished(token);
    }

    public static void onInstallFinished(JSONObject token) {
        if (listener != null)
            listener.onInstallFinished(token);
    }

    public static void notifyDownloadProgress(int percent) {
        if (listener != null)
            listener.onDownloadProgress(percent);
    }

    public static void notifyConnectionProgress(int percent) {
        if (listener != null)
            listener.onConnectionProgress(percent);
    }

    public static void showNotDownloadable() {
        if (currentActivity == null)
            return;
        // The toast is posted to the UI thread, so callers on background threads can use this
        // method.
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(currentActivity, "این محتوا قابل دانلود نیست", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * True when a stored token's content is among the cached files.
     */
    public static boolean isAdAvailableCached() {
        // Without init there is no context to list files or load tokens from.
        if (application == null)
            return false;
        File[] files = ContentDownloader.listContentFiles(application);
        ArrayList<JSONObject> tokens = ContentStore.loadTokens(application);
        // Compares every stored token's contentName with every cached file name and returns on the
        // first match; with no tokens or no files it falls through to false.
        for (int i = 0; i < tokens.size(); i++) {
            for (int j = 0; j < files.length; j++) {
                if (files[j].getName().equals(tokens.get(i).optString("contentName")))
                    return true;
            }
        }
        return false;
    }

    /**
     * The SDK's dialogs, themed where the platform allows.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    static AlertDialog createDialog(Activity activity) {
        // @TargetApi only quiets the lint check on the themed constructor; the runtime check below
        // keeps older platforms on the plain Builder.
        AlertDialog alertDialog;
        // The Builder constructor with a theme argument needs SDK 11 or later.
        if (SdkInfo.getSdkInt() >= Build.VERSION_CODES.HONEYCOMB)
            alertDialog = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT).create();
        else
            alertDialog = new AlertDialog.Builder(activity).create();
        return alertDialog;
    }

    /**
     * A message dialog with an OK button. Run on the UI thread.
     */
    static void showMessage(Activity activity, String message) {
        // The positive button gets a null listener, so pressing it only dismisses the dialog.
        AlertDialog alertDialog = createDialog(activity);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "\u0628\u0627\u0634\u0647", (DialogInterface.OnClickListener) null);
        alertDialog.show();
    }
}
