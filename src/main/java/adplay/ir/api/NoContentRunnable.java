package adplay.ir.api;

/**
 * Tells the user that no ad is available now.
 */
final class NoContentRunnable implements Runnable {
	static final String MESSAGE = "در حال حاضر تبلیغی برای نمایش وجود ندارد";

	@Override
	public void run() {
		AdPlay.showMessage(AdPlay.currentActivity, MESSAGE);
	}
}
