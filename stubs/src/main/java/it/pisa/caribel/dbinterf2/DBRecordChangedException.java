/* Sostituto della libreria dbinterf2 di Caribel (it.pisa.caribel.dbinterf2), che nessun registro distribuisce. */
package it.pisa.caribel.dbinterf2;

public class DBRecordChangedException extends Exception {

	private static final long serialVersionUID = 1L;

	public DBRecordChangedException(String message) {
		super(message);
	}
}
