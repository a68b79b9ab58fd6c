/*
 * Finishes the ad screen recorded in adPlayActivity.me when run.
 */
package adplay.ir.api;

import ir.adPlay.plugin.adPlayActivity;

final class CloseTask implements Runnable {
	@Override
	public void run() {
		adPlayActivity.me.finish();
	}
}
