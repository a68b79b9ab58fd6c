/*
 * Sends a bodiless HTTP POST to a base URL stored in AdPlay.userPrefs under the ipApi key,
 * optionally followed by a path. The entire response body is parsed as one JSON object. A failed
 * key lookup, an IOException or an unparsable body all give null.
 */
package adplay.ir.api;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class IpApiClient {

	public static JSONObject postToApi() {
		// An empty path posts to the stored base URL itself.
		return postToApi("");
	}

	public static JSONObject postToApi(String path) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost request = null;

        try {
            // The path is appended directly to the stored value, with no separator added.
            request = new HttpPost(
                    AdPlay.userPrefs.getString(ConfigKey.ipApi.name()) + path);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

		JSONObject result = null;

		try {
			HttpResponse response = httpClient.execute(request);
			result = new JSONObject(
					EntityUtils.toString(response.getEntity()));
		} catch (IOException e) {

		} catch (JSONException e) {

		}
		// This runs after success and after either caught failure, releasing the client's
		// connections.
		httpClient.getConnectionManager().shutdown();
		return result;
	}

}
