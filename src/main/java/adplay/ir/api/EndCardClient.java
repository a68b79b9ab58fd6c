/*
 * Drives the end card WebView. It hides the shared loader when a page finishes, and on each load
 * error it loads endcardUrl from adData again.
 */
package adplay.ir.api;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;

final class EndCardClient extends WebViewClient {
	@Override
	public void onPageFinished(WebView view, String url) {
		AdPlayScreen.progressBar.setVisibility(View.GONE);
		super.onPageFinished(view, url);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		String endCardUrl = null;

		try {
			endCardUrl = AdPlayScreen.adData.getString("endcardUrl");
			AdPlayScreen.endCardView.loadUrl(endCardUrl);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		super.onReceivedError(view, errorCode, description, failingUrl);
	}
}
