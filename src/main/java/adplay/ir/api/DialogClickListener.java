/*
 * Handles the positive button of ContentDialogTask's alert by reading that task's content and
 * context and launching adPlayActivity in a new task with the token JSON. Video tokens get type
 * "video" and surveys get "web"; other content types launch nothing.
 */
package adplay.ir.api;

import android.content.DialogInterface;
import android.content.Intent;

import ir.adPlay.plugin.adPlayActivity;

import org.json.JSONException;

class DialogClickListener implements android.content.DialogInterface.OnClickListener {

    final ContentDialogTask owner;

    DialogClickListener(ContentDialogTask owner) {
        this.owner = owner;
    }


    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        Intent myIntent = new Intent(owner.context, adPlayActivity.class);
        try {
            if (owner.content.getString("contentType").equals("video")) {
                myIntent.putExtra("type", "video");
                // NEW_TASK lets the launch work when the owner's context is not an Activity.
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                myIntent.putExtra("json", owner.content.toString());
                owner.context.startActivity(myIntent);
            } else if (owner.content.getString("contentType").equals("survey")) {
                myIntent.putExtra("type", "web");
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                myIntent.putExtra("json", owner.content.toString());
                owner.context.startActivity(myIntent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
