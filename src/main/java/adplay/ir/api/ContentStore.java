/*
 * Keeps AdPlay's on-disk state in per-kind folders under the app's files directory: one JSON file
 * per token and per notification, each named by its tokenId, plus a single config file that
 * mirrors AdPlay.userPrefs. syncTokens fetches a fresh token and notification set from the server
 * unless a stored video, or a survey while nextTokenRequest is still ahead, blocks it. It then
 * replaces both folders and prunes downloaded content that the new tokens no longer name. runCycle
 * and checkAndShow chain sync, download and display, each behind its own static flag so that an
 * overlapping call returns at once. downloadContent, showPopup and showNextContent work on the
 * first loaded token, chosen by contentType.
 */
package adplay.ir.api;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import adplay.ir.api.util.SdkInfo;
import ir.adPlay.plugin.adPlayActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentStore {

    /**
     * runCycle's re-entry flag: it is set at the start and cleared at the end of a pass, and a
     * call that sees it set does nothing.
     */
    static boolean updating = false;
    /**
     * The same kind of guard, used by checkAndShow only and independent of updating, so the two
     * methods can still overlap each other.
     */
    static boolean checking = false;


    /**
     * Overwrites the file named after the token with the token's JSON as UTF-8. The name comes
     * from server data, so isInsideFolder rejects any name whose canonical path leaves the token
     * folder, such as one starting with "../". An IOException from the check or from the write is
     * dropped.
     */
    public static void saveTokenFile(Context context, String name, JSONObject content) {
        try {
            OutputStream outputStream = null;
            byte[] input = content.toString().getBytes("UTF-8");
            File folder = getFolder(context, "token");
            File file = new File(folder, name);
            if (!isInsideFolder(folder, file))
                return;
            outputStream = new FileOutputStream(file, false);
            outputStream.write(input, 0, input.length);
            outputStream.flush();
            outputStream.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Same as saveTokenFile, but into the "notification" folder.
     */
    public static void saveNotificationFile(Context context, String name, JSONObject content) {
        try {
            OutputStream outputStream = null;
            byte[] input = content.toString().getBytes("UTF-8");
            File folder = getFolder(context, "notification");
            File file = new File(folder, name);
            if (!isInsideFolder(folder, file))
                return;
            outputStream = new FileOutputStream(file, false);
            outputStream.write(input, 0, input.length);
            outputStream.flush();
            outputStream.close();
        } catch (IOException ignored) {
        }
    }


    /**
     * Serialises the whole AdPlay.userPrefs object into the file config inside the config folder,
     * replacing it; this is the same file getConfig reads. The name is fixed here, so no folder
     * check is made.
     */
    public static void saveConfig(Context context) {
        try {
            OutputStream outputStream = null;
            byte[] input = AdPlay.userPrefs.toString().getBytes("UTF-8");
            File folder = getFolder(context, "config");
            File file = new File(folder, "config");
            outputStream = new FileOutputStream(file, false);
            outputStream.write(input, 0, input.length);
            outputStream.flush();
            outputStream.close();
        } catch (IOException ignored) {
        }
    }


    /**
     * Builds a default settings object first and then parses the file. The defaults are returned
     * only when the file is missing, unreadable or not valid JSON. A successfully parsed file is
     * returned as is, so keys missing from it are not filled in from the defaults.
     */
    public static JSONObject readConfig(Context context, File configFile) {
        String text;
        JSONObject config = null;
        JSONObject result = new JSONObject();

        // A missing file reports length 0; the FileInputStream below then throws
        // FileNotFoundException, which leads to the defaults.
        byte[] contents = new byte[(int) configFile.length()];

        try {
            // Timestamps start at 0 so every time gate is open on first run; the periods below are
            // milliseconds that get added to System.currentTimeMillis().
            result.put(ConfigKey.neverShowPopup.name(), false);
            result.put(ConfigKey.nextPopup.name(), 0);
            result.put(ConfigKey.nextTokenRequest.name(), 0);
            result.put(ConfigKey.totalView.name(), 0);
            result.put(ConfigKey.nextNotification.name(), 0);

            result.put(ConfigKey.requestPeriod.name(), 86400000); //once a day
            result.put(ConfigKey.ipApi.name(), "http://ip-api.com/json/");
            result.put(ConfigKey.displayPeriod.name(), 1000000);
            result.put(ConfigKey.laterPeriod.name(), 10800000); //three hours
            result.put(ConfigKey.notificationPeriod.name(), 86400000); //one day
            result.put(ConfigKey.pluginVersion.name(), 1.2);
            result.put(ConfigKey.platform.name(), AdPlay.extraId);


            BufferedInputStream buf = new BufferedInputStream(
                    new FileInputStream(configFile));
            buf.read(contents, 0, contents.length);
            buf.close();
            // Decoding uses UTF-8, matching how the save methods encode.
            text = new String(contents, "UTF-8");
            config = new JSONObject(text);
        } catch (FileNotFoundException e) {
            return result;
        } catch (IOException e) {
            return result;
        } catch (JSONException e) {
            return result;
        }
        return config;
    }

    /**
     * Uses the same read path as readConfig but has no defaults: it returns null when the file
     * cannot be opened, read or parsed, and loadTokens and loadNotifications use that null to skip
     * the file.
     */
    public static JSONObject readJsonFile(Context context, File configFile) {
        String text;
        JSONObject json = null;
        byte[] contents = new byte[(int) configFile.length()];

        try {
            BufferedInputStream buf = new BufferedInputStream(
                    new FileInputStream(configFile));
            buf.read(contents, 0, contents.length);
            buf.close();
            text = new String(contents, "UTF-8");
            json = new JSONObject(text);
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } catch (JSONException e) {
        }
        return json;
    }


    /**
     * Canonical paths resolve ".." and symbolic links. The appended separator stops a sibling
     * folder whose name merely begins with the same text from passing the prefix test.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Resolves filesDir/<package name>/adPlay<name>, for example adPlaytoken for "token", and
     * creates it and any missing parents when it is not yet a directory.
     */
    public static File getFolder(Context context, String name) {
        File homeStore = new File(context.getFilesDir() + File.separator + context.getPackageName() + File.separator + "adPlay" + name);
        if (!homeStore.isDirectory())
            homeStore.mkdirs();
        return homeStore;
    }

    /**
     * Empties the token folder so that a following saveTokens leaves only the new set.
     */
    public static void clearTokens(Context context) {
        File homeStore = getFolder(context, "token");
        File[] listFiles = homeStore.listFiles();
        for (int i = 0; i < listFiles.length; i++) {
            listFiles[i].delete();
        }
    }

    public static void clearNotifications(Context context) {
        File homeStore = getFolder(context, "notification");
        File[] listFiles = homeStore.listFiles();
        for (int i = 0; i < listFiles.length; i++) {
            listFiles[i].delete();
        }
    }

    /**
     * Deletes the file whose name equals the token's tokenId, the name saveTokenFile used; a token
     * without tokenId matches no file.
     */
    public static void deleteToken(Context context, JSONObject token) {
        File homeStore = getFolder(context, "token");
        File[] listFiles = homeStore.listFiles();
        for (int i = 0; i < listFiles.length; i++) {
            try {
                if (listFiles[i].getName().equals(token.getString("tokenId")))
                    listFiles[i].delete();
            } catch (JSONException e) {
            }
        }
    }

    /**
     * The notification counterpart of deleteToken, matching on tokenId in the notification folder.
     */
    public static void deleteNotification(Context context, JSONObject token) {
        File homeStore = getFolder(context, "notification");
        File[] listFiles = homeStore.listFiles();
        for (int i = 0; i < listFiles.length; i++) {
            try {
                if (listFiles[i].getName().equals(token.getString("tokenId")))
                    listFiles[i].delete();
            } catch (JSONException e) {
            }
        }
    }


    /**
     * Each entry is written under its tokenId; an entry without one is skipped and the rest are
     * still written.
     */
    public static void saveNotifications(Context context, ArrayList<JSONObject> notifications) {
        for (int i = 0; i < notifications.size(); i++) {
            try {
                saveNotificationFile(context, notifications.get(i).getString("tokenId"), notifications.get(i));
            } catch (JSONException e) {
            }
        }
    }

    public static void saveTokens(Context context, ArrayList<JSONObject> tokens) {
        for (int i = 0; i < tokens.size(); i++) {
            try {
                saveTokenFile(context, tokens.get(i).getString("tokenId"), tokens.get(i));
            } catch (JSONException e) {
            }
        }
    }


    /**
     * The order follows File.listFiles, which guarantees none, so the "first" token used by the
     * display methods is whichever file the platform lists first.
     */
    public static ArrayList<JSONObject> loadTokens(Context context) {
        File store = getFolder(context, "token");
        File[] listFiles = store.listFiles();
        ArrayList<JSONObject> tokens = new ArrayList<JSONObject>();
        JSONObject token;
        for (int i = 0; i < listFiles.length; i++) {
            token = readJsonFile(context, listFiles[i]);
            if (token != null)
                tokens.add(token);
        }
        return tokens;
    }

    public static ArrayList<JSONObject> loadNotifications(Context context) {
        File store = getFolder(context, "notification");
        File[] listFiles = store.listFiles();
        ArrayList<JSONObject> tokens = new ArrayList<JSONObject>();
        JSONObject token;
        for (int i = 0; i < listFiles.length; i++) {
            token = readJsonFile(context, listFiles[i]);
            if (token != null)
                tokens.add(token);
        }
        return tokens;
    }


    /**
     * Reads the file that saveConfig writes, falling back to readConfig's defaults.
     */
    public static JSONObject getConfig(Context context) {
        File store = getFolder(context, "config");
        File config = new File(store, "config");
        return readConfig(context, config);
    }


    public static void syncTokens(Context context) {
        // Before init there is no config to read or advance.
        if (AdPlay.userPrefs == null)
            return;

        ArrayList<JSONObject> tokens = ContentStore.loadTokens(context);
        long currentTime = System.currentTimeMillis();
        try {
            for (int i = 0; i < tokens.size(); i++) {
                // A stored video token, or a survey token while nextTokenRequest is still ahead,
                // ends the sync here without contacting the server, so pending content is not
                // replaced.
                if (tokens.get(i).getString("contentType").equals("video") || (tokens.get(i).getString("contentType").equals("survey") && AdPlay.userPrefs.getLong(ConfigKey.nextTokenRequest.name()) > currentTime))
                    return;
            }

            // The next request is first pushed ten seconds ahead, so even a failed fetch delays
            // the next pass past the survey check.
            AdPlay.userPrefs.put(ConfigKey.nextTokenRequest.name(), currentTime + 10000); // ten seconds later
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        if (AdPlay.userPrefs != null) {
            try {
                // Progress goes 0, then 50 on Wi-Fi only, then 70 after the IP lookup, then 100
                // once the server answers.
                AdPlay.notifyConnectionProgress(0);
                // The public IP is looked up only while cipherPassword is shorter than two
                // characters; without Wi-Fi or mobile data that case ends the sync. A longer
                // cipherPassword skips the lookup and goes straight to fetchConfig.
                if (DeviceInfo.isWifiConnected(context) && AdPlay.cipherPassword.length() < 2) {
                    AdPlay.notifyConnectionProgress(50);
                    AdPlay.publicIp = IpApiClient.postToApi();
                    AdPlay.notifyConnectionProgress(70);
                } else if (DeviceInfo.isMobileConnected(context) && AdPlay.cipherPassword.length() < 2) {
                    AdPlay.publicIp = IpApiClient.postToApi();
                    AdPlay.notifyConnectionProgress(70);
                } else if (AdPlay.cipherPassword.length() < 2) {
                    return;
                }

                Hashtable<String, ArrayList<JSONObject>> tokensTable = ApiClient.fetchConfig();

                // A null table leaves the stored tokens and notifications, and the ten-second
                // nextTokenRequest, unchanged.
                if (tokensTable != null) {
                    AdPlay.notifyConnectionProgress(100);
                    ArrayList<JSONObject> newTokens = tokensTable.get("tokens");
                    // Old token files are removed before the new list is written, so the folder
                    // holds only the server's latest set.
                    ContentStore.clearTokens(context);
                    ContentStore.saveTokens(context, newTokens);
                    // Example: with requestPeriod 86400000, a sync at time T sets the next request
                    // time to T + 86400000, one day later.
                    AdPlay.userPrefs.put(ConfigKey.nextTokenRequest.name(), currentTime + AdPlay.userPrefs.getLong(ConfigKey.requestPeriod.name()));

                    ArrayList<String> newContents = new ArrayList<String>();
                    for (int i = 0; i < newTokens.size(); i++)
                        newContents.add(newTokens.get(i).getString("contentName"));

                    // A downloaded file is kept only if its name equals some new token's
                    // contentName; every other file is deleted.
                    File[] contents = ContentDownloader.listContentFiles(context);
                    for (int i = 0; i < contents.length; i++) {
                        if (!newContents.contains(contents[i].getName()))
                            contents[i].delete();
                    }

                    ArrayList<JSONObject> newNotifications = tokensTable.get("notifications");
                    // Notifications are replaced the same way as tokens: the folder is cleared
                    // first and then the new list is written.
                    ContentStore.clearNotifications(context);
                    ContentStore.saveNotifications(context, newNotifications);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Downloads only the first loaded token's content, passing on its forceDownload flag. A token
     * missing contentUrl, contentName or forceDownload ends in the catch and nothing is
     * downloaded.
     */
    public static void downloadContent(Context context) {
        ArrayList<JSONObject> tokens = ContentStore.loadTokens(context);
        try {
            if (tokens.size() == 0) return;
            int index = 0;
            ContentDownloader.downloadContent(context, tokens.get(index).getString("contentUrl"), tokens.get(index).getString("contentName"), tokens.get(index).getBoolean("forceDownload"));
        } catch (JSONException e) {
            return;
        }
    }


    /**
     * Branches on the first token's contentType. Video and survey tokens get a confirmation dialog
     * on the UI thread. An installation token first reports its status to the server, then either
     * starts the install flow or, if the server answers false, deletes the token. Any other type
     * does nothing.
     */
    public static void showPopup(Context context) {

        // With no network or no tokens, a notice runnable is posted instead, but only when an
        // activity is present.
        if (!DeviceInfo.isNetworkAvailable(context)) {
            if(AdPlay.currentActivity != null)
                AdPlay.currentActivity.runOnUiThread(new NoNetworkRunnable());
            return;
        }
        ArrayList<JSONObject> tokens = ContentStore.loadTokens(context);

        if (tokens.size() == 0) {
            if(AdPlay.currentActivity != null)
                AdPlay.currentActivity.runOnUiThread(new NoContentRunnable());
            return;
        }

        try {
            int index = 0;

            if (tokens.get(index).getString("contentType").equals("video") || tokens.get(index).getString("contentType").equals("survey")) {
                showDialog(context, tokens.get(index));
            } else if (tokens.get(index).getString("contentType").equals("installation")) {
                // A null response neither installs nor deletes, so the token stays stored for a
                // later call.
                JSONObject response = ApiClient.sendStatus(tokens.get(index));

                if (response != null && response.getBoolean("result"))
                    handleInstallation(context, tokens.get(index));

                if (response != null && !response.getBoolean("result"))
                    deleteToken(context, tokens.get(index));
            }
        } catch (JSONException e) {
        }
    }

    private static void showDialog(Context context, JSONObject content) {
        if(AdPlay.currentActivity != null)
            AdPlay.currentActivity.runOnUiThread(new ContentDialogTask(content, context));
    }


    /**
     * Requires a current activity both for posting InstallRunnable and for the notices AdPlay
     * shows.
     */
    public static void handleInstallation(Context context, JSONObject token) {
        if (AdPlay.currentActivity == null)
            return;
        try {
            // if the package is already installed, send the result to the server and delete the token,
            // otherwise ask the user to install it
            if (DeviceInfo.isPackageInstalled(token.getString("packageIdentifier"), context)) {
                JSONObject statusResponse = ApiClient.sendStatus(token);
                // Returning before deleteToken keeps the token so a later call can report it
                // again.
                if (statusResponse == null)
                    return;
                if (statusResponse.getBoolean("result"))
                    AdPlay.onInstallFinished(token);
                else
                    AdPlay.showNotDownloadable();
                // The token is removed after either server answer, so an installed package is
                // reported only once.
                ContentStore.deleteToken(context, token);
            } else
                AdPlay.currentActivity.runOnUiThread(new InstallRunnable(token, context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts DownloadCompleteDialogRunnable for a downloaded file, but only when the network is up
     * and an activity exists.
     */
    private static void showCachedNotice(Context context, JSONObject content, File contentFile) {
        if (!DeviceInfo.isNetworkAvailable(context))
            return;

        if(AdPlay.currentActivity != null)
            AdPlay.currentActivity.runOnUiThread(new DownloadCompleteDialogRunnable(content, context, contentFile));
    }


    /**
     * Unlike showPopup, this skips the confirmation dialog and launches adPlayActivity directly
     * with the token JSON. A video token gets type "video" and a survey token gets type "web";
     * installation and other types are ignored.
     */
    private static void showNextContent(Context context) {

        if (!DeviceInfo.isNetworkAvailable(context)) {
            if(AdPlay.currentActivity != null)
                AdPlay.currentActivity.runOnUiThread(new NoNetworkRunnable());
            return;
        }
        ArrayList<JSONObject> tokens = ContentStore.loadTokens(context);

        if (tokens.size() == 0) {
            if(AdPlay.currentActivity != null)
                AdPlay.currentActivity.runOnUiThread(new NoContentRunnable());
            return;
        }

        try {
            int index = 0;

            if (tokens.get(index).getString("contentType").equals("video")) {
                long currentTime = System.currentTimeMillis();

                // Advances nextPopup the same way ContentDialogTask does, so opening content
                // directly also delays the next automatic popup by displayPeriod.
                if (AdPlay.userPrefs != null)
                    AdPlay.userPrefs.put(ConfigKey.nextPopup.name(), currentTime + AdPlay.userPrefs.getLong(ConfigKey.displayPeriod.name()));

                Intent myIntent = new Intent(context, adPlayActivity.class);
                myIntent.putExtra("type", "video");
                // NEW_TASK is required because context may be an Application rather than an
                // Activity.
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                myIntent.putExtra("json", tokens.get(index).toString());
                context.startActivity(myIntent);
            } else if (tokens.get(index).getString("contentType").equals("survey")) {
                long currentTime = System.currentTimeMillis();

                if (AdPlay.userPrefs != null)
                    AdPlay.userPrefs.put(ConfigKey.nextPopup.name(), currentTime + AdPlay.userPrefs.getLong(ConfigKey.displayPeriod.name()));

                Intent myIntent = new Intent(context, adPlayActivity.class);
                myIntent.putExtra("type", "web");
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                myIntent.putExtra("json", tokens.get(index).toString());
                context.startActivity(myIntent);
            }
        } catch (JSONException e) {
        }
    }


    /**
     * One background pass: sync, then download when AdPlay.enabled is set, then post the cached-ad
     * popup, then the token popup when it is due.
     */
    public static void runCycle(Context context) {

        if (updating)
            return;

        updating = true;

        ContentStore.syncTokens(context);

        if (AdPlay.enabled) {
            ContentStore.downloadContent(context);
        }


        if (AdPlay.isAdAvailableCached() && AdPlay.currentActivity != null) {
            AdPlay.currentActivity.runOnUiThread(new PopupRunnable());
        }


        long currentTime = System.currentTimeMillis();
        try {
            // The "not greater" test treats a nextPopup equal to now as due, and the default of 0
            // makes the first check due; neverShowPopup must be false and reporting enabled.
            if (AdPlay.userPrefs != null && !(AdPlay.userPrefs.getLong(ConfigKey.nextPopup.name()) > currentTime) && !AdPlay.userPrefs.getBoolean(ConfigKey.neverShowPopup.name()) && AdPlay.reportingEnabled)
                ContentStore.showPopup(context);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        updating = false;
    }

    public static void checkAndShow(Context context, boolean showPopup) {
        if (checking)
            return;

        checking = true;

        ContentStore.syncTokens(context);

        // Unlike runCycle, this downloads regardless of AdPlay.enabled.
        ContentStore.downloadContent(context);

        long currentTime = System.currentTimeMillis();
        try {
            // A cipherPassword longer than two characters bypasses the nextPopup and
            // neverShowPopup gates. Example: a length of exactly 2 skips the IP lookup in
            // syncTokens yet does not bypass these gates here.
            if (AdPlay.cipherPassword.length() > 2 || (AdPlay.userPrefs != null && !(AdPlay.userPrefs.getLong(ConfigKey.nextPopup.name()) > currentTime) && !AdPlay.userPrefs.getBoolean(ConfigKey.neverShowPopup.name()))) {
                // showPopup asks first through a dialog or the install flow, while showNextContent
                // opens video or survey content directly.
                if (showPopup)
                    ContentStore.showPopup(context);
                else
                    ContentStore.showNextContent(context);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        checking = false;
    }


    /**
     * Runs handleInstallation for each stored installation token whose package is already present,
     * which reports the token and deletes it. currentActivity is passed as the context, and
     * handleInstallation returns at once when it is null.
     */
    public static void handleInstalledPackages() {
        if (AdPlay.application == null)
            return;
        ArrayList<JSONObject> tokens = ContentStore.loadTokens(AdPlay.application);

        if (tokens == null)
            return;

        for (int i = 0; i < tokens.size(); i++) {
            try {
                if (tokens.get(i).get("contentType").equals("installation") && DeviceInfo.isPackageInstalled(tokens.get(i).getString("packageIdentifier"), AdPlay.application))
                    ContentStore.handleInstallation(AdPlay.currentActivity, tokens.get(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows at most one notification per notificationPeriod, and only on Jelly Bean or later; the
     * first stored notification is the one shown.
     */
    public static void scheduleNotifications(Context context) {

        if (SdkInfo.getSdkInt() < Build.VERSION_CODES.JELLY_BEAN)
            return;

        long currentTime = System.currentTimeMillis();
        try {
            if (currentTime < AdPlay.userPrefs.getLong(ConfigKey.nextNotification.name()))
                return;

            // The gate advances before loading, so an empty folder still uses up the period.
            // Example: with a period of 86400000, a call at T blocks every call until T +
            // 86400000.
            AdPlay.userPrefs.put(ConfigKey.nextNotification.name(), currentTime + AdPlay.userPrefs.getLong(ConfigKey.notificationPeriod.name()));
        } catch (JSONException e) {
            return;
        }

        ArrayList<JSONObject> tokens = ContentStore.loadNotifications(context);
        if (tokens == null || tokens.size() <= 0)
            return;

        NotificationHelper.showNotification(context, tokens.get(0));
    }
}
