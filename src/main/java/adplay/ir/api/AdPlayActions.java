/*
 * Static actions triggered from a displayed ad, each reading ad data and posting a task to
 * adPlayActivity.me's UI thread through runOnUiThread. openPlugin and playLocalVideo read the
 * activity intent's "json" extra. handleInstallation and showContentDetails instead search the
 * token list from ContentStore.loadTokens for a field match. getVideoUri turns a downloaded file
 * into the Uri that PlayVideoTask receives.
 */
package adplay.ir.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import adplay.ir.api.util.SdkInfo;
import ir.adPlay.plugin.adPlayActivity;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static entry points called while an ad is on screen. Each one returns without doing anything
 * when AdPlay.application is null; otherwise it relies on adPlayActivity.me being set.
 */
public class AdPlayActions {

    public static void openPlugin(String type) {
        if (AdPlay.application == null) {
            return;
        }
        JSONObject jsonObject;
        try {
            // The extra is parsed again on every call; if it is malformed, the JSONException is
            // logged and no task is posted.
            jsonObject = new JSONObject(adPlayActivity.me.getIntent().getStringExtra("json"));
            adPlayActivity.me.runOnUiThread(new ShowPluginTask(type, jsonObject));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    public static void handleInstallation(String id) {

        if (AdPlay.application == null) {
            return;
        }
        // A null token list leaves nothing to match, so the method returns without calling
        // showNotDownloadable.
        ArrayList<JSONObject> tokens = ContentStore.loadTokens(adPlayActivity.me);
        if (tokens == null) {
            return;
        }
        for (int i = 0; i < tokens.size(); i++) {
            try {
                // A token is considered only if its contentType is "installation" and its
                // packageIdentifier equals id; a token missing either key throws JSONException,
                // which is logged before the loop moves on.
                if (tokens.get(i).get("contentType").equals("installation") && tokens.get(i).get("packageIdentifier").equals(id)) {
                    JSONObject response = ApiClient.sendStatus(tokens.get(i));
                    // The first candidate whose status reply is non-null, has result true, and
                    // whose package is not installed is handed to ContentStore and ends the
                    // method; any other candidate falls through to the next token.
                    if (response != null && response.getBoolean("result") && !DeviceInfo.isPackageInstalled(id, AdPlay.application)) {
                        ContentStore.handleInstallation(adPlayActivity.me, tokens.get(i));
                        return;

                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Reached when no token qualified, including when the list is empty.
        AdPlay.showNotDownloadable();
    }

    public static void dismiss() {
        // There is no AdPlay.application check here, so this depends only on adPlayActivity.me
        // being set.
        adPlayActivity.me.runOnUiThread(new CloseTask());
    }

    public static void playLocalVideo() {
        if (AdPlay.application == null) {
            return;
        }
        File file = null;
        try {
            File[] files = ContentDownloader.listContentFiles(adPlayActivity.me);
            JSONObject json = new JSONObject(adPlayActivity.me.getIntent().getStringExtra("json"));
            // The first file whose name equals the intent JSON's contentName is chosen; if the
            // JSON fails to parse, file stays null.
            for (int i = 0; i < files.length; i++) {
                if (files[i].getName().equals(json.getString("contentName"))) {
                    file = files[i];
                    break;
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // With no matching file, no video task is posted.
        if (file != null) {
            Uri videoUri = getVideoUri(adPlayActivity.me,file);
            adPlayActivity.me.runOnUiThread(new PlayVideoTask(videoUri));
        }
    }

    public static void showContentDetails() {

        if (AdPlay.application == null) {
            return;
        }
        ArrayList<JSONObject> tokens = ContentStore.loadTokens(adPlayActivity.me);
        if (tokens == null) {
            return;
        }
        JSONObject json = null;
        for (int i = 0; i < tokens.size(); i++) {
            try {
                // Each token's contentName is compared with the one in AdPlayScreen.adData, and
                // the first match wins.
                if (tokens.get(i).get("contentName").equals(AdPlayScreen.adData.getString("contentName"))) {
                    json = tokens.get(i);
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The task is posted even when nothing matched, in which case it receives null.
        adPlayActivity.me.runOnUiThread(new ShowContentTask(json));
    }

    /**
     * Finds the file in MediaStore by absolute path and returns its content Uri. An existing but
     * unindexed file gets a new row inserted (below SDK 29, else its file Uri); a missing file
     * yields null.
     */
    public static Uri getVideoUri(Context context, File file) {

        String path = file.getAbsolutePath();
        // The lookup matches the DATA column against the file's exact absolute path.
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{
                        MediaStore.Video.Media._ID}, MediaStore.Video.Media.DATA + "=? ",
                new String[]{path}, null);

        if (cursor != null && cursor.moveToFirst()) {
            // For example, a row with _ID 42 yields EXTERNAL_CONTENT_URI with "42" appended as the
            // last path segment.
            int id = cursor.getInt(cursor
                    .getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            return Uri.withAppendedPath(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "" + id);
        } else {
            // The cursor is closed on both branches before any return.
            if (cursor != null)
                cursor.close();
            if (file.exists()) {
                // From SDK 29 on, MediaStore refuses a row given by its _data path, so the file's
                // own Uri is used.
                if (SdkInfo.getSdkInt() >= Build.VERSION_CODES.Q)
                    return Uri.fromFile(file);
                ContentValues values = new ContentValues();
                // Only the path is supplied, and the inserted row's Uri, as returned by the
                // resolver, is passed back.
                values.put(MediaStore.Video.Media.DATA, path);

                return context.getContentResolver().insert(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }
}
