/* Sostituto dello strato ISAS di Caribel (it.pisa.caribel.isas2), che nessun registro distribuisce: record e cursori su JDBC, solo i membri usati dal progetto. */
package it.pisa.caribel.isas2;

import java.util.LinkedHashMap;
import java.util.Map;

/** Una riga di una tabella: i campi per nome (minuscolo); un record letto ricorda i valori letti */
public class ISASRecord {

	String tabella;
	Map<String, Object> campi = new LinkedHashMap<String, Object>();
	Map<String, Object> letti;

	ISASRecord(String tabella) {
		this.tabella = tabella;
	}

	public void put(String nome, Object valore) {
		campi.put(nome.toLowerCase(), valore);
	}

	public Object get(String nome) {
		return campi.get(nome.toLowerCase());
	}

	public String toString() {
		return tabella + campi;
	}
}
