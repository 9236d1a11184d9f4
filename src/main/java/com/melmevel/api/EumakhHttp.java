package com.melmevel.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain HTTP calls to the backend; each returns the whole top-level JSON object of the response.
 */
public class EumakhHttp {

	public static JSONObject get(URL url) throws IOException, JSONException {
		return request(url, "GET", null);
	}

	public static JSONObject post(String url, String formBody) throws IOException, JSONException {
		return request(new URL(url), "POST", formBody);
	}

	public static JSONObject del(String url) throws IOException, JSONException {
		return request(new URL(url), "DELETE", null);
	}

	/**
	 * One connection per call, disconnected in finally even when reading or parsing throws.
	 */
	private static JSONObject request(URL url, String method, String formBody) throws IOException, JSONException {
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		try {
			con.setRequestMethod(method);
			// Only POST passes a body; GET and DELETE send none.
			if (formBody != null) {
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = con.getOutputStream();
				// Encoded as UTF-8 to match the charset in the header.
				out.write(formBody.getBytes("UTF-8"));
				out.close();
			}
			// An error status still yields its JSON body (e.g. the login's meta message); a body that is not JSON throws.
			InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
			// getErrorStream gives null when the response has no body.
			if (in == null)
				throw new IOException("HTTP " + con.getResponseCode() + " " + url);
			return new JSONObject(readStream(in));
		} finally {
			con.disconnect();
		}
	}

	public static String readStream(InputStream in) throws IOException {
		// Decodes only after everything is read, so a UTF-8 character split across two 4096-byte
		// reads stays intact.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;)
			out.write(buffer, 0, n);
		in.close();
		return out.toString("UTF-8");
	}
}
