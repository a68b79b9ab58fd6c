package adplay.ir.api;

/**
 * Tells the user that there is no connection.
 */
final class NoNetworkRunnable implements Runnable {
	@Override
	public void run() {
		AdPlay.showMessage(AdPlay.currentActivity, "اتصال به اینترنت برقرار نیست");
	}
}
