/*
 * Sends form fields as one HTTP POST and returns the body of a 200 answer. statusCode keeps the
 * latest response code, the two time fields are left to the caller, and reset clears all three
 * before the poster is reused.
 */
package com.bratelio.android.core;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts form fields to a server. The caller sets startTime and endTime around post() to time it.
 */
class HttpPoster {
	public long startTime;
	public long endTime;
	public int statusCode;
	
	public void reset() {
		startTime = 0;
		endTime = 0;
		statusCode = 0;
	}
	
	/**
	 * A form-encoded UTF-8 POST. Returns the body when the server answers 200, "" otherwise.
	 */
	public String post(String url, HashMap<String, String> params) throws Exception {
		StringBuilder form = new StringBuilder();
		// Pairs are joined in the map's iteration order, and each key and value is URL-encoded as
		// UTF-8, so {type=show rate} becomes type=show+rate. A null value makes encode throw.
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(e.getValue(), "UTF-8"));
		}
		
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream os = con.getOutputStream();
			os.write(form.toString().getBytes("UTF-8"));
			os.close();
			
			// getResponseCode sends the request and waits for the answer. Any code other than 200
			// returns "" without reading the body, and an empty 200 body also gives "".
			statusCode = con.getResponseCode();
			if (statusCode != HttpURLConnection.HTTP_OK) {
				return "";
			}
			InputStream is = con.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) > 0) {
				body.write(buf, 0, n);
			}
			is.close();
			return body.toString("UTF-8");
		} finally {
			// The connection is released on every path, including the exceptions that post lets
			// reach its caller.
			con.disconnect();
		}
	}
}
