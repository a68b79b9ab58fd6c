package adplay.ir.api;

import android.content.Context;

import java.io.File;

import org.json.JSONObject;

/**
 * Tells the user that the content is downloaded.
 */
final class DownloadCompleteDialogRunnable implements Runnable {
	DownloadCompleteDialogRunnable(JSONObject content, Context context, File contentFile) {
	}

	@Override
	public void run() {
		AdPlay.showMessage(AdPlay.currentActivity, "محتوا دانلود شد");
	}
}
