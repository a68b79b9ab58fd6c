package adplay.ir.api;

import android.content.Intent;

import ir.adPlay.plugin.adPlayActivity;

import org.json.JSONObject;

/**
 * Opens adPlayActivity again with the given type ("video" or "web") and the same token.
 */
final class ShowPluginTask implements Runnable {
	final String type;
	final JSONObject json;

	ShowPluginTask(String type, JSONObject json) {
		this.type = type;
		this.json = json;
	}

	@Override
	public void run() {
		Intent myIntent = new Intent(adPlayActivity.me, adPlayActivity.class);
		myIntent.putExtra("type", type);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		myIntent.putExtra("json", json.toString());
		adPlayActivity.me.startActivity(myIntent);
	}
}
