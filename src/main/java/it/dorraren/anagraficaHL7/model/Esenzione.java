/*
 * Serializable bean for one exemption, holding a code, a description and two validity dates, each
 * with a plain getter and setter and no checks.
 */
package it.dorraren.anagraficaHL7.model;

import java.io.Serializable;
import java.util.Date;

public class Esenzione implements Serializable {

	private static final long serialVersionUID = -2093418637519520664L;
	private String codice;
	private String descrizione;
	private Date dataInizio;
	private Date dataFine;

	public String getCodice() {
		return codice;
	}

	public void setCodice(String codice) {
		this.codice = codice;
	}

	public String getDescrizione() {
		return descrizione;
	}

	public void setDescrizione(String descrizione) {
		this.descrizione = descrizione;
	}

	public Date getDataInizio() {
		return dataInizio;
	}

	public void setDataInizio(Date dataInizio) {
		this.dataInizio = dataInizio;
	}

	public Date getDataFine() {
		return dataFine;
	}

	public void setDataFine(Date dataFine) {
		this.dataFine = dataFine;
	}

	/**
	 * Joins each label to its value with no separator between fields and prints unset fields as
	 * null, so codice A with nothing else set gives codice Adescrizione nulldataInizio
	 * nulldataFine null.
	 */
	public String toString(){
		return new StringBuilder("codice ").append(this.codice).toString()+
			new StringBuilder("descrizione ").append(this.descrizione).toString()+
			new StringBuilder("dataInizio ").append(this.dataInizio).toString()+
			new StringBuilder("dataFine ").append(this.dataFine).toString();
	}
	
}
