/* Sostituto della libreria http di Caribel (it.pisa.caribel.http), che nessun registro distribuisce: solo i membri usati dal progetto. */
package it.pisa.caribel.http;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;

public class HttpClient {

	private String url;
	private ResponseParser parser;

	public HttpClient(String url, ResponseParser parser) {
		this.url = url;
		this.parser = parser;
	}

	/** POST del messaggio all'URL; la risposta va al parser, che ne ricava la Hashtable restituita */
	public Hashtable<String, Object> send(HttpMessage message, String fase) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", message.getContentType().trim());
			try (OutputStream out = conn.getOutputStream()) {
				out.write(message.getRequestBytes());
			}
			int status = conn.getResponseCode();
			String contentType = conn.getContentType();
			if (contentType != null && contentType.toLowerCase().contains("charset=")) {
				message.getResponse().setCharset(contentType.substring(contentType.toLowerCase().indexOf("charset=") + 8).replace("\"", "").trim());
			}
			InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			if (in == null) {
				in = InputStream.nullInputStream();
			}
			try (InputStream body = in) {
				Hashtable<String, Object> h = parser.parseResponse(message, body, status, url, fase);
				return h != null ? h : new Hashtable<String, Object>();
			}
		}
		finally {
			conn.disconnect();
		}
	}
}
