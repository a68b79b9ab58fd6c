/*
 * On a background thread, refreshes the public IP, posts the end event for adData, and removes
 * this ad's stored token when the application is known.
 */
package adplay.ir.api;

import android.os.AsyncTask;

final class SessionInitTask extends AsyncTask<Void, Void, Void> {
	@Override
	protected Void doInBackground(Void... params) {
		AdPlay.publicIp = DeviceInfo.getPublicIp();
		ApiClient.sendEvent(AdPlayScreen.adData);
		if (AdPlay.application != null) {
			ContentStore.deleteToken(AdPlay.application, AdPlayScreen.adData);
		}
		return null;
	}
}
