/* Sostituto della libreria http di Caribel (it.pisa.caribel.http), che nessun registro distribuisce: solo i membri usati dal progetto. */
package it.pisa.caribel.http;

public class HttpContent {

	private String charset;
	private String bodyString;

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public void setBodyString(String bodyString) {
		this.bodyString = bodyString;
	}

	public DomMessage getBodyDom() throws Exception {
		return new DomMessage(bodyString);
	}
}
