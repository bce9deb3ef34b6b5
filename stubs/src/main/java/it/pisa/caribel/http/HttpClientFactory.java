/* Sostituto della libreria http di Caribel (it.pisa.caribel.http), che nessun registro distribuisce: solo i membri usati dal progetto. */
package it.pisa.caribel.http;

public class HttpClientFactory {

	/** Client per l'URL "url" che legge le risposte con la classe "response_parser" */
	public static HttpClient createHttpClient(ConfigData config) throws Exception {
		ResponseParser parser = (ResponseParser) Class.forName(config.getProperty("response_parser")).getDeclaredConstructor().newInstance();
		parser.init(config);
		return new HttpClient(config.getProperty("url"), parser);
	}
}
