package adplay.ir.api;

import android.widget.Toast;

/**
 * Tells the user briefly that an ad is ready.
 */
final class PopupRunnable implements Runnable {
	@Override
	public void run() {
		Toast.makeText(AdPlay.currentActivity, "یک تبلیغ آماده نمایش است", Toast.LENGTH_SHORT).show();
	}
}
