/*
 * Routes a skip-button click to closeAd for the activity it was built with; closeAd's launched
 * flag makes repeated clicks do nothing.
 */
package adplay.ir.api;

import android.view.View;

import ir.adPlay.plugin.adPlayActivity;

final class SkipClickListener implements View.OnClickListener {
	final adPlayActivity activity;

	SkipClickListener(final adPlayActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		AdPlayScreen.closeAd(this.activity);
	}
}
