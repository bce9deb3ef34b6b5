/* Sostituto della libreria http di Caribel (it.pisa.caribel.http), che nessun registro distribuisce: solo i membri usati dal progetto. */
package it.pisa.caribel.http;

/** Errore temporaneo del servizio remoto: la richiesta si può ripetere */
public class TemporaryFailureException extends Exception {

	private static final long serialVersionUID = 1L;
	private Msg[] messaggi;

	public TemporaryFailureException(String message, Msg[] messaggi) {
		super(message);
		this.messaggi = messaggi;
	}

	public TemporaryFailureException(String message, Throwable cause, Msg[] messaggi) {
		super(message, cause);
		this.messaggi = messaggi;
	}

	public Msg[] getMessaggi() {
		return messaggi;
	}
}
