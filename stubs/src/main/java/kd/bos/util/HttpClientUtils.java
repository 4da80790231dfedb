// Stand-in: the platform's HTTP helper: a GET with the headers given, the body as text.
package kd.bos.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public final class HttpClientUtils {
	private HttpClientUtils() {
	}

	public static String get(String url, Map<String, String> headers, Map<String, Object> params) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (headers != null) {
			for (Map.Entry<String, String> h : headers.entrySet()) {
				c.setRequestProperty(h.getKey(), h.getValue());
			}
		}
		int code = c.getResponseCode();
		try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
			String body = in == null ? "" : standin.Resources.read(in);
			if (code >= 400) {
				throw new IOException("HTTP " + code + ": " + body);
			}
			return body;
		}
	}
}
