/*
 * Handles the popup's later button by setting nextPopup in userPrefs to the current time plus the
 * laterPeriod read from the same object: at time T with laterPeriod L it becomes T+L. If
 * laterPeriod is missing or not a number, a stack trace is printed and nextPopup is left
 * unchanged.
 */
package adplay.ir.api;

import android.content.DialogInterface;

import org.json.JSONException;

/**
 * The popup's "later" button: the popup waits laterPeriod.
 */
class LaterClickListener implements DialogInterface.OnClickListener {

    final ContentDialogTask owner;

    LaterClickListener(ContentDialogTask owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        long currentTime = System.currentTimeMillis();
        try {
            AdPlay.userPrefs.put(ConfigKey.nextPopup.name(), currentTime + AdPlay.userPrefs.getLong(ConfigKey.laterPeriod.name()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
