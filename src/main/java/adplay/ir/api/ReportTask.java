/*
 * Sends the current ad's adData to the server with sendInfo on a background thread.
 */
package adplay.ir.api;

import android.os.AsyncTask;

final class ReportTask extends AsyncTask<Void, Void, Void> {
	@Override
	protected Void doInBackground(Void... params) {
		ApiClient.sendInfo(AdPlayScreen.adData);
		return null;
	}
}
