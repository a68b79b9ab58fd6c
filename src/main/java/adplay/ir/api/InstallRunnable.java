package adplay.ir.api;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the user to install the token's app. OK downloads the APK off the UI thread and hands it
 * to the installer.
 */
final class InstallRunnable implements Runnable {
    final JSONObject token;
    final Context context;

    InstallRunnable(JSONObject token, Context context) {
        this.token = token;
        this.context = context;
    }

    @Override
    public void run() {
        AlertDialog alertDialog = AdPlay.createDialog(AdPlay.currentActivity);
        alertDialog.setMessage(token.optString("message"));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "\u0628\u0627\u0634\u0647", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The user asked for it, so a mobile connection may be used.
                            File apk = ContentDownloader.downloadContent(context, token.getString("contentUrl"), token.getString("contentName"), true);
                            ContentDownloader.installApk(context, apk);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "\u0646\u0647", (DialogInterface.OnClickListener) null);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }
}
