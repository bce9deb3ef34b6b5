/* Sostituto della libreria http di Caribel (it.pisa.caribel.http), che nessun registro distribuisce: solo i membri usati dal progetto. */
package it.pisa.caribel.http;

public class Msg {

	private String testo;

	public Msg(String testo) {
		this.testo = testo;
	}

	public String toString() {
		return testo;
	}
}
