/* Sostituto dello strato ISAS di Caribel (it.pisa.caribel.isas2), che nessun registro distribuisce: record e cursori su JDBC, solo i membri usati dal progetto. */
package it.pisa.caribel.isas2;

public class ISASMisuseException extends Exception {

	private static final long serialVersionUID = 1L;

	public ISASMisuseException(String message) {
		super(message);
	}
}
