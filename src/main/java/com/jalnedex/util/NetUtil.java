/*
 * Sends params as a UTF-8 form-urlencoded POST and returns the response body decoded as UTF-8.
 */
package com.jalnedex.util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.util.EntityUtils;

public class NetUtil {

	public static String httpPost(String url, List<NameValuePair> params)
			throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url)
				.openConnection();
		// Enabling output makes HttpURLConnection send a POST.
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded");
		OutputStream os = connection.getOutputStream();
		os.write(URLEncodedUtils.format(params, "UTF-8").getBytes("UTF-8"));
		os.close();
		// getInputStream throws IOException for a status of 400 or more, so only bodies of
		// successful answers are returned.
		return EntityUtils.toString(
				new InputStreamEntity(connection.getInputStream()), "UTF-8");
	}
}
