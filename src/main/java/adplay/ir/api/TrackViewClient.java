package adplay.ir.api;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The tracking WebView's client: the tracking page's loads stay inside that view.
 */
final class TrackViewClient extends WebViewClient {
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return false;
	}
}
