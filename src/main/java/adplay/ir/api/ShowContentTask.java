package adplay.ir.api;

import ir.adPlay.plugin.adPlayActivity;

import org.json.JSONObject;

/**
 * Shows the stored token's message on the ad screen; without a token, the no-content message.
 */
final class ShowContentTask implements Runnable {
	final JSONObject json;

	ShowContentTask(JSONObject json) {
		this.json = json;
	}

	@Override
	public void run() {
		AdPlay.showMessage(adPlayActivity.me, json == null ? NoContentRunnable.MESSAGE : json.optString("message"));
	}
}
