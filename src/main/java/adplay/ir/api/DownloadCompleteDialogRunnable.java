package adplay.ir.api;

import android.content.Context;

import java.io.File;

import org.json.JSONObject;

/**
 * Tells the user that the content is downloaded.
 */
final class DownloadCompleteDialogRunnable implements Runnable {
	final JSONObject content;
	final Context context;
	final File contentFile;

	DownloadCompleteDialogRunnable(JSONObject content, Context context, File contentFile) {
		this.content = content;
		this.context = context;
		this.contentFile = contentFile;
	}

	@Override
	public void run() {
		AdPlay.showMessage(AdPlay.currentActivity, "محتوا دانلود شد");
	}
}
