/* Sostituto della libreria http di Caribel (it.pisa.caribel.http), che nessun registro distribuisce: solo i membri usati dal progetto. */
package it.pisa.caribel.http;

public class HttpMessage {

	private byte[] requestBytes;
	private String contentType;
	private HttpContent response = new HttpContent();

	public void setRequestBytes(byte[] requestBytes, String contentTypeAndCharset) {
		this.requestBytes = requestBytes;
		this.contentType = contentTypeAndCharset;
	}

	public byte[] getRequestBytes() {
		return requestBytes;
	}

	public String getContentType() {
		return contentType;
	}

	public HttpContent getResponse() {
		return response;
	}

	public String toString() {
		return "HttpMessage[" + contentType + ", " + (requestBytes == null ? 0 : requestBytes.length) + " byte]";
	}
}
