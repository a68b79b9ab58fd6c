/*
 * When a package is installed, it finds the stored token whose packageIdentifier matches the new
 * package name, reports the install and deletes that token. Only the first match is handled, and
 * tokens without a packageIdentifier are skipped.
 */
package adplay.ir.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PackageAddedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Uri packageUri = intent.getData();

		if (!intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED))
			return;

		/* load the stored tokens */
		ArrayList<JSONObject> tokens = ContentStore.loadTokens(context);

		if (tokens == null)
			return;

		for (int i = 0; i < tokens.size(); ++i) {
			try {
				// For a data URI like "package:com.example", the scheme-specific part is the
				// package name "com.example".
				if (packageUri.getEncodedSchemeSpecificPart().equals(
						tokens.get(i).getString("packageIdentifier"))) {

					AdPlay.onInstallFinished(tokens.get(i));
					ContentStore.deleteToken(context, tokens.get(i));
					break;
				}
			} catch (JSONException e) {
				continue;
			}
		}
	}

}
