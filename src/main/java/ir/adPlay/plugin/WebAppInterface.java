/*
 * Each @JavascriptInterface method can be called from the end card page's script on the platform's
 * bridge thread, not the UI thread, and passes its argument straight to the same-named static
 * method on AdPlayActions. The activity given to the constructor is not stored.
 */
package ir.adPlay.plugin;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import adplay.ir.api.AdPlayActions;

/**
 * The end card's JavaScript bridge, bound as "Android".
 */
public class WebAppInterface {
	public WebAppInterface(Activity activity) {
	}

	@JavascriptInterface
	public void openPlugin(String type) {
		AdPlayActions.openPlugin(type);
	}

	@JavascriptInterface
	public void handleInstallation(String id) {
		AdPlayActions.handleInstallation(id);
	}

	@JavascriptInterface
	public void dismiss() {
		AdPlayActions.dismiss();
	}

	@JavascriptInterface
	public void playLocalVideo() {
		AdPlayActions.playLocalVideo();
	}

	@JavascriptInterface
	public void showContentDetails() {
		AdPlayActions.showContentDetails();
	}
}
