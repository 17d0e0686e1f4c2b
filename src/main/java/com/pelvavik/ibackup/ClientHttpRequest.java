/*
 * Collects form parameters in the order they are set, then post() URL-encodes them as UTF-8 into
 * one body, sends it with a fixed length and returns the reply stream. The parameters stay in the
 * map after posting, so a second post sends them again.
 */
package com.pelvavik.ibackup;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Posts a form (application/x-www-form-urlencoded) to a web address.
 */
public class ClientHttpRequest {

	protected String url;
	/**
	 * A LinkedHashMap keeps the order of setParameter calls; setting a name again replaces its
	 * value but keeps its first place.
	 */
	protected Map<String, String> parameters = new LinkedHashMap<String, String>();

	public ClientHttpRequest(String url) {
		this.url = url;
	}

	public void setParameter(String name, String value) {
		parameters.put(name, value);
	}

	/**
	 * Sends the parameters and returns the body of the server's reply. A reply status of 400 or
	 * more throws.
	 */
	public InputStream post() throws IOException {
		StringBuffer body = new StringBuffer();
		for (Map.Entry<String, String> parameter : parameters.entrySet()) {
			// The separator goes before every pair but the first, so a=1 then b=2 gives a=1&b=2.
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(URLEncoder.encode(parameter.getKey(), "UTF-8"));
			body.append('=');
			// A null value is sent as an empty one, as in name=.
			body.append(URLEncoder.encode(parameter.getValue() != null ? parameter.getValue() : "", "UTF-8"));
		}
		byte[] bytes = body.toString().getBytes("UTF-8");

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		// The length is counted from the encoded bytes and set before the output stream is opened.
		connection.setFixedLengthStreamingMode(bytes.length);
		OutputStream out = connection.getOutputStream();
		try {
			out.write(bytes);
		} finally {
			out.close();
		}
		if (connection.getResponseCode() >= 400) {
			throw new IOException("Server replied " + connection.getResponseCode() + " to the post to " + url);
		}
		// The caller gets the open reply stream and has to close it.
		return connection.getInputStream();
	}
}
