/* Sostituto della libreria http di Caribel (it.pisa.caribel.http), che nessun registro distribuisce: solo i membri usati dal progetto. */
package it.pisa.caribel.http;

import java.io.InputStream;
import java.util.Hashtable;

public interface ResponseParser {

	public void init(ConfigData config_data) throws ConfigurationException;

	public Hashtable<String, Object> parseResponse(HttpMessage message, InputStream responseStream, int http_return_status, String http_url, String fase) throws Exception;
}
