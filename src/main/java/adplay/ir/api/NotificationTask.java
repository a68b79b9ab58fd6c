/*
 * Shows an ad notification in two steps. On a background thread it downloads the image from
 * contentUrl and reports the ad with sendInfo. It then sets nextNotification to now plus
 * notificationPeriod and removes the ad from the stored list. On the UI thread it builds a
 * big-picture notification whose tap sends a broadcast carrying the ad JSON. If the image can't be
 * fetched, nothing is reported or changed and no notification appears.
 */
package adplay.ir.api;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

final class NotificationTask extends AsyncTask<Void, Void, Bitmap> {
	final JSONObject adJson;
	final Context context;

	NotificationTask(JSONObject adJson, Context context) {
		this.adJson = adJson;
		this.context = context;
	}

	@Override
	protected Bitmap doInBackground(Void... voids) {
		try {
			Bitmap bitmap = NotificationHelper.fetchBitmap(adJson.getString("contentUrl"));

			/* on failure, do not report to the server and keep the schedule */
			if (bitmap == null)
				return null;

			ApiClient.sendInfo(adJson);

			/* on success, change next notification time */
			long currentTime = System.currentTimeMillis();
			// With a period of 3600000 ms, the next notification becomes due one hour after now.
			long notificationPeriod = AdPlay.userPrefs.getLong(ConfigKey.notificationPeriod.name());

			AdPlay.userPrefs.put(ConfigKey.nextNotification.name(), currentTime + notificationPeriod);
			/* on success, remove notification from list */
			ContentStore.deleteNotification(context, adJson);

			return bitmap;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap == null)
			return;

		Notification.BigPictureStyle bigPictureStyle = new Notification.BigPictureStyle();
		try {
			// If "title" is missing, the summary text is skipped as well, because both sit in one
			// try block.
			bigPictureStyle = bigPictureStyle.setBigContentTitle(adJson.getString("title"));
			bigPictureStyle = bigPictureStyle.setSummaryText(adJson.getString("text"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		bigPictureStyle = bigPictureStyle.bigPicture(bitmap);

		Intent intent = new Intent("ir.adPlay.adPlayNotification");
		intent.putExtra("json", adJson.toString());
		// Request code 0 with FLAG_ONE_SHOT lets the pending intent fire only once.
		PendingIntent pendingIntent =
				PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
		/* finally send notification */
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(NotificationHelper.getAppIcon(context, context.getPackageName()))
				.setAutoCancel(true)
				.setContentIntent(pendingIntent)
				.setStyle(bigPictureStyle).build();
		NotificationManager notificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// ID 0 is reused, so a new ad notification replaces any earlier one.
		notificationManager.notify(0, notification);
	}   
}
