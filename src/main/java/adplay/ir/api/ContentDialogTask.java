/*
 * Builds and shows a non-cancellable alert for one content token on whichever thread runs it,
 * normally the UI thread. The positive button goes to DialogClickListener and the neutral button
 * goes to LaterClickListener, and both read the content and context back through their owner
 * reference. After showing the alert, it pushes nextPopup forward by displayPeriod in
 * AdPlay.userPrefs.
 */
package adplay.ir.api;

import android.app.AlertDialog;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

final class ContentDialogTask implements Runnable {

    final JSONObject content;
    final Context context;

    ContentDialogTask(JSONObject content, Context context) {
        this.content = content;
        this.context = context;
    }

    @Override
    public void run() {
        // The dialog is attached to AdPlay.currentActivity rather than to the stored context.
        AlertDialog alertDialog = AdPlay.createDialog(AdPlay.currentActivity);

        try {
            alertDialog.setMessage(content.getString("message"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "\u0628\u0627\u0634\u0647", new DialogClickListener(this));
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "\u0634\u0627\u06cc\u062f \u0628\u0639\u062f\u0627", new LaterClickListener(this));
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
        long currentTime = System.currentTimeMillis();
        try {
            // Example: an alert shown at time T with displayPeriod D leaves runCycle's popup gate
            // closed until T + D.
            AdPlay.userPrefs.put(ConfigKey.nextPopup.name(), currentTime + AdPlay.userPrefs.getLong(ConfigKey.displayPeriod.name()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
