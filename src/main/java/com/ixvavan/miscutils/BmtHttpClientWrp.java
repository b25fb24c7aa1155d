/*
 * Fetches a URL with one blocking GET on the calling thread and returns the body text. Every
 * failure, whether a non-200 status, a timeout or an exception, becomes an empty string, so
 * callers only have to check for "".
 */
package com.ixvavan.miscutils;

import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * A plain HTTP GET of a page's text.
 */
public class BmtHttpClientWrp {
	private static final String TAG = "BmtHttpClientWrp";

	/**
	 * The body of url decoded with charset (null takes the reply's own or the default), or "" on
	 * any failure.
	 */
	public static String read(String url, String charset) {
		HttpParams httpParameters = new BasicHttpParams();
		// 10 s to connect and 10 s for each read.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		// A new client is made for each call, so no connection state is shared between reads.
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

		try {
			HttpResponse response = httpClient.execute(new HttpGet(url));
			int statusCode = response.getStatusLine().getStatusCode();
			Log.v(TAG, "response code " + statusCode);
			// Any other status, such as 404, falls through to the empty result.
			if (statusCode == 200) {
				return EntityUtils.toString(response.getEntity(), charset);
			}
		} catch (Exception e) {
			// Exceptions are only logged, by their message, so the caller cannot tell a failure
			// from an empty 200 body.
			Log.v(TAG, "Exception : " + e.getMessage());
		}
		return "";
	}
}
