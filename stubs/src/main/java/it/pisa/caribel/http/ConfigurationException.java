/* Sostituto della libreria http di Caribel (it.pisa.caribel.http), che nessun registro distribuisce: solo i membri usati dal progetto. */
package it.pisa.caribel.http;

public class ConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfigurationException(String message) {
		super(message);
	}
}
